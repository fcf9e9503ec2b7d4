/*
 * Opens the SDK's SQLite file at version 1 and creates its three tables on first use. The campaign
 * and exclude tables are keyed by campaign id and placement, and the token table by placement
 * alone. All DAOs share the single helper that getInstance hands out.
 */
package com.fhcore.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//The SDK's database: cached campaigns, exclude records and tokens
public final class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "fhcore_ads.db";
    private static final int DB_VERSION = 1;

    private static DbHelper instance;

    private final Context context;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    //One helper for the application context
    public static synchronized DbHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, such as a new test Application, closes the old helper
        // and opens a new one; the same context reuses the existing helper.
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new DbHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key lets the same campaign be cached under several placements, one row
        // each.
        db.execSQL("CREATE TABLE campaign (id INTEGER NOT NULL, placement TEXT NOT NULL, json TEXT NOT NULL,"
                + " time INTEGER NOT NULL, PRIMARY KEY (id, placement))");
        db.execSQL("CREATE TABLE exclude (id INTEGER NOT NULL, placement TEXT NOT NULL, extra TEXT,"
                + " enabled INTEGER NOT NULL, count INTEGER NOT NULL, time INTEGER NOT NULL, PRIMARY KEY (id, placement))");
        db.execSQL("CREATE TABLE token (placement TEXT PRIMARY KEY, token TEXT NOT NULL, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
