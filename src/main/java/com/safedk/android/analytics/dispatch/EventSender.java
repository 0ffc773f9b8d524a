/*
 * Runs once per batch of collected statistics events on a worker thread. It copies the batch, may
 * add an active-user event, saves the batch to the EventStore and, once the send interval has
 * passed, hands stored events to the inherited sendEvents for reporting. The three AtomicLong
 * timers come from the caller, so senders built with the same counters share the next-send,
 * next-active-user and last-send times. In the non-filtering mode the batch also goes straight to
 * StatsCollector before it is stored.
 */
package com.safedk.android.analytics.dispatch;

import com.safedk.android.analytics.EventStore;
import com.safedk.android.analytics.StatsCollector;
import com.safedk.android.analytics.StatsReporter;
import com.safedk.android.analytics.events.ActiveUserEvent;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.analytics.reporting.ExceptionReporter;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.TimeUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles a list of StatsCollector events
 *
 */
public class EventSender extends BaseEventSender implements Runnable {

    private final static String logTag = EventSender.class.getSimpleName();
    private final boolean activeUserEnabled;
    private final AtomicLong nextActiveUserTime;
    private final AtomicLong lastSendTime;
    private Set<StatsEvent> events = new HashSet<>();
    private int sendInterval;

    public EventSender(boolean filterRecent, Set<StatsEvent> events, EventStore store, AtomicLong nextAutoSendTime,
            AtomicLong nextActiveUserTime, AtomicLong lastSendTime, boolean activeUserEnabled, Set<StatsEvent> pendingEvents,
            StatsReporter reporter, boolean enabled, int sendInterval) {
        super(enabled, filterRecent, store, pendingEvents, nextAutoSendTime, reporter);
        // The batch is copied into this sender's own set, so adding the active-user event later
        // does not change the caller's set.
        this.events.addAll(events);
        this.nextActiveUserTime = nextActiveUserTime;
        this.lastSendTime = lastSendTime;
        this.activeUserEnabled = activeUserEnabled;
        this.sendInterval = sendInterval;
    }

    @Override
    public void run() {
        try {
            long sendTime = System.currentTimeMillis();
            // Whether the interval is due is decided before anything is stored, using the shared
            // next-send time as it stood when this run began.
            boolean sendTimeReached = StatsCollector.isSendTimeReached(this.nextAutoSendTime.get(), sendTime, sendInterval);
            // Logging has its own try, so a failure while building the message cannot stop the
            // run.
            try {
                Logger.d(logTag, "received #" + events.size());
            } catch (Throwable e) {
                Logger.e(logTag, "exception while logging");
            }
            if (filterRecent) {
                addActiveUserEvent(sendTime, events);
                store.addEvents(events, filterRecent, true);
                if (sendTimeReached) {
                    // Sends the store's events rather than only this batch, and asks sendEvents
                    // to pass them through the store's filter first.
                    sendEvents(this.store.getEvents(filterRecent), true);
                }
            } else {
                reportEvents(sendTime, events);
                store.addEvents(events, filterRecent, true);
                if (sendTimeReached) {
                    sendEvents(store.getAllEvents(), true);
                }
            }
        } catch (Throwable e) {
            Logger.e(logTag, "failed during addStatsEvents()", e);
            new ExceptionReporter().reportException(e);
        }
        Logger.d(logTag, "end run()");
    }

    protected void reportEvents(long sendTime, Set<StatsEvent> fromDiskEvents) {
        if (!filterRecent) {
            StatsCollector.getInstance().reportEvents(fromDiskEvents);
            // Only this path records the send time; the filtering path never changes lastSendTime.
            this.lastSendTime.set(sendTime);
        }
    }

    protected void addActiveUserEvent(long timestamp, Set<StatsEvent> eventsSet) {
        ActiveUserEvent activeUserEvent = createActiveUserEvent(timestamp);
        if (activeUserEvent != null) {
            eventsSet.add(activeUserEvent);
        }
    }

    protected ActiveUserEvent createActiveUserEvent(long currentTimeMillis) {
        ActiveUserEvent result = null;
        if (StatsCollector.shouldAddActiveUserEvent(this.nextActiveUserTime.get(), currentTimeMillis, activeUserEnabled)) {
            //Add the active user events  - only once every minute.
            long nextMinuteStart = TimeUtils.getMinuteStart(currentTimeMillis);
            // The next-allowed time is a shared counter, so moving it forward here stops every run
            // that uses the same counter from adding another event before that time.
            this.nextActiveUserTime.set(nextMinuteStart + 1 * 60);
            result = new ActiveUserEvent(TimeUtils.toSeconds(currentTimeMillis));
        }
        return result;
    }
}
