/*
 * Holds the tracking URLs that the discoveries find in ad responses.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.utils.Logger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class CreativeInfoManager {

    private static final String logTag = "CreativeInfoManager";

    /**
     * Static and insertion-ordered, so it is shared by every caller in the process. A URL added
     * twice keeps its first place, and nothing here removes entries.
     */
    private static final Set<String> trackingUrls = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void addTrackingUrl(String url) {
        trackingUrls.add(url);
        Logger.d(logTag, "added tracking url " + url);
    }

    public static Set<String> getTrackingUrls() {
        // Iterating a synchronizedSet is not itself locked, so the copy is taken under the set's
        // own lock. Callers get a snapshot that later adds do not change.
        synchronized (trackingUrls) {
            return new LinkedHashSet<>(trackingUrls);
        }
    }
}
