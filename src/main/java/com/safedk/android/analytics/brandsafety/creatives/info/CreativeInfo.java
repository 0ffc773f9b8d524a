/*
 * One creative found in an ad response.
 */
package com.safedk.android.analytics.brandsafety.creatives.info;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;

/**
 * Every field but contentHash is fixed at construction. The tests compare whole toString texts, so
 * renaming or reordering fields changes their expected strings.
 */
public class CreativeInfo {

    private final BrandSafetyUtils.AdType adType;
    private final String sdk;
    private final String adId;
    private final String creativeId;
    private final String clickUrl;
    private final String videoUrl;
    /**
     * Boxed, so an unset hash prints as "contentHash=null" rather than 0. The banner test expects
     * it to hold the response body's hashCode.
     */
    private Integer contentHash;

    public CreativeInfo(BrandSafetyUtils.AdType adType, String sdk, String adId, String creativeId, String clickUrl, String videoUrl) {
        this.adType = adType;
        this.sdk = sdk;
        this.adId = adId;
        this.creativeId = creativeId;
        this.clickUrl = clickUrl;
        this.videoUrl = videoUrl;
    }

    public void setContentHash(int contentHash) {
        this.contentHash = contentHash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adType=" + adType + ", sdk=" + sdk + ", adId=" + adId
                + ", creativeId=" + creativeId + ", clickUrl=" + clickUrl + ", videoUrl=" + videoUrl
                + ", contentHash=" + contentHash;
    }
}
