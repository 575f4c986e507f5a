package com.fenlarex.android.androidpaper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database: one table per active record (only bookmarks).
 */
public class ExactlyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "androidpaper.db";
    private static final int DATABASE_VERSION = 3;

    public ExactlyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(new Bookmark().createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new Bookmark().onUpgrade(db, oldVersion, newVersion);
    }
}
