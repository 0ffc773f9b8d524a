/*
 * Recognises an ad network's request URL by substring and parses its JSON response into one
 * interstitial CreativeInfo keyed by the response id. Along the way it registers tracking pixel
 * URLs for the early part of video play with CreativeInfoManager. The creative id, the video URL
 * and the tracking pixels are each read in their own try, so any of them can fail without losing
 * the result. A missing id or call-to-action destination returns null.
 */
package com.safedk.android.analytics.brandsafety.creatives.discovery;

import android.text.TextUtils;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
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
 * Vungle creative discovery
 * </p>
 */
public class VungleDiscovery implements CreativeDiscovery {

    private static final String logTag = "VungleDiscovery";

    // JSON keys
    private static final String idKey = "id";
    private static final String campaignKey = "campaign";
    private static final String ctaDestKey = "callToActionDest";
    private static final String urlKey = "url";
    private static final String tpatKey = "tpat";
    private static final String playPercentageKey = "play_percentage";
    private static final String checkpointKey = "checkpoint";
    private static final String checkpoint0Key = "checkpoint.0";
    private static final String checkpoint25Key = "checkpoint.25";
    private static final String urlsKey = "urls";

    @Override
    public boolean matchesRequestUrl(String url) {
        // A substring test, so the path matches whatever comes before or after it.
        return url.contains("api.vungle.com/api/v4/requestAd");
    }

    @Override
    public boolean matchesShowUrl(String url) {
        return false;
    }

    @Override
    public boolean matchesClickUrl(String url) {
        return false;
    }

    @Override
    public List<CreativeInfo> parseCreatives(String requestUrl, String responseBody, Map<String, List<String>> responseHeaders) {
        List<CreativeInfo> result = null;

        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            String id = jsonObject.getString(idKey);
            // A response with an empty id yields null; one with no id key throws to the outer
            // catch, which gives the same outcome.
            if (!TextUtils.isEmpty(id)) {
                String sdk = "com.vungle";
                String creativeId = null;
                String videoUrl = null;
                // Read outside the inner tries, so a missing callToActionDest discards the whole
                // result.
                String callToActDest = jsonObject.getString(ctaDestKey);

                try {
                    String campaign = jsonObject.getString(campaignKey);
                    // The creative id is the second |-separated piece of the campaign: c1|cr9|x
                    // gives cr9; a campaign without a | gives no creative id.
                    String[] parts = campaign.split("\\|");

                    if (parts.length > 1) {
                        creativeId = parts[1];
                    }
                } catch (JSONException e) {
                    Logger.e(logTag, e.getMessage());
                }

                try {
                    videoUrl = jsonObject.getString(urlKey);
                } catch (JSONException e) {
                    Logger.e(logTag, e.getMessage());
                    Logger.e(logTag, responseBody);
                }

                // Tracking pixels

                try {
                    // tpat is read as text and parsed again; a failure anywhere in this block
                    // skips the remaining pixels, and those already added stay registered.
                    JSONObject tpat = new JSONObject(jsonObject.getString(tpatKey));
                    // The play_percentage list takes precedence; the flat checkpoint.0 and
                    // checkpoint.25 keys are read only when it is absent.
                    if (tpat.has(playPercentageKey)) {

                        JSONArray percentages = new JSONArray(tpat.getString(playPercentageKey));
                        for (int i = 0; i < percentages.length(); i++) {
                            JSONObject percentage = percentages.getJSONObject(i);
                            double c = percentage.getDouble(checkpointKey);
                            // Only checkpoints below 0.5 count, and only the first URL of each:
                            // with checkpoints 0, 0.25, 0.5 and 0.75, the first two entries each
                            // add one URL.
                            if (c < 0.5) {
                                JSONArray percentageUrls = new JSONArray(percentage.getString(urlsKey));
                                if (percentageUrls.length() > 0) {
                                    CreativeInfoManager.addTrackingUrl(percentageUrls.getString(0));
                                }
                            }
                        }


                    } else {
                        // Video started, 0%
                        if (tpat.has(checkpoint0Key)) {
                            CreativeInfoManager.addTrackingUrl(tpat.getString(checkpoint0Key));
                        }

                        // 25% played
                        if (tpat.has(checkpoint25Key)) {
                            CreativeInfoManager.addTrackingUrl(tpat.getString(checkpoint25Key));
                        }
                    }
                } catch (JSONException e) {
                    Logger.e(logTag, e.getMessage());
                    Logger.e(logTag, responseBody);
                }

                Logger.d(logTag, "id = " + id);
                Logger.d(logTag, "callToActDest = " + callToActDest);
                Logger.d(logTag, "creativeId = " + creativeId);
                Logger.d(logTag, "videoUrl = " + videoUrl);

                // Always a one-element list typed as interstitial, with the response id as the ad
                // id.
                result = Arrays.asList(new CreativeInfo(BrandSafetyUtils.AdType.INTERSTITIAL, sdk, id, creativeId, callToActDest, videoUrl));
            }
        } catch (JSONException e) {
            Logger.e(logTag, e.getMessage());
            Logger.e(logTag, responseBody);
        }

        return result;
    }

    /**
     * Extracts the event_id parameter from an url
     */
    @Override
    public String extractAdId(String responseUrl) {
        // Splits the URL on ? and & and returns the text after event_id= in the first piece that
        // starts with it: a=1&event_id=e7 gives e7. If no piece matches, the result is null.
        String result = null;
        String[] params = responseUrl.split("[?&]");
        final String matchPart = "event_id=";
        for (String param : params) {
            if (param.startsWith(matchPart)) {
                result = param.replace(matchPart, "");
                break;
            }
        }
        return result;
    }
}
