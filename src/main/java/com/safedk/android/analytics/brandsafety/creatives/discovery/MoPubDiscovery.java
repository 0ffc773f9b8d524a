/*
 * Reads an ad server's response headers to classify an ad request as interstitial or banner and
 * builds one ExtendedCreativeInfo for it. Headers count only when they occur exactly once, and the
 * req query parameter serves as the ad id. A creative is credited to a third-party SDK in two
 * cases: a custom event class header names an adapter listed in customEventSdkMap, or the response
 * is an interstitial of the full type in admobFullType with native params. Its placement id is
 * then taken from a JSON header. Interstitial impression trackers are cached with
 * CreativeInfoManager, and banners carry a hash of their body.
 */
package com.safedk.android.analytics.brandsafety.creatives.discovery;

import android.util.Pair;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.info.CreativeInfo;
import com.safedk.android.analytics.brandsafety.creatives.info.ExtendedCreativeInfo;
import com.safedk.android.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * MoPub creative discovery
 * </p>
 */
public class MoPubDiscovery implements CreativeDiscovery {

    private static final String zoneIdKey = "zone_id";
    private static final String zoneIdCamelKey = "zoneId";
    private static final String pidKey = "pid";
    private static final String logTag = "MoPubDiscovery";

    // Basic value
    private static final int minBodyLength = 20;

    // Response headers
    private static final String adTypeHeader = "x-adtype";
    private static final String fullAdTypeHeader = "fulladtype";
    private static final String orientationHeader = "x-orientation";
    private static final String widthHeader = "x-width";
    private static final String creativeIdHeader = "x-creativeid";
    private static final String dspCreativeIdHeader = "x-dspcreativeid";
    private static final String impTrackerHeader = "x-imptracker";
    private static final String adGroupIdHeader = "x-adgroupid";
    private static final String customEventDataHeader = "x-custom-event-class-data";
    private static final String customEventClassHeader = "x-custom-event-class-name";
    private static final String nativeParamsHeader = "x-nativeparams";

    // Ad types
    private static final String interstitialType = "interstitial";
    private static final String bannerType = "banner";
    private static final String htmlType = "html";
    private static final String mraidType = "mraid";
    private static final String customType = "custom";
    private static final String admobFullType = "admob_full";

    // Parameter names
    private static final String requestParam = "req";
    private static final String placementKey = "placement";
    private static final String placementIdKey = "placementId";
    private static final String placementIdLowerKey = "placementid";
    private static final String adUnitIdKey = "adUnitID";
    private static final String adSpaceNameKey = "adSpaceName";
    private static final String nameKey = "name";

    // SDK map
    private  static final Map<String, Pair<String, String>> customEventSdkMap = new HashMap<>();
    static {
        // Each entry maps an adapter class name, as given in the custom event class header, to the
        // SDK package it is credited to and the key that holds its placement id in the header
        // JSON.
        customEventSdkMap.put("com.mopub.mobileads.AdColonyInterstitial", new Pair<>("com.jirbo.adcolony", zoneIdCamelKey));
        customEventSdkMap.put("com.mopub.mobileads.AdColonyRewardedVideo", new Pair<>("com.jirbo.adcolony", zoneIdCamelKey));
        customEventSdkMap.put("com.mopub.mobileads.AppLovinInterstitialAdapter", new Pair<>("com.applovin", zoneIdKey));
        customEventSdkMap.put("com.mopub.mobileads.AppLovinRewardedAdapter", new Pair<>("com.applovin", zoneIdKey));
        customEventSdkMap.put("com.mopub.mobileads.AerServCustomEventInterstitial", new Pair<>("com.aerserv.sdk", placementKey));
        customEventSdkMap.put("com.mopub.mobileads.FlurryCustomEventInterstitial", new Pair<>("com.flurry", adSpaceNameKey));
        customEventSdkMap.put("com.mopub.mobileads.GooglePlayServicesInterstitial", new Pair<>("com.google.ads", adUnitIdKey));
        customEventSdkMap.put("com.mopub.mobileads.GooglePlayServicesRewardedVideo", new Pair<>("com.google.ads", adUnitIdKey));
        customEventSdkMap.put("com.mopub.mobileads.MillennialInterstitial", new Pair<>("com.millennialmedia", adUnitIdKey));
        customEventSdkMap.put("com.mopub.mobileads.MillennialRewardedVideo", new Pair<>("com.millennialmedia", adUnitIdKey));
        customEventSdkMap.put("com.mopub.nativeads.InMobiInterstitialCustomEvent", new Pair<>("com.inmobi", placementIdLowerKey));
        customEventSdkMap.put("com.mopub.nativeads.InMobiRewardedCustomEvent", new Pair<>("com.inmobi", placementIdLowerKey));
        customEventSdkMap.put("com.mopub.mobileads.TapjoyInterstitial", new Pair<>("com.tapjoy", nameKey));
        customEventSdkMap.put("com.mopub.mobileads.TapjoyRewardedVideo", new Pair<>("com.tapjoy", nameKey));
        customEventSdkMap.put("com.mopub.mobileads.UnityInterstitial", new Pair<>("com.unity3d.ads", placementIdKey));
        customEventSdkMap.put("com.mopub.mobileads.UnityRewardedVideo", new Pair<>("com.unity3d.ads", placementIdKey));
        customEventSdkMap.put("com.mopub.mobileads.VungleInterstitial", new Pair<>("com.vungle", pidKey));
        customEventSdkMap.put("com.mopub.mobileads.VungleRewardedVideo", new Pair<>("com.vungle", pidKey));
    }

    @Override
    public boolean matchesRequestUrl(String url) {
        // Only plain-http URLs with this prefix match; an https request to the same host does not.
        return url.startsWith("http://ads.mopub.com/m/ad");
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
            // getSingleHeader looks keys up exactly as written in these constants, so whether
            // other letter cases match depends on the map the caller passes.
            String type = getSingleHeader(responseHeaders, adTypeHeader);
            String fullAdType = getSingleHeader(responseHeaders, fullAdTypeHeader);
            String orientation = getSingleHeader(responseHeaders, orientationHeader);
            String width = getSingleHeader(responseHeaders, widthHeader);

            // Detect if should recognize the third-party SDK from here
            String customEventClass = getSingleHeader(responseHeaders, customEventClassHeader);
            String nativeParams = getSingleHeader(responseHeaders, nativeParamsHeader);

            // Without an ad type header just cache the ad request
            if (type == null) {
                // Without an ad type the response cannot be classified, so only the request id
                // taken from the URL is returned, wrapped as a request-only info.
                return Arrays.asList(ExtendedCreativeInfo.fromRequestId(extractAdId(requestUrl)));
            }

            BrandSafetyUtils.AdType adType = null;
            // Any orientation header marks an interstitial whatever the ad type says; type html
            // with an orientation header is classified as interstitial.
            if (interstitialType.equals(type) || orientation != null) {
                adType = BrandSafetyUtils.AdType.INTERSTITIAL;
            } else if ((bannerType.equals(type) || width != null)
                    && responseBody.length() > minBodyLength && customEventClass == null && nativeParams == null) {
                // A banner needs a banner type or a width header, a body longer than minBodyLength
                // characters, and neither a custom event class nor native params. For example,
                // type html, width 320 and a 500-character body with neither header give a banner.
                // Anything else leaves adType null and the method returns null.
                adType = BrandSafetyUtils.AdType.BANNER;
            }

            if (adType != null) {
                String creativeId = getSingleHeader(responseHeaders, creativeIdHeader);
                String impTracker = getSingleHeader(responseHeaders, impTrackerHeader);
                String dspCreativeId = getSingleHeader(responseHeaders, dspCreativeIdHeader);
                // This request id comes from the req parameter of the impression tracker URL, not
                // from the request URL used when no ad type header is present.
                String requestId = impTracker != null ? findQueryParam(requestParam, impTracker) : null;
                String adGroupId = getSingleHeader(responseHeaders, adGroupIdHeader);

                Logger.d(logTag, "adType = " + adType.name());
                Logger.d(logTag, "type = " + type);
                Logger.d(logTag, "requestId = " + requestId);
                Logger.d(logTag, "creativeId = " + creativeId);
                Logger.d(logTag, "dspCreativeId = " + dspCreativeId);
                Logger.d(logTag, "adGroupId = " + adGroupId);

                // Default sdk
                String sdk = "com.mopub";
                JSONObject placement = null;

                // Computed before nativeParams is reassigned below, so it sees the native params
                // header.
                boolean isInterstitialAdmobFull = isInterstitialAdmobFull(adType, fullAdType, nativeParams);

                // Try to recognize third-party from here
                Pair<String, String> sdkParamPair = null;
                if (customEventClass != null) {
                    // An adapter class missing from the map leaves the pair null, so the SDK stays
                    // the default and no placement is extracted.
                    sdkParamPair = customEventSdkMap.get(customEventClass);
                } else if (isInterstitialAdmobFull) {
                    sdkParamPair = new Pair<>("com.google.ads", adUnitIdKey);
                }
                if (sdkParamPair != null) {
                    sdk = sdkParamPair.first;
                    Logger.d(logTag, "sdk = " + sdk);
                }
                // Try to extract placement id if possible
                if (sdkParamPair != null) {
                    // With a custom event class the placement JSON comes from the custom event
                    // data header; in the full-type case the native params header already read is
                    // used.
                    if (customEventClass != null) { // conventional mediation
                        nativeParams = getSingleHeader(responseHeaders, customEventDataHeader);
                    } else if (!isInterstitialAdmobFull) {
                        nativeParams = null;
                    }
                    if (nativeParams != null) {
                        String paramName = sdkParamPair.second;
                        try {
                            // Only the one key named by the pair is kept: data
                            // {"zone_id":"z1","other":"x"} with key zone_id gives the placement
                            // {"zone_id":"z1"}. A missing key or bad JSON is logged and leaves
                            // placement null.
                            JSONObject inner = new JSONObject(nativeParams);
                            // Remove extra parameters
                            String placementId = inner.getString(paramName);
                            placement = new JSONObject();
                            placement.put(paramName, placementId);
                            Logger.d(logTag, customEventClass + ", " + paramName + " = " + placementId);
                        } catch (JSONException e) {
                            Logger.e(logTag, e.getMessage());
                        }
                    }
                }

                // Cache original impression tracker
                if (adType == BrandSafetyUtils.AdType.INTERSTITIAL && impTracker != null) {
                    // Only interstitial trackers are cached; a banner's tracker is read but not
                    // cached.
                    CreativeInfoManager.addTrackingUrl(impTracker);
                }

                CreativeInfo info = new ExtendedCreativeInfo(adType, sdk, requestId, creativeId, dspCreativeId, adGroupId, placement);

                if (adType == BrandSafetyUtils.AdType.BANNER) {
                    // Banners are also identified by the String hashCode of their whole response
                    // body, stored as the content hash.
                    int hashCode = responseBody.hashCode();

                    Logger.d(logTag, "value = " + responseBody);
                    Logger.d(logTag, "hashCode = " + hashCode);

                    info.setContentHash(hashCode);
                }

                result = Arrays.asList(info);
            }
        } catch (Throwable e) {
            // Any Throwable is logged and the method returns null, since result is assigned only
            // as the last step.
            Logger.e(logTag, e.getMessage());
        }

        return result;
    }

    @Override
    public String extractAdId(String requestUrl) {
        return findQueryParam(requestParam, requestUrl);
    }

    /**
     * Splits the URL on ? and & and returns the first piece starting with name=, with that text
     * removed. For name req, /m/ad?id=1&req=xyz gives xyz. A piece such as xreq=1 does not match,
     * and null means no piece matched.
     */
    private String findQueryParam(String paramName, String url) {
        String[] params = url.split("[?&]");
        final String matchPart = paramName + "=";
        for (String param : params) {
            if (param.startsWith(matchPart)) {
                return param.replace(matchPart, "");
            }
        }
        return null;
    }

    /**
     * Returns null both when the header is absent and when it occurs more than once, so a repeated
     * header counts as missing.
     */
    private String getSingleHeader(Map<String, List<String>> headers, String key) {
        String result = null;
        List<String> list = headers.get(key);
        if (list != null && list.size() == 1) {
            result = list.get(0);
        }
        return result;
    }

    /**
     * True only for an interstitial whose full ad type equals admobFullType and that carries
     * native params.
     */
    private boolean isInterstitialAdmobFull(BrandSafetyUtils.AdType adType, String fullAdType, String nativeParams) {
        return adType == BrandSafetyUtils.AdType.INTERSTITIAL
                && admobFullType.equals(fullAdType)
                && nativeParams != null;
    }
}
