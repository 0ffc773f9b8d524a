/*
 * Keeps the events that are waiting to be sent, in memory, apart for each mode of sending.
 */
package com.safedk.android.analytics;

import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventStore {

    private static final long recentPeriodSeconds = 60;

    private final Set<StatsEvent> recentFilteredEvents = new HashSet<>();
    private final Set<StatsEvent> unfilteredEvents = new HashSet<>();

    /**
     * Adds the events to those of their mode, or with append false puts them in place of those.
     */
    public synchronized void addEvents(Set<StatsEvent> events, boolean filterRecent, boolean append) {
        Set<StatsEvent> stored = filterRecent ? recentFilteredEvents : unfilteredEvents;
        if (!append) {
            stored.clear();
        }
        stored.addAll(events);
    }

    public synchronized Set<StatsEvent> getEvents(boolean filterRecent) {
        return new HashSet<>(filterRecent ? recentFilteredEvents : unfilteredEvents);
    }

    public synchronized Set<StatsEvent> getAllEvents() {
        Set<StatsEvent> result = new HashSet<>(recentFilteredEvents);
        result.addAll(unfilteredEvents);
        return result;
    }

    /**
     * With filterRecent, returns the events that are more than a minute older than sendTime;
     * otherwise all of them.
     */
    public Set<StatsEvent> filterEvents(Set<StatsEvent> events, long sendTime, boolean filterRecent) {
        if (!filterRecent) {
            return events;
        }
        long lastMinuteStart = TimeUtils.toSeconds(sendTime) - recentPeriodSeconds;
        Set<StatsEvent> result = new HashSet<>();
        for (StatsEvent event : events) {
            if (event.getTimestamp() < lastMinuteStart) {
                result.add(event);
            }
        }
        return result;
    }

    public synchronized void clearEvents() {
        recentFilteredEvents.clear();
        unfilteredEvents.clear();
    }

    /**
     * Puts an ordered set, such as a LinkedHashSet, in timestamp order.
     */
    public static void sortEvents(Set<StatsEvent> events) {
        List<StatsEvent> sorted = new ArrayList<>(events);
        sorted.sort(Comparator.comparingLong(StatsEvent::getTimestamp));
        events.clear();
        events.addAll(sorted);
    }
}
