package com.rensavo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores two tables: moretheme (appname, link, path) and background (category, name). No column is
 * unique, so duplicates are kept out only by the check methods.
 */
public class bmpDataBase extends SQLiteOpenHelper {

    /**
     * Field initializers run after super(...), so the name and version are already set. The
     * database is opened, and created if needed, as soon as an instance is built.
     */
    SQLiteDatabase ccsqldb = getWritableDatabase();
    private static final String DATABASE_NAME = "Rensavo";
    private static final String TABLE_NAME = "moretheme";
    private static final String TABLE_NAME1 = "background";
    Context context1;
    private static final int DATABASE_VERSION = 1;

    public bmpDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        context1 = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + "(appname text,link text,path text)");
        db.execSQL("create table " + TABLE_NAME1 + "(category text,name text)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase ccdb, int oldVccion, int newVccion) {
        ccdb.execSQL("drop table if exists " + TABLE_NAME);
        ccdb.execSQL("drop table if exists " + TABLE_NAME1);
        onCreate(ccdb);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Inserts the pair only when it is absent. Returns true only for a new insert; an existing
     * pair or any error gives false.
     */
    public boolean checkbackground(String category, String imageName) {
        try (Cursor cursor = ccsqldb.rawQuery("select * from "+TABLE_NAME1+" where category=? And name=?",
                    new String[]{String.valueOf(category), String.valueOf(imageName)})) {

            if (cursor.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("category", category);
                cv.put("name", imageName);
                ccsqldb.insert(TABLE_NAME1, null, cv);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Removes this name from every category.
     */
    public void deletebackground(String name) {
        ccsqldb.delete(TABLE_NAME1, "name=?", new String[]{String.valueOf(name)});
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getbackground(String category){
       Cursor cursor=ccsqldb.rawQuery("select * from "+ TABLE_NAME1 + " where category=?",new String[]{String.valueOf(category)});
        return cursor;
    }

    /**
     * Inserts without checking, so the same pair can be stored twice. checkbackground avoids that.
     */
    public void insertbackground(String category ,String name){
        try {

            ContentValues cv = new ContentValues();
            cv.put("category", category);
            cv.put("name", name);
            ccsqldb.insert(TABLE_NAME1, null, cv);

        } catch (Exception e) {
        }
    }
    /**
     * True when at least one row has this appname.
     */
    public boolean checktheme(String appname) {
        boolean ccloop = true;
        Cursor cccursor = ccsqldb.rawQuery("select * from " + TABLE_NAME + " where appname=?", new String[]{String.valueOf(appname)});
        if (cccursor.getCount() < 1) {
            ccloop = false;
        }
        cccursor.close();
        return ccloop;
    }

    public void insertmoretheme(String appname, String link, String path) {
        ContentValues cccontentValues = new ContentValues();
        cccontentValues.put("appname", appname);
        cccontentValues.put("link", link);
        cccontentValues.put("path", path);
        ccsqldb.insert(TABLE_NAME, null, cccontentValues);
    }


    /**
     * Returns the path of the first matching row, or an empty string when there is none. Reading
     * past the end throws and is caught.
     */
    public String getthemepath(String appname) {
        Cursor cccursor = ccsqldb.rawQuery("select path from " + TABLE_NAME + " where appname=?", new String[]{String.valueOf(appname)});
        String ccstring = "";
        try {
            cccursor.moveToNext();
            ccstring = cccursor.getString(0);
        } catch (Exception e) {
        }
        cccursor.close();
        return ccstring;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor alltheme() {
        Cursor cccursor = ccsqldb.rawQuery("select * from " + TABLE_NAME, null);
        return cccursor;
    }

    public void deletetheme(String s) {
        ccsqldb.delete(TABLE_NAME, "appname=?", new String[]{String.valueOf(s)});
    }

    /**
     * Empties moretheme only. Background rows are kept.
     */
    public void clear() {
        ccsqldb.delete(TABLE_NAME, null, null);
    }
}
