/*
 * Keeps two lists in the SQLite database "Rensavo". "moretheme" holds app name, link and path
 * rows; "background" holds category and image-name rows. One writable handle, opened during
 * construction, is shared by every method. Query values are passed as bound "?" arguments, not
 * spliced into the SQL. getbackground and alltheme return open cursors that the caller must close.
 */
package com.rensavo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class bmpDataBase extends SQLiteOpenHelper {

    /**
     * Field initializers run after the super constructor returns, so this opens the database, and
     * runs onCreate on first use, while each instance is being built.
     */
    SQLiteDatabase sqldb = getWritableDatabase();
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
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables and recreates them empty, so all stored themes and
        // backgrounds are lost.
        db.execSQL("drop table if exists " + TABLE_NAME);
        db.execSQL("drop table if exists " + TABLE_NAME1);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Inserts the category/name pair only when no matching row exists and then returns true. It
     * returns false when the pair is already present or on any exception; for example, ("love",
     * "a.jpg") returns true the first time and false the second. The table has no unique
     * constraint, so this check is what keeps pairs from repeating.
     */
    public boolean checkbackground(String category, String imageName) {
        try (Cursor cursor = sqldb.rawQuery("select * from "+TABLE_NAME1+" where category=? And name=?",
                    new String[]{String.valueOf(category), String.valueOf(imageName)})) {

            if (cursor.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("category", category);
                cv.put("name", imageName);
                sqldb.insert(TABLE_NAME1, null, cv);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Deletes rows with this name in every category, not just one.
     */
    public void deletebackground(String name) {
        sqldb.delete(TABLE_NAME1, "name=?", new String[]{String.valueOf(name)});
    }

    public Cursor getbackground(String category){
        return sqldb.rawQuery("select * from "+ TABLE_NAME1 + " where category=?",new String[]{String.valueOf(category)});
    }

    /**
     * Inserts without the existence check that checkbackground does, so calling it twice stores
     * the pair twice.
     */
    public void insertbackground(String category ,String name){
        try {

            ContentValues cv = new ContentValues();
            cv.put("category", category);
            cv.put("name", name);
            sqldb.insert(TABLE_NAME1, null, cv);

        } catch (Exception e) {
        }
    }
    /**
     * Returns true when at least one row has this app name.
     */
    public boolean checktheme(String appname) {
        boolean exists = true;
        Cursor cursor = sqldb.rawQuery("select * from " + TABLE_NAME + " where appname=?", new String[]{String.valueOf(appname)});
        if (cursor.getCount() < 1) {
            exists = false;
        }
        cursor.close();
        return exists;
    }

    public void insertmoretheme(String appname, String link, String path) {
        ContentValues cv = new ContentValues();
        cv.put("appname", appname);
        cv.put("link", link);
        cv.put("path", path);
        sqldb.insert(TABLE_NAME, null, cv);
    }


    /**
     * Returns the path of the first matching row. With no match, getString on the empty cursor
     * throws, the catch keeps "" and that is returned.
     */
    public String getthemepath(String appname) {
        Cursor cursor = sqldb.rawQuery("select path from " + TABLE_NAME + " where appname=?", new String[]{String.valueOf(appname)});
        String path = "";
        try {
            cursor.moveToNext();
            path = cursor.getString(0);
        } catch (Exception e) {
        }
        cursor.close();
        return path;
    }

    public Cursor alltheme() {
        return sqldb.rawQuery("select * from " + TABLE_NAME, null);
    }

    public void deletetheme(String appname) {
        sqldb.delete(TABLE_NAME, "appname=?", new String[]{String.valueOf(appname)});
    }

    /**
     * Empties only "moretheme"; rows in "background" are kept.
     */
    public void clear() {
        sqldb.delete(TABLE_NAME, null, null);
    }
}
