/*
 * Recognises one ad network's request and show URLs by exact string comparison and turns a
 * request's JSON response into a single interstitial CreativeInfo. parseCreatives requires a
 * status of 200 plus a link and an ad id. The creative id and the video URL are optional and come
 * from nested JSON, so when they fail the error is logged and the result is kept. extractAdId
 * reads the ad id from a JSON body.
 */
package com.safedk.android.analytics.brandsafety.creatives.discovery;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.info.CreativeInfo;
import com.safedk.android.utils.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Chartboost creative discovery
 * </p>
 */
public class ChartboostDiscovery implements CreativeDiscovery {

    private static final String logTag = "ChartboostDiscovery";

    //JSON keys
    private static final String statusKey = "status";
    private static final String adIdKey = "ad_id";
    private static final String linkKey = "link";
    private static final String creativeKey = "creative";
    private static final String creativeIdKey = "creative_id";
    private static final String webviewKey = "webview";
    private static final String elementsKey = "elements";
    private static final String typeKey = "type";
    private static final String videosKey = "videos";
    private static final String valueKey = "value";
    private static final String idKey = "id";
    private static final String videoKey = "video";

    private static final int statusOk = 200;
    private static final int statusNotFound = 404;

    private static List<String> getUrls = Arrays.asList(
            "https://live.chartboost.com/webview/v2/interstitial/get",
            "https://live.chartboost.com/webview/v2/reward/get",
            "https://live.chartboost.com/webview/v2/inplay/get",
            "https://live.chartboost.com/interstitial/get",
            "https://live.chartboost.com/reward/get",
            "https://live.chartboost.com/inplay/get"
    );

    private static List<String> showUrls = Arrays.asList(
            "https://live.chartboost.com/interstitial/show",
            "https://live.chartboost.com/reward/show",
            "https://live.chartboost.com/inplay/show"
    );

    @Override
    public boolean matchesRequestUrl(String url) {
        // The whole URL must match exactly, so the same endpoint with a query string appended does
        // not match.
        return getUrls.contains(url);
    }

    @Override
    public boolean matchesShowUrl(String url) {
        return showUrls.contains(url);
    }

    @Override
    public boolean matchesClickUrl(String url) {
        return false;
    }

    @Override
    public List<CreativeInfo> parseCreatives(String requestUrl, String responseBody, Map<String, List<String>> responseHeaders) {
        List<CreativeInfo> result = null;
        String sdk = "com.chartboost";

        try {
            JSONObject json = new JSONObject(responseBody);
            // A body that is not JSON or has no numeric status throws here, and the method returns
            // null.
            int status = json.getInt(statusKey);
            Logger.d(logTag, "status = " + status);

            if (status == statusOk) {

                // link and ad_id are required: if either is missing, the outer catch leaves the
                // result null.
                String link = json.getString(linkKey);

                String adId = json.getString(adIdKey);

                String creativeId = null;

                try {
                    // The creative is read as text with getString and parsed again; a failure here
                    // only leaves creativeId null.
                    JSONObject creative = new JSONObject(json.getString(creativeKey));
                    creativeId = creative.getString(creativeIdKey);
                } catch (JSONException e) {
                    Logger.e(logTag, e.getMessage());
                }

                String videoUrl = null;

                try {
                    // The webview layout takes precedence; the videos list is tried only when
                    // there is no webview key and a creative id was found.
                    if (json.has(webviewKey)) {
                        JSONObject webview = new JSONObject(json.getString(webviewKey));
                        JSONArray elements = new JSONArray(webview.getString(elementsKey));
                        for (int i = 0; i < elements.length(); i++) {
                            JSONObject element = elements.getJSONObject(i);
                            // The first element whose type is videos supplies the URL, and any
                            // later match is ignored.
                            if (element.getString(typeKey).equals(videosKey)) {
                                videoUrl = element.getString(valueKey);
                                break;
                            }
                        }
                    } else if (json.has(videosKey) && creativeId != null) {
                        JSONArray videos = new JSONArray(json.getString(videosKey));
                        for (int i = 0; i < videos.length(); i++) {
                            JSONObject video = videos.getJSONObject(i);
                            String videoId = video.getString(idKey);
                            // Video ids are matched by prefix: creative id abc selects a video
                            // with id abc_1 and skips one with id xyz.
                            if (videoId.startsWith(creativeId)) {
                                videoUrl = video.getString(videoKey);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.e(logTag, e.getMessage());
                }

                Logger.d(logTag, "link = " + link);
                Logger.d(logTag, "ad_id = " + adId);
                Logger.d(logTag, "creative_id = " + creativeId);
                Logger.d(logTag, "video_url = " + videoUrl);

                // Each successful parse yields a one-element list typed as interstitial; any
                // status other than 200 leaves the result null.
                result = Arrays.asList(new CreativeInfo(BrandSafetyUtils.AdType.INTERSTITIAL, sdk, adId, creativeId, link, videoUrl));
            }
        } catch (JSONException e) {
            Logger.e(logTag, e.getMessage());
        }

        return result;
    }


    @Override
    public String extractAdId(String body) {
        String result = null;
        try {
            JSONObject json = new JSONObject(body);
            // Returns null when the body is not JSON or has no ad_id.
            result = json.getString(adIdKey);
        } catch (JSONException e) {
            Logger.e(logTag, e.getMessage());
        }

        return result;
    }
}
