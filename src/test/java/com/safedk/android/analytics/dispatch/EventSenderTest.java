/*
 * Runs EventSender against an in-process HTTP server that records each POST's path and event
 * timestamps. Each test checks what is posted where, what stays in the EventStore, and how the
 * shared AtomicLong times move. StatsCollector's URL points at /collector through its system
 * property and each reporter's at /events, so the record tells the two routes apart. runOnWorker
 * runs a sender on its own thread and joins it before the asserts.
 */
package com.safedk.android.analytics.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.safedk.android.analytics.EventStore;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.StatsReporter;
import com.safedk.android.analytics.events.ActiveUserEvent;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.TimeUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {

    private HttpServer server;
    /** "path timestamp,timestamp,..." for each POST received. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private String baseUrl;

    /**
     * Fixed when the test instance is built. Every test timestamp is an offset in seconds from it.
     */
    private final long now = TimeUtils.toSeconds(System.currentTimeMillis());
    private final EventStore store = new EventStore();
    private final Set<StatsEvent> pending = new LinkedHashSet<>();
    private final AtomicLong nextAutoSendTime = new AtomicLong();
    private final AtomicLong nextActiveUserTime = new AtomicLong();
    private final AtomicLong lastSendTime = new AtomicLong();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records entries such as "/events 100,200". A body that is not a JSON array is recorded
        // as "bad body ...", so the test's asserts fail instead of the server thread. The reply is
        // 200 with -1, meaning no response body.
        server.createContext("/", exchange -> {
            JSONArray events;
            try {
                events = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                StringBuilder timestamps = new StringBuilder(exchange.getRequestURI().getPath());
                for (int i = 0; i < events.length(); i++) {
                    timestamps.append(i == 0 ? " " : ",").append(events.getJSONObject(i).getLong("timestamp"));
                }
                received.add(timestamps.toString());
            } catch (Exception e) {
                received.add("bad body " + e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // StatsCollector.reportEvents reads this property on each call, so it is set before any
        // sender runs and cleared in stopServer.
        System.setProperty(StatsCollector.serverUrlProperty, baseUrl + "/collector");
    }

    @After
    public void stopServer() {
        System.clearProperty(StatsCollector.serverUrlProperty);
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Passes the active-user flag as true and the test's shared store, pending set and times, so
     * consecutive runs in one test see each other's state.
     */
    private EventSender sender(boolean filterRecent, Set<StatsEvent> batch, boolean enabled, int sendInterval) {
        return new EventSender(filterRecent, batch, store, nextAutoSendTime, nextActiveUserTime, lastSendTime,
                true, pending, new StatsReporter(baseUrl + "/events"), enabled, sendInterval);
    }

    private static Set<StatsEvent> events(long... timestamps) {
        Set<StatsEvent> result = new HashSet<>();
        for (long timestamp : timestamps) {
            result.add(new ActiveUserEvent(timestamp));
        }
        return result;
    }

    private static void runOnWorker(Runnable runnable) throws InterruptedException {
        Thread worker = new Thread(runnable);
        worker.start();
        worker.join();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void nonFilteringRunReportsBatchAndSendsStoreInTimestampOrder() throws Exception {
        // Timestamps are 300, 100 and 200 seconds ago, in an unordered HashSet.
        runOnWorker(sender(false, events(now - 300, now - 100, now - 200), true, 0));

        assertEquals(2, received.size());
        // The collector POST follows HashSet order, so only its count of three is checked. The
        // /events POST must be oldest first.
        assertTrue(received.toString(), received.get(0).startsWith("/collector ") && received.get(0).split(",").length == 3);
        assertEquals("/events " + (now - 300) + "," + (now - 200) + "," + (now - 100), received.get(1));
        assertTrue(store.getAllEvents().isEmpty());
        assertTrue(lastSendTime.get() > 0 && nextAutoSendTime.get() >= now);
    }

    @Test
    public void filteringRunKeepsFreshBatchUntilItIsMoreThanAMinuteOld() throws Exception {
        // An event stamped now falls inside the last minute, so filterEvents drops it and nothing
        // is posted.
        runOnWorker(sender(true, events(now), true, 0));

        assertTrue(received.isEmpty());
        assertEquals(2, store.getEvents(true).size()); // the batch and an active-user event
        assertTrue(logged("removed all events from last minute"));

        // now-120 is before now-60, so only it passes the filter. The first run's event and its
        // active-user event are still recent.
        runOnWorker(sender(true, events(now - 120), true, 0));

        assertEquals(Arrays.asList("/events " + (now - 120)), received);
    }

    @Test
    public void activeUserEventIsAddedOncePerMinute() throws Exception {
        // With the auto-send time at now and an interval of 3600, isSendTimeReached stays false,
        // so both runs only store.
        nextAutoSendTime.set(now);
        runOnWorker(sender(true, events(now - 5), true, 3600));
        runOnWorker(sender(true, events(now - 6), true, 3600));

        int activeUserEvents = 0;
        for (StatsEvent event : store.getEvents(true)) {
            // Batch events are stamped before now, so only active-user events count here.
            activeUserEvents += event.getTimestamp() >= now ? 1 : 0;
        }
        assertEquals(1, activeUserEvents);
        // The start of the next minute in seconds. For example, 125000 ms gives 125000/60000 = 2,
        // then 2*60+60 = 180.
        assertEquals(System.currentTimeMillis() / 60000 * 60 + 60, nextActiveUserTime.get());
        assertTrue(received.isEmpty()); // the send interval has not passed

        nextActiveUserTime.set(0); // due again, but active-user events are disabled
        runOnWorker(new EventSender(true, events(), store, nextAutoSendTime, nextActiveUserTime, lastSendTime,
                false, pending, new StatsReporter(baseUrl + "/events"), true, 3600));
        // Two batch events plus one active-user event; with the flag false and an empty batch, the
        // count stays at 3.
        assertEquals(3, store.getEvents(true).size());
    }

    @Test
    public void sendEventsReportsWholePendingSetSorted() {
        EventSender sender = sender(true, events(), true, 0);
        // The store event at now-50 sits outside pending and outside the events passed below.
        pending.addAll(events(now - 500));
        store.addEvents(events(now - 50), false, true);

        sender.sendEvents(events(now - 100, now - 400), false);

        // The POST holds the pending event and both passed events, oldest first, but not the
        // store's now-50 event.
        assertEquals(Arrays.asList("/events " + (now - 500) + "," + (now - 400) + "," + (now - 100)), received);
        // The store is still emptied.
        assertTrue(store.getAllEvents().isEmpty());
    }

    @Test
    public void disabledSenderOrEmptyBatchOnlyLogs() {
        pending.clear();
        // enabled false logs "before init" and posts nothing.
        sender(true, events(), false, 0).sendEvents(events(now - 100), false);
        // An empty batch logs a count of zero.
        sender(true, events(), true, 0).sendEvents(events(), false);

        assertTrue(received.isEmpty() && pending.isEmpty());
        assertTrue(logged("in sendEvent() before init") && logged("received #0 events"));
    }

    @Test
    public void failedReportIsLoggedAndRecorded() {
        // With the server stopped the connection is refused. The expected log lines show the
        // failure is caught and handed to ExceptionReporter.
        server.stop(0);
        sender(true, events(), true, 0).sendEvents(events(now - 100), false);

        assertTrue(logged("failed during sendEvents()") && logged("reportException(): java.net.ConnectException"));
    }
}
