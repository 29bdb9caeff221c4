/*
 * Gives DAO subclasses static access to the shared SqlHelper's databases; each getter fetches the
 * helper again, so SqlHelper.initSqlHelper must run before the first call.
 */
package com.quavilin.eshare.dao;

import android.database.sqlite.SQLiteDatabase;

public class BaseDao {
    public static SqlHelper sqlHelper = SqlHelper.getInstance();

    public static SQLiteDatabase getReadableDatabase() {
        return SqlHelper.getInstance().getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDatabase() {
        return SqlHelper.getInstance().getWritableDatabase();
    }
}
