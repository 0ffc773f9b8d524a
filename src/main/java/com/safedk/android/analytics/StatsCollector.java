/*
 * Collects the SDK's statistics: reports a batch of events at once, and holds the timing rules
 * that the event senders follow. The stats server's URL is the system property named by
 * serverUrlProperty, by default the stand-in server on this machine.
 */
package com.safedk.android.analytics;

import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.TimeUtils;

import java.util.Set;

public class StatsCollector {

    private static final String logTag = StatsCollector.class.getSimpleName();

    public static final String serverUrlProperty = "safedk.stats.url";
    private static final String defaultServerUrl = "http://localhost:8090/events";

    private static StatsCollector instance;

    public static synchronized StatsCollector getInstance() {
        if (instance == null) {
            instance = new StatsCollector();
        }
        return instance;
    }

    public void reportEvents(Set<StatsEvent> events) {
        StatsReporter reporter = new StatsReporter(System.getProperty(serverUrlProperty, defaultServerUrl));
        try {
            reporter.report(reporter.toJsonArray(events));
        } catch (Exception e) {
            Logger.e(logTag, "failed during reportEvents()", e);
        }
    }

    /**
     * True once sendInterval seconds have passed since nextAutoSendTime, in seconds.
     */
    public static boolean isSendTimeReached(long nextAutoSendTime, long currentTimeMillis, int sendInterval) {
        return TimeUtils.toSeconds(currentTimeMillis) - nextAutoSendTime >= sendInterval;
    }

    /**
     * True when active-user events are enabled and the time has reached nextActiveUserTime, in
     * seconds.
     */
    public static boolean shouldAddActiveUserEvent(long nextActiveUserTime, long currentTimeMillis, boolean enabled) {
        return enabled && TimeUtils.toSeconds(currentTimeMillis) >= nextActiveUserTime;
    }
}
