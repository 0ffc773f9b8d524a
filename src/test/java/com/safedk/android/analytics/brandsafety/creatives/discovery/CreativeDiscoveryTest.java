/*
 * Checks the three ad-network discoveries against hand-written responses. Each test covers which
 * URLs a discovery matches, the exact CreativeInfo text it produces, when it returns null and logs
 * the missing field, and which tracking URLs it leaves in CreativeInfoManager.
 * CreativeInfoManager's set is static and shared by every test in the process, so tests only check
 * that a URL is present or absent, and each test uses its own URLs. Robolectric captures the
 * Android log, so tests can search it by tag.
 */
package com.safedk.android.analytics.brandsafety.creatives.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.info.CreativeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CreativeDiscoveryTest {

    private static final String chartboostRequest = "https://live.chartboost.com/interstitial/get";
    private static final String mopubRequest = "http://ads.mopub.com/m/ad?id=unit1&req=request7";
    private static final String vungleRequest = "https://api.vungle.com/api/v4/requestAd";

    /**
     * A null list throws on size() and an empty or longer list fails the assert, so a passing call
     * proves exactly one creative.
     */
    private static String only(List<CreativeInfo> infos) {
        assertEquals(1, infos.size());
        return infos.get(0).toString();
    }

    /**
     * Reads arguments in key, value pairs, each value wrapped in a one-element list, the shape
     * HttpURLConnection header maps have. For example, headers("x-adtype", "html", "x-width",
     * "320") gives two entries. An odd count throws at the last key.
     */
    private static Map<String, List<String>> headers(String... keysAndValues) {
        Map<String, List<String>> result = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], Collections.singletonList(keysAndValues[i + 1]));
        }
        return result;
    }

    /**
     * Matches a captured line of any level under the tag whose message contains text. Lines with a
     * null message are skipped.
     */
    private static boolean loggedError(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chartboostParsesInterstitialWithFirstWebviewVideo() {
        ChartboostDiscovery discovery = new ChartboostDiscovery();
        // An html element comes before two video elements, and the expected videoUrl is v1. So the
        // first element of type videos wins and other types are skipped.
        String body = "{\"status\":200,\"ad_id\":\"ad1\",\"link\":\"https://cb.example/click\","
                + "\"creative\":{\"creative_id\":\"cr1\"},\"webview\":{\"elements\":["
                + "{\"type\":\"html\",\"value\":\"page.html\"},{\"type\":\"videos\",\"value\":\"https://cb.example/v1.mp4\"},"
                + "{\"type\":\"videos\",\"value\":\"https://cb.example/v2.mp4\"}]}}";

        assertTrue(discovery.matchesRequestUrl("https://live.chartboost.com/webview/v2/interstitial/get"));
        // The test expects a query string after this plain interstitial path to stop the match.
        assertFalse(discovery.matchesRequestUrl("https://live.chartboost.com/interstitial/get?x=1"));
        assertEquals("CreativeInfo: adType=INTERSTITIAL, sdk=com.chartboost, adId=ad1, creativeId=cr1, "
                + "clickUrl=https://cb.example/click, videoUrl=https://cb.example/v1.mp4, contentHash=null",
                only(discovery.parseCreatives(chartboostRequest, body, null)));
        // Given the body, extractAdId returns its ad_id.
        assertEquals("ad1", discovery.extractAdId(body));
    }

    @Test
    public void chartboostWithoutWebviewPicksVideoByCreativeIdPrefix() {
        // There is no webview element list, so the video comes from the videos array. The entry
        // whose id starts with the creative id "abc", namely "abc_1", is taken over the earlier
        // "xyz".
        String body = "{\"status\":200,\"ad_id\":\"ad1\",\"link\":\"l\",\"creative\":{\"creative_id\":\"abc\"},"
                + "\"videos\":[{\"id\":\"xyz\",\"video\":\"https://cb.example/xyz.mp4\"},"
                + "{\"id\":\"abc_1\",\"video\":\"https://cb.example/abc.mp4\"}]}";

        assertTrue(only(new ChartboostDiscovery().parseCreatives(chartboostRequest, body, null))
                .contains("videoUrl=https://cb.example/abc.mp4"));
    }

    @Test
    public void missingRequiredFieldOrBadStatusReturnsNullAndLogsWhy() {
        ChartboostDiscovery chartboost = new ChartboostDiscovery();
        // The body lacks link, so no creative comes back, and the message under the discovery's
        // tag names the missing field.
        assertNull(chartboost.parseCreatives(chartboostRequest, "{\"status\":200,\"ad_id\":\"ad1\"}", null));
        assertTrue(loggedError("ChartboostDiscovery", "link"));
        // Every field is present, but status 404 still gives null.
        assertNull(chartboost.parseCreatives(chartboostRequest, "{\"status\":404,\"ad_id\":\"ad1\",\"link\":\"l\"}", null));

        VungleDiscovery vungle = new VungleDiscovery();
        // A missing callToActionDest gives null.
        assertNull(vungle.parseCreatives(vungleRequest, "{\"id\":\"v1\",\"url\":\"https://vu.example/v.mp4\"}", null));
        assertTrue(loggedError("VungleDiscovery", "callToActionDest"));
        // An empty id gives null even when callToActionDest is present.
        assertNull(vungle.parseCreatives(vungleRequest, "{\"id\":\"\",\"callToActionDest\":\"d\"}", null));
    }

    @Test
    public void mopubInterstitialOfListedAdapterIsCreditedToItsSdkAndCachesTracker() {
        MoPubDiscovery discovery = new MoPubDiscovery();
        String tracker = "http://ads.mopub.com/m/imp?id=unit1&req=request42";
        // A custom ad type whose adapter class is on the discovery's list. Its class data carries
        // zone_id plus another key.
        Map<String, List<String>> headers = headers("x-adtype", "custom", "x-orientation", "p",
                "x-custom-event-class-name", "com.mopub.mobileads.AppLovinInterstitialAdapter",
                "x-custom-event-class-data", "{\"zone_id\":\"z1\",\"other\":\"x\"}",
                "x-imptracker", tracker, "x-creativeid", "c1", "x-dspcreativeid", "d1", "x-adgroupid", "g1");

        assertTrue(discovery.matchesRequestUrl(mopubRequest));
        // The test expects this https URL without an id parameter not to match.
        assertFalse(discovery.matchesRequestUrl("https://ads.mopub.com/m/ad?req=1"));
        // The expected adId is request42, the req of the impression tracker, not request7 from the
        // request URL. The sdk is the adapter's, and placement keeps only zone_id from the class
        // data.
        assertEquals("ExtendedCreativeInfo: adType=INTERSTITIAL, sdk=com.applovin, adId=request42, creativeId=c1, "
                + "clickUrl=null, videoUrl=null, contentHash=null, dspCreativeId=d1, adGroupId=g1, placement={\"zone_id\":\"z1\"}",
                only(discovery.parseCreatives(mopubRequest, "", headers)));
        // An interstitial's tracker is expected to be cached.
        assertTrue(CreativeInfoManager.getTrackingUrls().contains(tracker));
        // On the request URL, extractAdId returns its req value.
        assertEquals("request7", discovery.extractAdId(mopubRequest));
    }

    @Test
    public void mopubBannerCarriesBodyHashAndDoesNotCacheTracker() {
        MoPubDiscovery discovery = new MoPubDiscovery();
        String tracker = "http://ads.mopub.com/m/imp?req=banner1";
        String body = "<html><body>a banner of some length</body></html>";

        // An html ad type with x-width makes a banner. Its contentHash is body.hashCode() and its
        // adId is the tracker's req, banner1.
        assertEquals("ExtendedCreativeInfo: adType=BANNER, sdk=com.mopub, adId=banner1, creativeId=null, "
                + "clickUrl=null, videoUrl=null, contentHash=" + body.hashCode() + ", dspCreativeId=null, adGroupId=null, placement=null",
                only(discovery.parseCreatives(mopubRequest, body, headers("x-adtype", "html", "x-width", "320", "x-imptracker", tracker))));
        // A banner's tracker is expected not to be cached.
        assertFalse(CreativeInfoManager.getTrackingUrls().contains(tracker));
        // neither a banner nor an interstitial: a short body, or a custom event class
        assertNull(discovery.parseCreatives(mopubRequest, "short", headers("x-adtype", "banner")));
        assertNull(discovery.parseCreatives(mopubRequest, body, headers("x-adtype", "banner",
                "x-custom-event-class-name", "com.mopub.mobileads.UnityInterstitial")));
    }

    @Test
    public void mopubSdkAttributionNeedsListedAdapterOrAdmobFullWithNativeParams() {
        MoPubDiscovery discovery = new MoPubDiscovery();
        // An adapter not on the list keeps the network's own sdk name and no placement, even
        // though class data is given.
        String unlisted = only(discovery.parseCreatives(mopubRequest, "", headers("x-adtype", "interstitial",
                "x-custom-event-class-name", "com.example.OtherAdapter", "x-custom-event-class-data", "{\"zone_id\":\"z1\"}")));
        assertTrue(unlisted, unlisted.contains("sdk=com.mopub,") && unlisted.endsWith("placement=null"));

        // The full-ad type header with native params credits another sdk, and placement keeps only
        // adUnitID.
        String admob = only(discovery.parseCreatives(mopubRequest, "", headers("x-adtype", "interstitial",
                "fulladtype", "admob_full", "x-nativeparams", "{\"adUnitID\":\"u9\",\"other\":\"x\"}")));
        assertTrue(admob, admob.contains("sdk=com.google.ads,") && admob.endsWith("placement={\"adUnitID\":\"u9\"}"));

        // Without native params, that header falls back to the network's own sdk.
        String admobWithoutParams = only(discovery.parseCreatives(mopubRequest, "", headers("x-adtype", "interstitial",
                "fulladtype", "admob_full")));
        assertTrue(admobWithoutParams, admobWithoutParams.contains("sdk=com.mopub,"));
    }

    @Test
    public void mopubWithoutSingleAdTypeHeaderKeepsOnlyRequestId() {
        Map<String, List<String>> repeated = new HashMap<>();
        // Two values under x-adtype count as having no single ad type.
        repeated.put("x-adtype", Arrays.asList("interstitial", "banner"));

        // Only adId is set, taken from the request URL's req (request7), as
        // ExtendedCreativeInfo.fromRequestId builds it.
        assertEquals("ExtendedCreativeInfo: adType=null, sdk=null, adId=request7, creativeId=null, clickUrl=null, "
                + "videoUrl=null, contentHash=null, dspCreativeId=null, adGroupId=null, placement=null",
                only(new MoPubDiscovery().parseCreatives(mopubRequest, "", repeated)));
    }

    @Test
    public void vungleParsesAdAndCachesFirstUrlOfEarlyPlayCheckpoints() {
        VungleDiscovery discovery = new VungleDiscovery();
        // campaign "c1|cr9|x" yields creative id cr9, its second part. play_percentage holds
        // checkpoints 0, 0.25 and 0.5, beside a flat checkpoint.0 key.
        String body = "{\"id\":\"v1\",\"campaign\":\"c1|cr9|x\",\"callToActionDest\":\"https://vu.example/store\","
                + "\"url\":\"https://vu.example/v.mp4\",\"tpat\":{\"play_percentage\":["
                + "{\"checkpoint\":0,\"urls\":[\"https://vu.example/p0a\",\"https://vu.example/p0b\"]},"
                + "{\"checkpoint\":0.25,\"urls\":[\"https://vu.example/p25\"]},"
                + "{\"checkpoint\":0.5,\"urls\":[\"https://vu.example/p50\"]}],"
                + "\"checkpoint.0\":\"https://vu.example/flat0\"}}";

        // A query string after requestAd still matches, but the reportAd path does not.
        assertTrue(discovery.matchesRequestUrl("https://api.vungle.com/api/v4/requestAd?x=1"));
        assertFalse(discovery.matchesRequestUrl("https://api.vungle.com/api/v4/reportAd"));
        assertEquals("CreativeInfo: adType=INTERSTITIAL, sdk=com.vungle, adId=v1, creativeId=cr9, "
                + "clickUrl=https://vu.example/store, videoUrl=https://vu.example/v.mp4, contentHash=null",
                only(discovery.parseCreatives(vungleRequest, body, null)));
        // Only the first URL of checkpoint 0 and of checkpoint 0.25 is cached.
        assertTrue(CreativeInfoManager.getTrackingUrls().containsAll(Arrays.asList("https://vu.example/p0a", "https://vu.example/p25")));
        // Checkpoint 0's second URL, checkpoint 0.5 and the flat key are all skipped when
        // play_percentage is present.
        for (String url : Arrays.asList("https://vu.example/p0b", "https://vu.example/p50", "https://vu.example/flat0")) {
            assertFalse(url, CreativeInfoManager.getTrackingUrls().contains(url));
        }
        // event_id is found even when it is not the first parameter.
        assertEquals("e7", discovery.extractAdId("https://api.vungle.com/api/v4/report?a=1&event_id=e7"));
    }

    @Test
    public void vungleWithoutPlayPercentageCachesFlatStartAndQuarterCheckpoints() {
        // Without play_percentage, the flat checkpoint.0 and checkpoint.25 URLs are cached but
        // checkpoint.50 is not.
        String body = "{\"id\":\"v2\",\"callToActionDest\":\"d\",\"tpat\":{\"checkpoint.0\":\"https://vu.example/f0\","
                + "\"checkpoint.25\":\"https://vu.example/f25\",\"checkpoint.50\":\"https://vu.example/f50\"}}";

        // The call is made for its cached URLs; only() just asserts that one creative came back.
        only(new VungleDiscovery().parseCreatives(vungleRequest, body, null));
        assertTrue(CreativeInfoManager.getTrackingUrls().containsAll(Arrays.asList("https://vu.example/f0", "https://vu.example/f25")));
        assertFalse(CreativeInfoManager.getTrackingUrls().contains("https://vu.example/f50"));
        // A campaign with no '|' leaves creativeId null.
        assertTrue(only(new VungleDiscovery().parseCreatives(vungleRequest,
                "{\"id\":\"v3\",\"campaign\":\"c3\",\"callToActionDest\":\"d\"}", null))
                .contains("adId=v3, creativeId=null,"));
    }
}
