/*
 * A short example of the library, run under Robolectric with: mvn -B test -Dtest=LibraryExample
 * It prints what each discovery returns on a sample response of its network, then sends a batch of
 * events to the stand-in stats server (start it first: java stubs/StatsServer.java 8090).
 */
package com.safedk.android;

import com.safedk.android.analytics.EventStore;
import com.safedk.android.analytics.StatsReporter;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.discovery.ChartboostDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.discovery.MoPubDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.discovery.VungleDiscovery;
import com.safedk.android.analytics.dispatch.EventSender;
import com.safedk.android.analytics.events.ActiveUserEvent;
import com.safedk.android.analytics.events.base.StatsEvent;
import com.safedk.android.utils.TimeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric supplies the android.util.Log that Logger calls, so logging works on a plain JVM.
 * The method prints results instead of asserting them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        // Sends captured log lines to standard output, so debug lines and any send failure appear
        // next to the printed results.
        ShadowLog.stream = System.out;

        ChartboostDiscovery chartboost = new ChartboostDiscovery();
        // The tests expect a body of this shape to give one interstitial creative whose video is
        // the first element of type videos.
        String chartboostResponse = "{\"status\":200,\"ad_id\":\"cb-ad-1\",\"link\":\"https://cb.example/click\","
                + "\"creative\":{\"creative_id\":\"cb-creative-1\"},"
                + "\"webview\":{\"elements\":[{\"type\":\"videos\",\"value\":\"https://cb.example/video.mp4\"}]}}";
        String chartboostRequest = "https://live.chartboost.com/webview/v2/interstitial/get";
        System.out.println("Chartboost matches " + chartboostRequest + ": " + chartboost.matchesRequestUrl(chartboostRequest));
        System.out.println("Chartboost matches https://example.com/ad: " + chartboost.matchesRequestUrl("https://example.com/ad"));
        // Headers are null because the tests also give this discovery none and still get a
        // creative.
        System.out.println("Chartboost creatives: " + chartboost.parseCreatives(chartboostRequest, chartboostResponse, null));
        // Here extractAdId gets the whole response body, and the tests expect the ad_id field
        // back.
        System.out.println("Chartboost ad id: " + chartboost.extractAdId(chartboostResponse));

        MoPubDiscovery mopub = new MoPubDiscovery();
        String mopubRequest = "http://ads.mopub.com/m/ad?id=unit1&req=mopub-request-1";
        // This discovery reads response headers: lower-case names, each mapped to a one-element
        // list.
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("x-adtype", Collections.singletonList("interstitial"));
        headers.put("x-creativeid", Collections.singletonList("mopub-creative-1"));
        // The tests expect an interstitial's impression tracker to be cached in
        // CreativeInfoManager, so it shows up in the list printed below.
        headers.put("x-imptracker", Collections.singletonList("http://ads.mopub.com/m/imp?req=mopub-request-1"));
        System.out.println("MoPub matches " + mopubRequest + ": " + mopub.matchesRequestUrl(mopubRequest));
        System.out.println("MoPub matches https://example.com/ad: " + mopub.matchesRequestUrl("https://example.com/ad"));
        // An empty body is enough here, since the tests expect only a banner to need a body of
        // some length.
        System.out.println("MoPub creatives: " + mopub.parseCreatives(mopubRequest, "", headers));
        System.out.println("MoPub ad id: " + mopub.extractAdId(mopubRequest));

        VungleDiscovery vungle = new VungleDiscovery();
        // campaign is split on '|', and its second part becomes the creative id. The tests expect
        // only the first URL of checkpoints 0 and 0.25 to be cached as tracking URLs.
        String vungleResponse = "{\"id\":\"vungle-ad-1\",\"campaign\":\"c1|vungle-creative-1\","
                + "\"callToActionDest\":\"https://vu.example/store\",\"url\":\"https://vu.example/video.mp4\","
                + "\"tpat\":{\"play_percentage\":[{\"checkpoint\":0,\"urls\":[\"https://vu.example/start\"]},"
                + "{\"checkpoint\":0.25,\"urls\":[\"https://vu.example/quarter\"]}]}}";
        String vungleReport = "https://api.vungle.com/api/v4/report?event_id=vungle-event-1";
        String vungleRequest = "https://api.vungle.com/api/v4/requestAd";
        System.out.println("Vungle matches " + vungleRequest + ": " + vungle.matchesRequestUrl(vungleRequest));
        System.out.println("Vungle matches https://example.com/ad: " + vungle.matchesRequestUrl("https://example.com/ad"));
        System.out.println("Vungle creatives: " + vungle.parseCreatives(vungleRequest, vungleResponse, null));
        // This extractAdId reads the event_id parameter of a report URL, not a response.
        System.out.println("Vungle ad id of " + vungleReport + ": " + vungle.extractAdId(vungleReport));

        // Prints what the parse calls above cached.
        System.out.println("Tracking URLs held: " + CreativeInfoManager.getTrackingUrls());

        // Timestamps are kept in seconds, because EventStore.filterEvents compares them with
        // seconds.
        long now = TimeUtils.toSeconds(TimeUtils.getCurrentTime());
        Set<StatsEvent> batch = new HashSet<>();
        // Ages of 30, 90 and 60 seconds, added out of order. filterRecent is false below, so the
        // tests expect no last-minute filtering.
        batch.add(new ActiveUserEvent(now - 30));
        batch.add(new ActiveUserEvent(now - 90));
        batch.add(new ActiveUserEvent(now - 60));
        // Arguments, as in EventSenderTest.sender: filterRecent, batch, store, then the next
        // auto-send, next active-user and last-send times. After those come the active-user flag,
        // the pending set, the reporter, the enabled flag and a send interval of 0.
        EventSender sender = new EventSender(false, batch, new EventStore(), new AtomicLong(), new AtomicLong(),
                new AtomicLong(), true, new LinkedHashSet<StatsEvent>(),
                new StatsReporter("http://localhost:8090/events"), true, 0);
        Thread worker = new Thread(sender);
        worker.start();
        // join keeps the test from ending before the sender finishes. The tests expect a
        // non-filtering run to make two POSTs: the batch through StatsCollector, then the sorted
        // events to the reporter's URL.
        worker.join();
    }
}
