/*
 * Stores and reads shared-file records in the sharefile table. Writers map a SharedFile's fields
 * to columns and store the open flag as 1 or 0. Readers run raw queries and turn each row into a
 * SharedFile through the private cursor mapper, which turns the flag back into a boolean. Every
 * method gets its database from BaseDao on each call, so the helper must be initialised first.
 */
package com.quavilin.eshare.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ShareFileDao extends BaseDao {

    public static final String tablename = "sharefile";

    public static void addSharedFile(SharedFile sharedFile) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put("title", sharedFile.getTitle());
        cvs.put("dirs", sharedFile.getDirs());
        cvs.put("files", sharedFile.getFiles());
        cvs.put("type", sharedFile.getType());
        cvs.put("open", sharedFile.isOpen() ? 1 : 0);
        cvs.put("created_at", sharedFile.getCreatedAt());
        // No id is put, so the autoincrement column assigns one and any id already set on
        // sharedFile is ignored.
        db.insert(tablename, null, cvs);
    }

    public static void setSharedFileOpen(int id, boolean open) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put("open", open ? 1 : 0);
        // The id is passed as a bind argument, so it is converted to a string here.
        db.update(tablename, cvs, "id=?", new String[]{"" + id});
    }

    public static void deleteShareFile(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tablename, "id=?", new String[]{"" + id});
    }

    public static void openAll(boolean open) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cvs = new ContentValues();
        cvs.put("open", open ? 1 : 0);
        // A null where clause makes this update apply to every row in the table.
        db.update(tablename, cvs, null, null);
    }

    public static List<SharedFile> getSharedFileList() {
        List<SharedFile> list = new ArrayList<>();
        // Autoincrement ids grow with each insert, so descending id order lists the newest records
        // first.
        String sql = "select * from " + tablename + " order by id desc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SharedFile sf = getSharedFile(cursor);
            list.add(sf);
        }
        cursor.close();
        return list;
    }

    public static SharedFile getSharedFile(int id) {
        // Returns null when no row has this id.
        String sql = "select * from sharefile where id=" + id;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        SharedFile sf = null;
        if (cursor.moveToNext()) {
            sf = getSharedFile(cursor);
        }
        cursor.close();
        return sf;
    }

    /**
     * Columns are found by name, so the column order of select * does not matter; the info column
     * is not read.
     */
    private static SharedFile getSharedFile(Cursor cursor) {
        SharedFile sf = new SharedFile();
        sf.setId(cursor.getInt(cursor.getColumnIndex("id")));
        sf.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        sf.setDirs(cursor.getString(cursor.getColumnIndex("dirs")));
        sf.setFiles(cursor.getString(cursor.getColumnIndex("files")));
        sf.setType(cursor.getString(cursor.getColumnIndex("type")));
        // Any positive stored value counts as open, not only 1.
        sf.setOpen(cursor.getInt(cursor.getColumnIndex("open")) > 0);
        sf.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
        return sf;
    }

}
