/*
 * Keeps two string settings, ad_index and ad_index_type, in a single-row SQLite table of the
 * "adsms" database. onCreate seeds that row with '2' and '0'. Each setter rewrites its column in
 * every row with no WHERE clause, and each getter reads the first row, so the code relies on the
 * table holding exactly the seeded row. All access goes through one writable handle opened while
 * the object is being constructed.
 */
package com.rensavo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdDataBase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "adsms";
    private static final String TABLE_NAME = "userdata";
    Context context1;
    /**
     * Field initializers run after the super constructor returns, so the database is opened, and
     * onCreate is run on a fresh install, as soon as the object is built.
     */
    SQLiteDatabase sqldb=this.getWritableDatabase();
    public AdDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context1=context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_Table="create table "+TABLE_NAME+"(ad_index text,ad_index_type text)";
        db.execSQL(CREATE_Table);
        try {
            db.execSQL("INSERT INTO "+TABLE_NAME+"(ad_index,ad_index_type) values('2','0')");
        }catch (Exception e){

        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists "+TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    public void set_adindex(String adindex){
        ContentValues cv=new ContentValues();
        cv.put("ad_index",adindex);

        sqldb.update(TABLE_NAME,cv,null,null);
    }
    public String get_adindex(){
        String adindex="";
        try {
            // Any failure, such as an empty table making getString throw, is swallowed and the
            // empty string is returned.
            Cursor c = sqldb.rawQuery("select ad_index from "+TABLE_NAME, null);
            c.moveToNext();
            adindex = c.getString(0);
            c.close();
        }catch (Exception e){}
        return adindex;
    }
    public void set_adindex_type(String adindex){
        ContentValues cv=new ContentValues();
        cv.put("ad_index_type",adindex);

        sqldb.update(TABLE_NAME,cv,null,null);
    }
    public String get_adindex_type(){
        String adindex="";
        try {
            Cursor c = sqldb.rawQuery("select ad_index_type from "+TABLE_NAME, null);
            c.moveToNext();
            adindex = c.getString(0);
            c.close();
        }catch (Exception e){}
        return adindex;
    }
}
