/*
 * Holds the state that event senders share and sends a set of events through the StatsReporter.
 * sendEvents filters the events when asked and merges them into the shared pending set. It then
 * sorts that set, clears the store, converts the pending set to JSON and reports it, moving the
 * shared next-send time forward just before the report.
 */
package com.safedk.android.analytics.dispatch;

import com.safedk.android.analytics.EventStore;
import com.safedk.android.analytics.StatsReporter;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.analytics.reporting.ExceptionReporter;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.TimeUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public class BaseEventSender {
    protected boolean filterRecent;
    protected EventStore store;
    private boolean enabled;
    protected Set<StatsEvent> pendingEvents;
    private final static String logTag = BaseEventSender.class.getSimpleName();
    protected AtomicLong nextAutoSendTime;
    protected StatsReporter reporter;

    public BaseEventSender(boolean enabled, boolean filterRecent, EventStore store,
                           Set<StatsEvent> pendingEvents, AtomicLong nextAutoSendTime, StatsReporter reporter) {
        this.enabled = enabled;
        this.filterRecent = filterRecent;
        this.store = store;
        this.pendingEvents = pendingEvents;
        this.nextAutoSendTime = nextAutoSendTime;
        this.reporter = reporter;
    }

    /**
     * The filterRecent parameter decides whether to filter here, while the field of the same name
     * is what gets passed to the store's filter. Empty input, a disabled sender and a set emptied
     * by filtering each end with only a log line.
     */
    protected void sendEvents(final Set<StatsEvent> filesEventsSet, boolean filterRecent) {
        try {
            if (filesEventsSet.size() > 0) {

                if (enabled) {
                    try {
                        Logger.d(logTag, "sendEvents(): #" + filesEventsSet.size() + " events");
                    } catch (Throwable e) {
                        Logger.e(logTag, "exception while logging statsEvents");
                    }

                    long sendTime = TimeUtils.getCurrentTime();
                    Set<StatsEvent> toSendEvents = filesEventsSet;
                    if (filterRecent) {
                        toSendEvents = store.filterEvents(filesEventsSet, sendTime, this.filterRecent);  //Filter events from last minute
                    }

                    if (toSendEvents.size() > 0) {
                        // Events join the shared pending set and nothing here removes them after
                        // the report, so the whole pending set is sorted and sent, not just this
                        // call's events.
                        pendingEvents.addAll(toSendEvents);
                        EventStore.sortEvents(pendingEvents); //sort events
                        // The store is cleared before the report call, so from here on these
                        // events exist only in the pending set.
                        store.clearEvents();          // clear stored events
                        JSONArray jsonEvents = reporter.toJsonArray(pendingEvents);
                        if (jsonEvents.length() > 0) {
                            this.nextAutoSendTime.set(TimeUtils.toSeconds(System.currentTimeMillis()));
                            reporter.report(jsonEvents);
                        } else {
                            Logger.d(logTag, "sendEvents() empty array");
                        }
                    } else {
                        Logger.d(logTag, "removed all events from last minute. stopped sending");
                    }
                } else {
                    Logger.d(logTag, "in sendEvent() before init");
                }
            } else {
                Logger.d(logTag, "sendEvents(): received #0 events");
            }
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown while sending propagates to the
            // caller.
            Logger.e(logTag, "failed during sendEvents()", e);
            new ExceptionReporter().reportException(e);
        }
    }
}
