/*
 * Implemented by each ad network's discovery: recognises the network's URLs, turns its ad
 * responses into CreativeInfo objects and reads the ad id.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import com.safedk.android.analytics.brandsafety.creatives.info.CreativeInfo;

import java.util.List;
import java.util.Map;

public interface CreativeDiscovery {

    boolean matchesRequestUrl(String url);

    boolean matchesShowUrl(String url);

    boolean matchesClickUrl(String url);

    /**
     * Returns the creatives found in a response, or null when there are none.
     */
    List<CreativeInfo> parseCreatives(String requestUrl, String responseBody, Map<String, List<String>> responseHeaders);

    String extractAdId(String value);
}
