/*
 * Holds one quote or SMS entry: its id, date, text, author, category, like count, state, type,
 * poster profile and two boxed flags. Everything is set by the constructor. Only the like flag and
 * the like count can be replaced afterwards, through the two setters.
 */
package com.rensavo.data.rdata;

public class Quotes
{
    String quote_id,quote_date,quote_content,quote_author,quote_category,quote_like,quote_state,type,user_profile;
    /**
     * These are boxed Booleans, so each can hold null as well as true or false. The getters return
     * them unchanged, and unboxing a null in the caller throws a NullPointerException.
     */
    Boolean is_like,sms_status;

    /**
     * The arguments are positional and most share the String type, so is_like, type, user_profile
     * and sms_status must come in exactly this order or they will land in the wrong fields.
     */
    public Quotes(String quote_id, String quote_date, String quote_content, String quote_author, String quote_category, String quote_like, String quote_state,Boolean is_like,String type,String user_profile,Boolean sms_status)
    {
        this.quote_id = quote_id;
        this.quote_date = quote_date;
        this.quote_content = quote_content;
        this.quote_author = quote_author;
        this.quote_category = quote_category;
        this.quote_like = quote_like;
        this.quote_state = quote_state;
        this.is_like = is_like;
        this.type = type;
        this.user_profile = user_profile;
        this.sms_status = sms_status;
    }

    public Boolean getSms_status()
    {
        return sms_status;
    }

    public String getUser_profile()
    {
        return user_profile;
    }

    public String getType()
    {
        return type;
    }

    public Boolean getIs_like()
    {
        return is_like;
    }

    public String getQuote_author()
    {
        return quote_author;
    }

    public String getQuote_category()
    {
        return quote_category;
    }

    public String getQuote_content()
    {
        return quote_content;
    }

    public String getQuote_date()
    {
        return quote_date;
    }

    public String getQuote_id()
    {
        return quote_id;
    }

    public String getQuote_like()
    {
        return quote_like;
    }

    public String getQuote_state()
    {
        return quote_state;
    }

    /**
     * This setter and setQuote_like are the only mutators. The like state and the like count are
     * therefore the only values expected to change after construction.
     */
    public void setIs_like(Boolean is_like)
    {
        this.is_like = is_like;
    }

    /**
     * The count stays a String, so any increment or decrement has to be computed and formatted by
     * the caller before it is passed in.
     */
    public void setQuote_like(String quote_like)
    {
        this.quote_like = quote_like;
    }
}
