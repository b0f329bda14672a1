/*
 * Holds one invite-and-earn referral record as ten strings, set once through the constructor and
 * read back through getters. There are no setters, but the fields are package-private, so other
 * classes in this package can still write them.
 */
package com.rensavo.data.rdata;

public class Invite_and_Earn
{
   /**
    * Coin amounts and the date-time are kept as raw strings, and nothing here parses or checks
    * them, so callers must convert them before doing arithmetic or comparisons.
    */
   String ref_id,user_id,ref_user_id,user_coin,user_ref_coin,datetime,user_name,user_phnumber,user_profile,type;

    /**
     * Every parameter is a String, so swapping two arguments still compiles. The order matches the
     * field declaration, with type last.
     */
    public Invite_and_Earn(String ref_id, String user_id, String ref_user_id, String user_coin, String user_ref_coin, String datetime, String user_name, String user_phnumber, String user_profile,String type)
    {
        this.ref_id = ref_id;
        this.user_id = user_id;
        this.ref_user_id = ref_user_id;
        this.user_coin = user_coin;
        this.user_ref_coin = user_ref_coin;
        this.datetime = datetime;
        this.user_name = user_name;
        this.user_phnumber = user_phnumber;
        this.user_profile = user_profile;
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public String getUser_profile()
    {
        return user_profile;
    }

    public String getDatetime()
    {
        return datetime;
    }

    public String getRef_id()
    {
        return ref_id;
    }

    public String getRef_user_id()
    {
        return ref_user_id;
    }

    public String getUser_coin()
    {
        return user_coin;
    }

    public String getUser_id()
    {
        return user_id;
    }

    public String getUser_name()
    {
        return user_name;
    }

    public String getUser_phnumber()
    {
        return user_phnumber;
    }

    public String getUser_ref_coin()
    {
        return user_ref_coin;
    }
}
