/*
 * Stores the signed-in user's profile, coin balance, recharge limits, notification choices and
 * counters in the single row of the userdata table, plus a recharge flag in a separate Recharge
 * table. onCreate seeds userdata with one row (login 'false', live_count '0'). Each setter updates
 * all rows without a WHERE clause and the getters read the first row, so the code depends on that
 * table holding one row. savedata and save_refresh_data copy fields from server JSON, the get_
 * methods substitute defaults for null or blank columns, and logout resets the row. The Recharge
 * table is created lazily on first use of the recharge-state methods.
 */
package com.rensavo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "sms";
    private static final String TABLE_NAME = "userdata";
    Context context1;
    private static final String TABLE_NAME1 = "Recharge";
    /**
     * Initialized after the super constructor returns, so the database file is opened, and
     * onCreate is run for a new one, while the object is being constructed; every method uses this
     * one handle.
     */
    SQLiteDatabase sqldb=this.getWritableDatabase();
    public DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context1=context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All columns are text, including coins, limits and flags; numeric getters parse them and
        // boolean ones compare strings.
        String CREATE_Table="create table "+TABLE_NAME+"(login text,user_token text,user_coin text,user_state text,user_name text,user_profile text,user_phnumber text,user_followers text,user_last_noti text,user_celebration text,user_festival text,user_ability text,user_achievement text,user_attitude text,user_character text,user_passion text,user_inspirational text,user_leadership text,user_love text,user_motivational text,user_opportunity text,user_friendship text,user_funny text,user_broken_heart text,user_emotional text,user_shayari text,user_sharename text,user_rs text,user_recharge_min text,min_recharge text,max_recharge text,text_limit text,ref_text text,ref_user_coin text,noti text,last_live_id text,share_link text,live_count text)";
        db.execSQL(CREATE_Table);
        try {
            // Seeds the one row that every update and first-row read works on; the other columns
            // start as null, which the getters turn into defaults.
            db.execSQL("INSERT INTO "+TABLE_NAME+"(login,live_count) values('false','0')");
        }catch (Exception e){

        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only userdata is dropped and recreated; the Recharge table is left as is.
        db.execSQL("drop table if exists "+TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
    /**
     * Creates the Recharge table and seeds it with 'true'; if the table already exists the create
     * throws, the catch swallows it, and the insert is skipped.
     */
    public void create_table(){
        try {
            sqldb.execSQL("create table Recharge(recharge_status text)");
            sqldb.execSQL("INSERT INTO Recharge(recharge_status) values('true')");
        }catch (Exception e){}
    }
    /**
     * Looks in sqlite_master for a table with the given name, passed as a bound query argument;
     * any matching row means it exists.
     */
    public boolean isTableExists(String tableName) {
        boolean isExist = false;
        Cursor cursor = sqldb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                isExist = true;
            }
            cursor.close();
        }
        return isExist;
    }
    /**
     * Makes sure the Recharge table exists first, so a first call leaves one row holding the given
     * value instead of updating an empty table.
     */
    public void setrechargestate(String loginstate){
        if(!isTableExists(TABLE_NAME1)){
            create_table();
        }
        ContentValues cv=new ContentValues();
        cv.put("recharge_status",loginstate);

        sqldb.update(TABLE_NAME1,cv,null,null);
    }
    /**
     * Returns true when the stored text contains "true"; a read failure leaves the false default.
     */
    public boolean getrechargestate(){
        if(!isTableExists(TABLE_NAME1))
            create_table();
        boolean state=false;
        try (Cursor c = sqldb.rawQuery("select recharge_status from "+TABLE_NAME1, null)) {
            c.moveToNext();
            if (c.getString(0).contains("true")) {
                state = true;
            } else {
                state = false;
            }
        }catch (Exception e){}
        return state;
    }
    /**
     * Stored as text; getloginstate treats any value containing "true" as logged in.
     */
    public void setloginstate(String loginstate){
        ContentValues cv=new ContentValues();
        cv.put("login",loginstate);

        sqldb.update(TABLE_NAME,cv,null,null);
    }
    /**
     * A null login or an empty table makes the read throw inside the try; the exception is
     * swallowed and false is returned.
     */
    public boolean getloginstate(){
        boolean state=false;
        try (Cursor c = sqldb.rawQuery("select login from "+TABLE_NAME, null)) {
            c.moveToNext();
            if (c.getString(0).contains("true")) {
                state = true;
            } else {
                state = false;
            }
        }catch (Exception e){}
        return state;
    }
    /**
     * Copies the login response into the row. JSONObject.getString throws JSONException on any
     * missing key, and every key is read before the update, so a missing one leaves the row
     * unchanged and the exception is only printed.
     */
    public void savedata(JSONObject data){

        try {
            ContentValues cv = new ContentValues();
            cv.put("user_token", data.getString("user_token") + "");
            cv.put("user_coin", data.getString("user_coin") + "");
            cv.put("user_profile", data.getString("user_profile") + "");
            cv.put("user_state", data.getString("user_state") + "");
            cv.put("user_name", data.getString("user_name") + "");
            cv.put("user_phnumber", data.getString("user_phnumber") + "");
            cv.put("user_followers", data.getString("user_followers") + "");
            cv.put("user_last_noti", data.getString("user_last_noti") + "");
            cv.put("user_celebration", data.getString("user_celebration") + "");
            cv.put("user_festival", data.getString("user_festival") + "");
            cv.put("user_ability", data.getString("user_ability") + "");
            cv.put("user_achievement", data.getString("user_achievement") + "");
            cv.put("user_attitude", data.getString("user_attitude") + "");
            cv.put("user_character", data.getString("user_character") + "");
            cv.put("user_passion", data.getString("user_passion") + "");
            cv.put("user_inspirational", data.getString("user_inspirational") + "");
            cv.put("user_leadership", data.getString("user_leadership") + "");
            cv.put("user_love", data.getString("user_love") + "");
            cv.put("user_motivational", data.getString("user_motivational") + "");
            cv.put("user_opportunity", data.getString("user_opportunity") + "");
            cv.put("user_friendship", data.getString("user_friendship") + "");
            cv.put("user_funny", data.getString("user_funny") + "");
            cv.put("user_broken_heart", data.getString("user_broken_heart") + "");
            cv.put("user_emotional", data.getString("user_emotional") + "");
            cv.put("user_shayari", data.getString("user_shayari") + "");
            cv.put("user_sharename", data.getString("user_sharename") + "");

            sqldb.update(TABLE_NAME, cv, null, null);
        }catch (JSONException e){e.printStackTrace();}
    }
    /**
     * Unlike the defaulted getters below, this returns the stored value as is, including null.
     */
    public String get_user_coin(){
        try (Cursor c = sqldb.rawQuery("SELECT user_coin from "+TABLE_NAME,null)) {
            c.moveToNext();
            return c.getString(0);
        }
    }
    public String getusertdata(){
        try (Cursor c = sqldb.rawQuery("SELECT user_token from "+TABLE_NAME,null)) {
            c.moveToNext();
            return c.getString(0);
        }
    }
    /**
     * Returns true only when every key, including recharge_status, is present. All values are read
     * before either write, so a missing key means neither the Recharge table nor userdata changes.
     */
    public Boolean save_refresh_data(JSONObject data){
        boolean isSuccess=false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_coin", data.getString("user_coin") + "");
            cv.put("user_rs", data.getString("user_rs") + "");
            cv.put("user_recharge_min", data.getString("user_recharge_min") + "");
            cv.put("min_recharge", data.getString("min_recharge") + "");
            cv.put("max_recharge", data.getString("max_recharge") + "");
            cv.put("text_limit", data.getString("text_limit") + "");
            cv.put("ref_user_coin", data.getString("ref_user_coin") + "");
            cv.put("ref_text", data.getString("ref_text") + "");
            cv.put("noti", data.getString("noti") + "");
            cv.put("share_link", data.getString("share_link") + "");
            // Writes the recharge flag to its own table before the userdata update; a JSON string
            // such as "true" makes getrechargestate return true.
            setrechargestate(data.getString("recharge_status"));

            sqldb.update(TABLE_NAME, cv, null, null);
            isSuccess = true;
        }catch (JSONException e){e.printStackTrace();
        isSuccess=false;}
        return isSuccess;
    }
    public String get_userrs(){
        try (Cursor c = sqldb.rawQuery("SELECT user_rs from "+TABLE_NAME,null)) {
            c.moveToNext();
            // Null or whitespace-only values read as "0"; for example, a row reset by logout
            // returns "0" here.
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"0":c.getString(0);
        }
    }
    public String get_last_live_id(){
        try (Cursor c = sqldb.rawQuery("SELECT last_live_id from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"0":c.getString(0);
        }
    }
    /**
     * Appending "" turns a null argument into the text "null".
     */
    public void set_lid(String _lid){
        ContentValues cv=new ContentValues();
        cv.put("last_live_id",_lid+"");
        sqldb.update(TABLE_NAME,cv,null,null);
    }
    public String get_username(){
        try (Cursor c = sqldb.rawQuery("SELECT user_name from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"":c.getString(0);
        }
    }
    public String get_userprofile(){
        try (Cursor c = sqldb.rawQuery("SELECT user_profile from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"":c.getString(0);
        }
    }
    /**
     * True when the column is null, blank or exactly "true"; any other text, such as "false",
     * gives false, so sharing is on by default.
     */
    public boolean get_sharename(){
        try (Cursor c = sqldb.rawQuery("SELECT user_sharename from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0 || c.getString(0).compareTo("true")==0);
        }
    }
    public String get_sharelink(){
        try (Cursor c = sqldb.rawQuery("SELECT share_link from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"":c.getString(0);
        }
    }
    public String get_text_limit(){
        try (Cursor c = sqldb.rawQuery("SELECT text_limit from "+TABLE_NAME,null)) {
            c.moveToNext();
            // Follows the same pattern as the getters around it: an unset or blank column yields a
            // fixed default, here "1000".
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"1000":c.getString(0);
        }
    }
    public String get_mobileno(){
        try (Cursor c = sqldb.rawQuery("SELECT user_phnumber from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"":c.getString(0);
        }
    }
    public String get_ref_text(){
        try (Cursor c = sqldb.rawQuery("SELECT ref_text from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"":c.getString(0);
        }
    }
    public String get_ref_user_coin(){
        try (Cursor c = sqldb.rawQuery("SELECT ref_user_coin from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"100":c.getString(0);
        }
    }
    public String get_user_state(){
        try (Cursor c = sqldb.rawQuery("SELECT user_state from "+TABLE_NAME,null)) {
            c.moveToNext();
            // Falls back to "GJ" when no state is stored.
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"GJ":c.getString(0);
        }
    }
    /**
     * Updates only name, picture and state; a missing key throws before the update, so nothing
     * changes.
     */
    public void update_profile(JSONObject data){
        try {
            ContentValues cv = new ContentValues();
            cv.put("user_name", data.getString("user_name") + "");
            cv.put("user_profile", data.getString("user_profile") + "");
            cv.put("user_state", data.getString("user_state") + "");
            sqldb.update(TABLE_NAME, cv, null, null);
        }catch (JSONException e){e.printStackTrace();}
    }
    public void set_sharename(String isshare){
        ContentValues cv=new ContentValues();
        cv.put("user_sharename",isshare);
        sqldb.update(TABLE_NAME,cv,null,null);
    }
    public void set_user_phnumber(String phnumber){
        ContentValues cv=new ContentValues();
        cv.put("user_phnumber",phnumber);
        sqldb.update(TABLE_NAME,cv,null,null);
    }
    /**
     * Returns the open cursor without moving it, so the caller must call moveToFirst or moveToNext
     * before reading and must close it. Columns come in the SELECT order, celebration first and
     * shayari last.
     */
    public Cursor get_snotification(){
        Cursor c = sqldb.rawQuery("SELECT user_celebration,user_festival,user_ability,user_achievement,user_attitude,user_character,user_passion,user_inspirational,user_leadership,user_love,user_motivational,user_opportunity,user_friendship,user_funny,user_broken_heart,user_emotional,user_shayari from "+TABLE_NAME,null);
        return c;
    }
    /**
     * Needs at least 17 entries. The array order (love, friendship, funny, ...) differs from the
     * column order of get_snotification, so index i here is not column i there. String.valueOf
     * gives "true" or "false".
     */
    public void save_snotification(boolean[] data){
        ContentValues cv=new ContentValues();
        cv.put("user_love",String.valueOf(data[0]).toLowerCase());
        cv.put("user_friendship",String.valueOf(data[1]).toLowerCase());
        cv.put("user_funny",String.valueOf(data[2]).toLowerCase());
        cv.put("user_broken_heart",String.valueOf(data[3]).toLowerCase());
        cv.put("user_celebration",String.valueOf(data[4]).toLowerCase());
        cv.put("user_festival",String.valueOf(data[5]).toLowerCase());
        cv.put("user_shayari",String.valueOf(data[6]).toLowerCase());
        cv.put("user_emotional",String.valueOf(data[7]).toLowerCase());
        cv.put("user_motivational",String.valueOf(data[8]).toLowerCase());
        cv.put("user_leadership",String.valueOf(data[9]).toLowerCase());
        cv.put("user_achievement",String.valueOf(data[10]).toLowerCase());
        cv.put("user_attitude",String.valueOf(data[11]).toLowerCase());
        cv.put("user_character",String.valueOf(data[12]).toLowerCase());
        cv.put("user_opportunity",String.valueOf(data[13]).toLowerCase());
        cv.put("user_ability",String.valueOf(data[14]).toLowerCase());
        cv.put("user_inspirational",String.valueOf(data[15]).toLowerCase());
        cv.put("user_passion",String.valueOf(data[16]).toLowerCase());

        sqldb.update(TABLE_NAME,cv,null,null);
    }

    /**
     * Unset or blank gives 0; other text goes through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException to the caller.
     */
    public int get_user_min_recharge_amount() {
        try (Cursor c = sqldb.rawQuery("SELECT user_recharge_min from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?0:Integer.parseInt(c.getString(0));
        }
    }

    public String get_live_count() {
        try (Cursor c = sqldb.rawQuery("SELECT live_count from "+TABLE_NAME,null)) {
            c.moveToNext();
            // A row recreated by logout has no live_count, so this returns "0" after logout just
            // as after the onCreate seeding.
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"0":c.getString(0);
        }
    }
    public void set_live_count(String _count){
        ContentValues cv=new ContentValues();
        cv.put("live_count",_count);
        sqldb.update(TABLE_NAME,cv,null,null);
    }

    public String get_noti() {
        try (Cursor c = sqldb.rawQuery("SELECT noti from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?"0":c.getString(0);
        }
    }
    public void set_noti(String noti){
        ContentValues cv=new ContentValues();
        cv.put("noti",noti);
        sqldb.update(TABLE_NAME,cv,null,null);
    }

    public int get_min_recharge() {
        try (Cursor c = sqldb.rawQuery("SELECT min_recharge from "+TABLE_NAME,null)) {
            c.moveToNext();
            // Unset limits fall back to 20 for the minimum and, in get_max_recharge, to 100 for
            // the maximum.
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?20:Integer.parseInt(c.getString(0));
        }
    }

    public int get_max_recharge() {
        try (Cursor c = sqldb.rawQuery("SELECT max_recharge from "+TABLE_NAME,null)) {
            c.moveToNext();
            return (c.getString(0)==null || c.getString(0).trim().length()<=0)?100:Integer.parseInt(c.getString(0));
        }
    }

    /**
     * Deletes every row, then inserts a fresh one with only login set to 'false'. All other
     * columns become null, so the getters return their defaults, for example "0" from get_userrs
     * and true from get_sharename. The Recharge table is not touched.
     */
    public void logout(){
        sqldb.delete(TABLE_NAME,null,null);
        try {
            sqldb.execSQL("INSERT INTO "+TABLE_NAME+"(login) values('false')");
        }catch (Exception e){}
    }
}
