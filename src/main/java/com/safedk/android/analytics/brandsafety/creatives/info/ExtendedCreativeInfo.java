/*
 * A creative with the ad server's own ids and the third-party placement it was mediated to.
 */
package com.safedk.android.analytics.brandsafety.creatives.info;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;

import org.json.JSONObject;

public class ExtendedCreativeInfo extends CreativeInfo {

    private final String dspCreativeId;
    private final String adGroupId;
    private final JSONObject placement;

    public ExtendedCreativeInfo(BrandSafetyUtils.AdType adType, String sdk, String requestId, String creativeId,
                                String dspCreativeId, String adGroupId, JSONObject placement) {
        super(adType, sdk, requestId, creativeId, null, null);
        this.dspCreativeId = dspCreativeId;
        this.adGroupId = adGroupId;
        this.placement = placement;
    }

    /**
     * An ad request that could not be classified: only its request id is known.
     */
    public static ExtendedCreativeInfo fromRequestId(String requestId) {
        return new ExtendedCreativeInfo(null, null, requestId, null, null, null, null);
    }

    @Override
    public String toString() {
        return super.toString() + ", dspCreativeId=" + dspCreativeId + ", adGroupId=" + adGroupId + ", placement=" + placement;
    }
}
