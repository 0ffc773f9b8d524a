/*
 * Time in milliseconds, as the clock gives it, and in seconds, as events and send times keep it.
 */
package com.safedk.android.utils;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long toSeconds(long timeMillis) {
        return TimeUnit.MILLISECONDS.toSeconds(timeMillis);
    }

    /**
     * The second at which the minute holding timeMillis starts.
     */
    public static long getMinuteStart(long timeMillis) {
        return toSeconds(timeMillis) / 60 * 60;
    }
}
