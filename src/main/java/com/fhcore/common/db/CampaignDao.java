/*
 * Stores campaigns per placement in the campaign table as their JSON text plus a time, and reads
 * them back as Campaign objects, oldest first. A row is keyed by campaign id and placement, so
 * saving the same campaign again replaces its row. The time carried by a cached Campaign keeps
 * that campaign's place in the order. Each getInstance call wraps the given DbHelper in a new
 * object that holds no state.
 */
package com.fhcore.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fhcore.common.entity.Campaign;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

//Cached campaigns of each placement
public final class CampaignDao {
    private final DbHelper helper;

    private CampaignDao(DbHelper helper) {
        this.helper = helper;
    }

    public static CampaignDao getInstance(DbHelper helper) {
        return new CampaignDao(helper);
    }

    //A row keeps the time it was first saved; a campaign read from the cache carries it
    public void save(Campaign campaign, String placementId) {
        ContentValues values = new ContentValues();
        values.put("id", campaign.getId());
        values.put("placement", placementId);
        values.put("json", campaign.toString());
        // A fresh campaign has timestamp 0 and gets the current time. One read back from the
        // cache, say with time 1000, is saved again with 1000, so query still lists it before rows
        // first saved later.
        values.put("time", campaign.getTimestamp() > 0 ? campaign.getTimestamp() : System.currentTimeMillis());
        // With CONFLICT_REPLACE, a second save of the same id and placement overwrites the row
        // instead of failing.
        helper.getWritableDatabase().insertWithOnConflict("campaign", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //oldest first
    public List<Campaign> query(String placementId, int count) throws JSONException {
        List<Campaign> campaigns = new ArrayList<>();
        // Rows with the same time are ordered by rowid, the order in which they were written. A
        // row whose json does not parse makes the whole call throw JSONException.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT json, time FROM campaign WHERE placement = ? ORDER BY time, rowid LIMIT ?",
                new String[]{placementId, String.valueOf(count)})) {
            while (cursor.moveToNext()) {
                campaigns.add(new Campaign(new JSONObject(cursor.getString(0)), cursor.getLong(1)));
            }
        }
        return campaigns;
    }

    //Every cached row of the placement goes, whatever the type
    public void deleteAds(String placementId, int type) {
        helper.getWritableDatabase().delete("campaign", "placement = ?", new String[]{placementId});
    }

    public void deleteAd(Long id, String placementId) {
        helper.getWritableDatabase().delete("campaign", "id = ? AND placement = ?",
                new String[]{String.valueOf(id), placementId});
    }
}
