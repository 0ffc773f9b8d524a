/*
 * Names the two ad kinds that a creative can be classified as.
 */
package com.safedk.android.analytics.brandsafety;

public class BrandSafetyUtils {

    public enum AdType {
        INTERSTITIAL,
        BANNER
    }
}
