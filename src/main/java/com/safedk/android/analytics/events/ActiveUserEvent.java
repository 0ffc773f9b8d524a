/*
 * Tells the stats server that the user was active in the minute of its timestamp.
 */
package com.safedk.android.analytics.events;

import com.safedk.android.analytics.events.base.StatsEvent;

public class ActiveUserEvent extends StatsEvent {

    public ActiveUserEvent(long timestamp) {
        super(timestamp);
    }
}
