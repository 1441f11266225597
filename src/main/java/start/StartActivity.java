/*
 * A splash activity that runs the consent check on create. Once consentUpdated fires, it starts
 * loading the start interstitial and waits splashDuration milliseconds. It then opens
 * MainActivity, tries to show the start ad and finishes. Pressing back during the wait cancels the
 * hand-off.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.lorveto.MainActivity;
import com.lorveto.R;

public class StartActivity extends Activity implements ConsentAds.ConsentListener{

    ConsentAds consentAds;
    boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_start);

        consentAds = new ConsentAds(StartActivity.this);
        consentAds.checkConsentStatus();
    }

    private void loadStartInterstitial(){
        // Reset so that a back press from an earlier consent round does not cancel this wait.
        backPressed = false;
        AdHelper.getInstance(StartActivity.this).loadStartInterstitial();

        int duration = getResources().getInteger(R.integer.splashDuration);

        // If the start ad has not loaded when the delay ends, showStartInterstitial returns false
        // and MainActivity opens without it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!backPressed){
                    findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    AdHelper.getInstance(StartActivity.this).showStartInterstitial();
                    finish();
                }
            }
        }, duration);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the consent dialog so it is not left on a destroyed activity. AdHelper.release
        // unbinds the shared helper only if it still points here.
        consentAds.destroyConsent();
        AdHelper.release(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity, and the flag stops the pending runnable from
        // launching MainActivity afterwards.
        super.onBackPressed();
        backPressed = true;
    }

    @Override
    public void consentUpdated() {
        loadStartInterstitial();
    }
}
