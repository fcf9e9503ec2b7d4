/*
 * Keeps at most one token per placement, keyed by placement in the token table and stamped with
 * the time it was saved. A new save replaces the old token and restarts its hour.
 */
package com.fhcore.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

//The token of the last answer for each placement, sent with the next request
public final class TokenDao {
    //A token is dropped an hour after it came
    private static final long EXPIRE_TIME = 60 * 60 * 1000L;

    private final DbHelper helper;

    private TokenDao(DbHelper helper) {
        this.helper = helper;
    }

    public static TokenDao getInstance(DbHelper helper) {
        return new TokenDao(helper);
    }

    public void save(String token, String placementId) {
        ContentValues values = new ContentValues();
        values.put("placement", placementId);
        values.put("token", token);
        values.put("time", System.currentTimeMillis());
        helper.getWritableDatabase().insertWithOnConflict("token", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //null when there is none
    public String getToken(String placementId) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT token FROM token WHERE placement = ?", new String[]{placementId})) {
            // The age of the row is not checked here; an old token goes away only after
            // clearExpired has run.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void clearExpired() {
        helper.getWritableDatabase().delete("token", "time < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - EXPIRE_TIME)});
    }
}
