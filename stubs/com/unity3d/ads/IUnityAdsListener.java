/*
 * Stand-in for Unity Ads (unity-ads, not served here). No ad server is here, so no video is ever ready: the app's listener for Unity's video events.
 */
package com.unity3d.ads;

public interface IUnityAdsListener {

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
