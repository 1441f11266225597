/*
 * Stand-in for Unity Ads (unity-ads, not served here). No ad server is here, so no video is ever ready: initialize keeps the listener and makes isInitialized() true,
 * isReady() stays false and showing a video does nothing.
 */
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    private static IUnityAdsListener listener;
    private static boolean initialized;

    public enum FinishState {
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        INTERNAL_ERROR
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static boolean isReady() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity) {
    }

    public static void show(Activity activity, String placementId) {
    }
}
