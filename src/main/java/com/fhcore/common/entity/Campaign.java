/*
 * Wraps one campaign's JSON object and reads its fields on demand, with the time the campaign was
 * first cached kept beside it. Missing fields give the JSON defaults: id 0, an empty package name,
 * native type and status 0, and extra null.
 */
package com.fhcore.common.entity;

import com.jalsaro.core.api.Ad;

import org.json.JSONObject;

//One campaign, as the ad server sends it and the cache table keeps it
public class Campaign implements Ad {
    private final JSONObject json;
    private final long timestamp;

    /**
     * @param timestamp when the campaign was first cached, 0 when it was not
     */
    public Campaign(JSONObject json, long timestamp) {
        this.json = json;
        this.timestamp = timestamp;
    }

    @Override
    public Long getId() {
        return json.optLong("id");
    }

    @Override
    public String getPackageName() {
        return json.optString("packageName");
    }

    @Override
    public int getNativeType() {
        return json.optInt("nativeType");
    }

    public long getTimestamp() {
        return timestamp;
    }

    //99 marks a campaign that is not to be shown
    public int getStatus() {
        return json.optInt("status");
    }

    public String getExtra() {
        return json.optString("extra", null);
    }

    //The campaign's JSON, as the cache table keeps it
    @Override
    public String toString() {
        return json.toString();
    }
}
