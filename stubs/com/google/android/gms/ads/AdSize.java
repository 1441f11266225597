/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here). No ad server is here,
 * so no ad ever fills: the banner size the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the SDK's AdSize, which has getWidth and getHeight.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
