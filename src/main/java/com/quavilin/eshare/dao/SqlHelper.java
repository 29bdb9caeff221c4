/*
 * Holds the single SQLiteOpenHelper for the database named eshare at version 1, and creates its
 * sharefile table on first open. initSqlHelper must be called with the Application before
 * getInstance, which otherwise returns null.
 */
package com.quavilin.eshare.dao;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "eshare";
    private static final int DATABASE_VERSION = 1;
    private static SqlHelper sqlHelper;

    private SqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Only the first call creates the helper and later calls keep it; the helper is built from the
     * application context rather than the argument itself.
     */
    public static void initSqlHelper(Application application) {
        if (sqlHelper == null) {
            sqlHelper = new SqlHelper(application.getApplicationContext());
        }
    }

    public static SqlHelper getInstance() {
        return sqlHelper;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // These columns match what ShareFileDao writes and reads, except info, which it neither
        // writes nor reads; onUpgrade is empty, so the schema only changes through this statement.
        String sql = "CREATE TABLE IF NOT EXISTS  sharefile(\n" +
                "  id INTEGER  primary key autoincrement,\n" +
                "  title varchar(255) DEFAULT '',\n" +
                "  info varchar(255) default '',\n" +
                "  dirs text ,\n" +
                "  files text ,\n" +
                "  type varchar(10) default ''," +
                "  open integer default 0," +
                "  created_at varchar(20) DEFAULT '')";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
