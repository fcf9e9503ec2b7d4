/*
 * Keeps exclude records per placement in the exclude table. insert adds a record, exists checks
 * for one, getExcludeIds lists the ids of the enabled ones, and clearExpired removes those older
 * than a day. The record's own time, not the moment it was inserted, decides when it expires.
 */
package com.fhcore.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fhcore.common.entity.ExcludeRecord;

//Campaigns already returned for a placement, left out of its next requests
public final class ExcludeDao {
    //A record is dropped a day after it was made
    private static final long EXPIRE_TIME = 24 * 60 * 60 * 1000L;

    private final DbHelper helper;

    private ExcludeDao(DbHelper helper) {
        this.helper = helper;
    }

    public static ExcludeDao getInstance(DbHelper helper) {
        return new ExcludeDao(helper);
    }

    public void insert(ExcludeRecord record, String placementId) {
        ContentValues values = new ContentValues();
        values.put("id", record.getId());
        values.put("placement", placementId);
        values.put("extra", record.getExtra());
        values.put("enabled", record.isEnabled() ? 1 : 0);
        values.put("count", record.getCount());
        values.put("time", record.getTime());
        // Unlike CampaignDao.save, this does not replace an existing row; exists can tell whether
        // a record for this id and placement is already there.
        helper.getWritableDatabase().insert("exclude", null, values);
    }

    public boolean exists(Long id, String placementId) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "exclude", "id = ? AND placement = ?",
                new String[]{String.valueOf(id), placementId}) > 0;
    }

    //ids of the enabled records
    public long[] getExcludeIds(String placementId) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT id FROM exclude WHERE placement = ? AND enabled = 1", new String[]{placementId})) {
            // The array is sized from the row count, so it is empty, never null, when the
            // placement has no enabled record.
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        }
    }

    public void clearExpired() {
        // Example: at now = 100,000,000 ms the cutoff is 13,600,000; a record with time 13,599,999
        // is deleted, and one with time 13,600,000 stays.
        helper.getWritableDatabase().delete("exclude", "time < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - EXPIRE_TIME)});
    }
}
