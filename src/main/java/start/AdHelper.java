/*
 * Coordinates AdMob and Unity Ads placements for the app's activities through one shared instance,
 * which getInstance rebinds to the calling activity and refreshes with the stored "npa" consent
 * flag. onReload builds the per-action interstitials from three parallel string-array resources.
 * Each becomes a MyInterstitial that starts loading itself and counts calls, so only every Nth
 * request for its action shows an ad. Unity Ads serves the exit ad, and rewarded video comes from
 * Unity or AdMob in a resource-chosen order. The static flags isInterstitialFired and
 * isInterstitialDisplayed are set when an ad is shown or opened and cleared by the close and
 * finish callbacks, which holds back action and exit ads while one is in progress.
 */
package start;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.lorveto.R;
import com.lorveto.UIApplication;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.misc.Utilities;

import java.util.ArrayList;

public class AdHelper {

    /**
     * Selectors passed to onReload: 1 sets up Unity Ads only, 2 builds the action interstitials
     * only, 3 does both.
     */
    public static int EXIT_AD_ONLY = 1;
    public static int ACTION_AD_ONLY = 2;
    public static int LOAD_ALL = 3;

    /**
     * The single shared instance, created lazily by getInstance and kept across activities.
     */
    private static AdHelper mInstance;
    /**
     * onReload fills this once. While it is empty, showInterstitalForActionName finds no match and
     * returns false.
     */
    ArrayList<MyInterstitial> actionsAd = new ArrayList<>();
    Activity mContext;
    /**
     * Passed as AdMob network extras on every request built here. getInstance rewrites its "npa"
     * entry from preferences on each call, defaulting to "1" when nothing is stored.
     */
    Bundle consent;
    SharedPreferences prefs;

    String testRequestId = "7E1F2AB8FD03EE347783093460DCE747";
    boolean debug = false;
    /**
     * Set when an action interstitial is actually shown and cleared when an AdMob interstitial
     * closes or a Unity ad finishes. While it is true, no further action ad is attempted.
     */
    public static boolean isInterstitialFired;
    /**
     * True from an interstitial's open callback or a Unity ad's start until the matching close or
     * finish callback.
     */
    public static boolean isInterstitialDisplayed;
    MyInterstitial startAd;

    UnityAdsListener unityAdsListener;
    AdMobRewardedListener adMobRewardedListener;
    ArrayList<UnifiedNativeAd> unifiedNativeAds;
    RewardedVideoAd mRewardedVideoAd;

    public AdHelper(Activity context){
        mContext = context;
        consent = new Bundle();
        prefs = context.getSharedPreferences(UIApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance is created only on the first call, but every call rebinds it to the given
     * activity and re-reads "npa". Requests built afterwards, including reloads inside existing
     * MyInterstitial objects that share this Bundle, therefore carry a consent choice saved since
     * the last call.
     */
    public static synchronized AdHelper getInstance(Activity context){
        if(mInstance == null){
            mInstance = new AdHelper(context);
        }
        mInstance.mContext = context;
        mInstance.consent.putString("npa", mInstance.prefs.getString("npa","1"));
        return mInstance;
    }

    /**
     * Clears the context only if the instance is still bound to this activity. A later activity
     * that already called getInstance therefore stays bound when an earlier one is destroyed.
     */
    public static synchronized void release(Activity context){
        if(mInstance != null && mInstance.mContext == context){
            mInstance.mContext = null;
        }
    }

    /**
     * Creates the start interstitial only when showAppStart is "YES" in any letter case, and its
     * constructor starts loading at once. The fire count of 1 plays no part, because
     * showStartInterstitial shows the ad directly.
     */
    public void loadStartInterstitial(){
        if(mContext.getString(R.string.showAppStart).equalsIgnoreCase("YES")){
            startAd = new MyInterstitial("start",
                    mContext.getString(R.string.appStart_adMob), 1);
        }
    }

    /**
     * Returns false when the ad has not finished loading, for example when the splash delay ends
     * first. Nothing retries the show later.
     */
    public boolean showStartInterstitial(){
        boolean isShown = false;
        if(startAd != null && startAd.adMobAd != null && startAd.adMobAd.isLoaded()){
            startAd.adMobAd.show();
            isShown = true;
        }
        return isShown;
    }

    public void onReload(int ads){
        // If Unity is not already initialised
        if(ads == EXIT_AD_ONLY || ads == LOAD_ALL){
            // The guard stops repeated calls from reinitialising Unity Ads or replacing its
            // listener.
            if(!UnityAds.isInitialized()){
                unityAdsListener = new UnityAdsListener();
                UnityAds.initialize(mContext,mContext.getString(R.string.unityAd),unityAdsListener,debug);
                UnityAds.setListener(unityAdsListener);
                UnityAds.setDebugMode(debug);
            }
        }

        // If Ads are not already initialised
        if(ads == ACTION_AD_ONLY || ads == LOAD_ALL) {
            // Builds the list only when it is empty, so calling onReload again does not create
            // duplicate interstitials.
            if (actionsAd.size() == 0) {
                String[] action = mContext.getResources().getStringArray(R.array.actionNames);
                String[] adMob = mContext.getResources().getStringArray(R.array.actionAdMob);
                String[] fire = mContext.getResources().getStringArray(R.array.actionFire);
                // The three arrays are read by index and must have equal lengths, otherwise
                // nothing is added. For example, names {"save","share"} with fire counts {"3","1"}
                // make "save" show on every third request and "share" on every request. A
                // non-numeric fire entry makes Integer.valueOf throw NumberFormatException.
                if (action.length == adMob.length && action.length == fire.length) {
                    for (int i = 0; i < action.length; i++) {
                        actionsAd.add(new MyInterstitial(action[i], adMob[i],
                                Integer.valueOf(fire[i])));
                    }
                }
            }
        }
    }

    /**
     * When the exit ad is enabled, nothing is on screen and Unity is ready, the Unity ad is shown
     * and the finish is deferred to onUnityAdsFinish. In every other case the activity finishes
     * right away.
     */
    public void showAppExitInterstitial(){
        // If Ads can be loading for activity close
        if(mContext.getString(R.string.showAppExit).equalsIgnoreCase("YES") && !isInterstitialDisplayed){
            if(UnityAds.isReady()) {
                UnityAds.show(mContext);
            } else {
                if(mContext != null && !mContext.isFinishing()){
                    mContext.finish();
                }
            }
        } else {
            if(mContext != null && !mContext.isFinishing()){
                mContext.finish();
            }
        }
    }

    /**
     * Only the first case-insensitive name match is used. The flag takes the result of
     * showInterstitial, so a request that shows nothing leaves it false. While an earlier action
     * ad is still marked fired, the match is skipped and that interstitial's counter is not
     * advanced.
     */
    public boolean showInterstitalForActionName(String actionName){
        boolean isShown = false;
        // If Interstitial can be shown
        for(int i=0;i<actionsAd.size();i++){
            if(actionsAd.get(i).name.equalsIgnoreCase(actionName) && !isInterstitialFired){
                isInterstitialFired = actionsAd.get(i).showInterstitial();
                isShown = isInterstitialFired;
                break;
            }
        }
        return isShown;
    }

    public void addAdMobBanner(final ViewGroup viewGroup){
        if(viewGroup != null) {
            if (mContext.getString(R.string.showBanner).equalsIgnoreCase("YES")) {
                // Remove all views
                Utilities.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewGroup.removeAllViews();
                    }
                });
                // Create AdMob View
                final AdView adViewAdMob = new AdView(mContext);
                adViewAdMob.setAdUnitId(mContext.getString(R.string.banner_adMob));
                adViewAdMob.setAdSize(AdSize.SMART_BANNER);
                // The group stays empty until a banner loads. A failed load leaves it empty, and
                // nothing here retries.
                adViewAdMob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Remove all views
                        viewGroup.removeAllViews();
                        viewGroup.addView(adViewAdMob);
                        if (debug) Log.e("TEST", "AdMob Banner Loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (debug) Log.e("TEST", "AdMob Interstitial Failed");
                    }
                });
                // The debug flag switches test-device delivery on or off, and the consent extras
                // attach the current "npa" value.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(debug ? testRequestId : "").addNetworkExtrasBundle
                                (AdMobAdapter.class, consent)
                        .build();
                adViewAdMob.loadAd(adRequest);
            }
        }
    }

    /**
     * Requests nativeNo ads in one loadAds call and appends each one as it arrives. nativeLoaded
     * fires only when the count reaches exactly nativeNo, so it is not called if fewer arrive.
     * nativeFailed is called for each failure, even after some ads have loaded.
     */
    public void initializeAdMobNative(final AdsListener listener, final int nativeNo){
        // Each call starts a new list that replaces the earlier one. getAdMobNativeAds returns
        // this live list, so a caller may see it grow after reading it.
        unifiedNativeAds = new ArrayList<>();
        AdLoader adLoader = new AdLoader.Builder(mContext, mContext.getResources()
                .getString
                (R.string.nativeAds_adMob))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    // OnUnifiedNativeAdLoadedListener implementation.
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        unifiedNativeAds.add(unifiedNativeAd);
                        if(unifiedNativeAds.size() == nativeNo){
                            listener.nativeLoaded();
                        }
                        if (debug) Log.e("TEST", "AdMob Native Loaded");
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Notify the listener and log the failure.
                        listener.nativeFailed();
                        if (debug) Log.e("TEST", "AdMob Native Failed: "+String.valueOf(errorCode));
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build()).build();

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(debug ? testRequestId : "").addNetworkExtrasBundle
                        (AdMobAdapter.class, consent)
                .build();
        adLoader.loadAds(adRequest, nativeNo);
    }

    public ArrayList<UnifiedNativeAd> getAdMobNativeAds(){
        return unifiedNativeAds;
    }

    /**
     * Loads a rewarded video each time it is called. The rewarded listener calls it again on
     * close, so a fresh video is requested after every showing.
     */
    public void initAdMobRewardedVideo(){
        adMobRewardedListener = new AdMobRewardedListener();
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener(adMobRewardedListener);
        mRewardedVideoAd.loadAd(mContext.getString(R.string.rewarded_adMob),
                new AdRequest.Builder().addTestDevice(debug ? testRequestId : "").addNetworkExtrasBundle
                        (AdMobAdapter.class, consent).build());
    }

    /**
     * Stays false until initAdMobRewardedVideo has created the AdMob instance, even if the Unity
     * rewarded placement is ready.
     */
    public boolean isVideoReady(){
        boolean isReady = false;
        if(mRewardedVideoAd != null){
            if(mRewardedVideoAd.isLoaded() || UnityAds.isReady("rewardedVideo")){
                isReady = true;
            }
        }
        return isReady;
    }

    /**
     * A reward_video_priority of "0" tries Unity first and then AdMob. Any other value tries AdMob
     * first and then Unity. A toast reports that no video is available when neither source is
     * ready.
     */
    public void showRewardedVideo(){
        if(mContext.getString(R.string.reward_video_priority).equals("0")){
            if (UnityAds.isReady("rewardedVideo")) {
                UnityAds.show(mContext, "rewardedVideo");
            } else if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                Toast.makeText(mContext,mContext.getString(R.string.video_unavailable),Toast.LENGTH_SHORT).show();
            }
        } else {
            if(mRewardedVideoAd.isLoaded()){
                mRewardedVideoAd.show();
            } else if (UnityAds.isReady("rewardedVideo")) {
                UnityAds.show(mContext, "rewardedVideo");
            } else {
                Toast.makeText(mContext,mContext.getString(R.string.video_unavailable),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wraps one AdMob interstitial for a named action and keeps a call counter against its fire
     * interval. Its callbacks reload the ad and clear the shared flags in AdHelper.
     */
    public class MyInterstitial{
        String name;
        InterstitialAd adMobAd;
        int actionFire;
        int currentActionFire = 0;
        /**
         * Counts consecutive failed loads. Only onAdClosed resets it.
         */
        int adMobAdTryCounter = 0;

        private MyInterstitial(String actionName, String registeredAdMobId, int fire){
            name = actionName;
            actionFire = fire;

            // AdMob Interstitial Initialize
            adMobAd = new InterstitialAd(mContext.getApplicationContext());
            adMobAd.setAdUnitId(registeredAdMobId);
            adMobAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // After a close, the next ad is loaded and both shared flags are cleared, so
                    // the next action request can show again.
                    adMobAdTryCounter = 0;
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice(debug ? testRequestId : "").addNetworkExtrasBundle
                            (AdMobAdapter
                            .class,
                            consent).build();
                    if(adMobAd != null){
                        adMobAd.loadAd(adRequest);
                    }
                    isInterstitialDisplayed = false;
                    isInterstitialFired = false;
                    if(debug) Log.e("TEST","AdMob Interstitial Closed");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Retries while the count is below 4. Failures 1, 2 and 3 trigger a reload and
                    // failure 4 stops, giving four load attempts in total.
                    adMobAdTryCounter +=1;
                    if(adMobAdTryCounter<4 && adMobAd != null){
                        AdRequest adRequest = new AdRequest.Builder().addTestDevice(debug ? testRequestId : "").addNetworkExtrasBundle
                                (AdMobAdapter
                                        .class,
                                consent).build();
                        adMobAd.loadAd(adRequest);
                    }
                    if(debug) Log.e("TEST","AdMob Interstitial Failed to Load");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    if(debug) Log.e("TEST","AdMob Interstitial Left Application");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if(debug) Log.e("TEST","AdMob Interstitial Loaded");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Marks an ad as on screen, which blocks exit and action interstitials until
                    // onAdClosed.
                    isInterstitialDisplayed = true;
                    if(debug) Log.e("TEST","AdMob Interstitial Opened");
                }
            });
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(debug ? testRequestId : "").addNetworkExtrasBundle
                    (AdMobAdapter
                    .class, consent).build();
            adMobAd.loadAd(adRequest);
        }

        /**
         * Every call counts when actionFire is nonzero, and the ad shows only on multiples of it.
         * With actionFire 3, calls 1 and 2 show nothing and call 3 shows the ad if it is loaded.
         * If it is not loaded at call 3, the next chance is call 6. An actionFire of 0 disables
         * the ad and also avoids a modulo by zero.
         */
        private boolean showInterstitial(){
            if(actionFire != 0){
                currentActionFire +=1;
                if(currentActionFire % actionFire == 0){
                    if(!isInterstitialDisplayed && adMobAd != null && adMobAd.isLoaded()){
                        adMobAd.show();
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Tracks Unity ad display in the shared flags and completes the exit or reward flows that
     * AdHelper started.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String s) {
            if(debug) Log.e("TEST","UnityAds Video Ready");
        }

        @Override
        public void onUnityAdsStart(String s) {
            isInterstitialDisplayed = true;
            if(debug) Log.e("TEST","UnityAds Video Start");
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            isInterstitialDisplayed = false;
            isInterstitialFired = false;
            // The "rewardedVideo" placement grants the reward only on COMPLETED, through the bound
            // activity cast to RewardListener. That activity must therefore implement it. Any
            // other placement is the exit ad, and finishing the activity here completes the exit
            // that showAppExitInterstitial deferred.
            if(s.equals("rewardedVideo")){
                if(finishState == UnityAds.FinishState.COMPLETED){
                    ((RewardListener) mContext).onRewardCompleted();
                } else {
                    Toast.makeText(mContext,mContext.getString(R.string.video_error),Toast.LENGTH_SHORT).show();
                }
            } else {
                if (mContext != null && !mContext.isFinishing()) {
                    if (debug) Log.e("TEST", "UnityAds Video App Finish");
                    mContext.finish();
                }
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            if(debug) Log.e("TEST","UnityAds Video Error");
        }
    }

    private class AdMobRewardedListener implements RewardedVideoAdListener{

        /**
         * Grants the reward through the currently bound activity, which must implement
         * RewardListener.
         */
        @Override
        public void onRewarded(RewardItem rewardItem) {
            ((RewardListener) mContext).onRewardCompleted();
            if(debug) Log.e("TEST","AdMob Reward Video Rewarded");
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            if(debug) Log.e("TEST","AdMob Reward Video Left Application");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if(debug) Log.e("TEST","AdMob Reward Video Closed");
            // Reloads right after close so the next rewarded request has a video ready.
            initAdMobRewardedVideo();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            if(debug) Log.e("TEST","AdMob Reward Video Failed");
        }

        @Override
        public void onRewardedVideoCompleted() {
            if(debug) Log.e("TEST","AdMob Reward Video Completed");
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            if(debug) Log.e("TEST","AdMob Reward Video Loaded");
        }

        @Override
        public void onRewardedVideoAdOpened() {
            if(debug) Log.e("TEST","AdMob Reward Video Opened");
        }

        @Override
        public void onRewardedVideoStarted() {
            if(debug) Log.e("TEST","AdMob Reward Video Started");
        }
    }

    /**
     * Implemented by callers of initializeAdMobNative to learn when the requested number of native
     * ads has arrived or a load has failed.
     */
    public interface AdsListener{
        void nativeLoaded();
        void nativeFailed();
    }

    /**
     * Implemented by activities that show rewarded video. Both rewarded listeners cast the bound
     * context to this type.
     */
    public interface RewardListener{
        void onRewardCompleted();
    }

}
