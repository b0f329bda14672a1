/*
 * Holds one notification entry: its message, date, time and an optional marketing link and image.
 * All five are strings set by the constructor and exposed only through getters.
 */
package com.rensavo.data.rdata;

public class Notification_data
{
   String message,ndate,ntime;
   /**
    * Nothing here checks these two marketing values, so they may be empty or null if the caller
    * passes that.
    */
   String marketing_android_link;
   String marketing_img;

    public Notification_data(String message, String ndate, String ntime,String marketing_android_link,String marketing_img)
    {
        this.message = message;
        this.ndate = ndate;
        this.ntime = ntime;
        this.marketing_android_link = marketing_android_link;
        this.marketing_img = marketing_img;
    }

    public String getMarketing_android_link()
    {
        return marketing_android_link;
    }

    public String getMarketing_img()
    {
        return marketing_img;
    }

    public String getMessage()
    {
        return message;
    }

    public String getNdate()
    {
        return ndate;
    }

    public String getNtime()
    {
        return ntime;
    }
}
