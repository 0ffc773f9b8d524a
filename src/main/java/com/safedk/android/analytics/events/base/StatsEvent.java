/*
 * The base of all statistics events: each has its time in seconds and a JSON form for the stats
 * server.
 */
package com.safedk.android.analytics.events.base;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatsEvent {

    private static final String typeKey = "type";
    private static final String timestampKey = "timestamp";

    protected final long timestamp;

    protected StatsEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(typeKey, getClass().getSimpleName());
        json.put(timestampKey, timestamp);
        return json;
    }
}
