/*
 * Sends events to the stats server as a JSON array, in one POST.
 */
package com.safedk.android.analytics;

import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds one server URL. Callers convert the events with toJsonArray and then post the result with
 * report, as StatsCollector.reportEvents does.
 */
public class StatsReporter {

    private static final String logTag = StatsReporter.class.getSimpleName();

    private final String serverUrl;

    public StatsReporter(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Keeps the set's iteration order, so a LinkedHashSet sorted by EventStore.sortEvents arrives
     * in timestamp order. An empty set gives "[]". A JSONException from any event's toJson stops
     * the whole conversion.
     */
    public JSONArray toJsonArray(Set<StatsEvent> events) throws JSONException {
        JSONArray result = new JSONArray();
        for (StatsEvent event : events) {
            result.put(event.toJson());
        }
        return result;
    }

    public void report(JSONArray events) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before getResponseCode is called, so the whole body is written
            // before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(events.toString().getBytes(StandardCharsets.UTF_8));
            }
            Logger.d(logTag, "report(): #" + events.length() + " events, response code " + connection.getResponseCode());
        } finally {
            // Runs even when writing or reading the code throws, and the IOException still reaches
            // the caller.
            connection.disconnect();
        }
    }
}
