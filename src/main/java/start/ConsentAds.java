/*
 * Asks the Google consent SDK whether an ad-personalisation choice is needed. A custom dialog is
 * shown only when the location is in the EEA or unknown and the status is UNKNOWN. The user's
 * choice is stored as "npa" in shared preferences, where AdHelper reads it for ad requests.
 * consentUpdated is called on the context, which must implement ConsentListener, after a failed
 * update, after an update that needs no dialog, or after a dialog button press. destroyConsent
 * dismisses a dialog that is still showing.
 */
package start;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.lorveto.R;
import com.lorveto.UIApplication;

public class ConsentAds {
    /**
     * Mirrors the choice made in the dialog in this session only. It starts false and is not
     * loaded from preferences.
     */
    public boolean mShowNonPersonalizedAdRequests = false;
    ConsentInformation consentInformation;
    Context context;
    private Dialog mEuDialog;
    SharedPreferences prefs;

    public ConsentAds(Context c){
        context = c;
        prefs = context.getSharedPreferences(UIApplication.SHARED_PREFS_NAME,Context.MODE_PRIVATE);
    }

    public void checkConsentStatus(){
        log("Check Consent Status");
        consentInformation = ConsentInformation.getInstance(context);
        ConsentInformation.getInstance(context).addTestDevice("7EFE9A8A38F64B66B41E6EC32296B832");
        // The publisher id is the part of the start ad unit id before the first "/".
        String[] publisherIds = {context.getString(R.string.appStart_adMob).split("/")[0]};

        consentInformation.requestConsentInfoUpdate(publisherIds, new
                ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // User's consent status successfully updated.
                        log("User's consent status successfully updated: "+consentStatus);
                        // The dialog appears only for EEA or unknown locations with an UNKNOWN
                        // status. Every other successful result, and a failed update too, goes
                        // straight to consentUpdated, so startup does not stall.
                        if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()){
                            log("User is from EU");
                            if(consentStatus == ConsentStatus.UNKNOWN) {
                                showMyConsentDialog(false);
                            } else {
                                ((ConsentAds.ConsentListener) context).consentUpdated();
                            }
                        } else {
                            log("User is NOT from EU");
                            ((ConsentAds.ConsentListener) context).consentUpdated();
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // User's consent status failed to update.
                        log("User's consent status failed to update: "+errorDescription);
                        ((ConsentAds.ConsentListener) context).consentUpdated();
                    }
                });
    }

    public void showMyConsentDialog(boolean cancelable){
        mEuDialog = new Dialog(context, R.style.Theme_AppCompat_Dialog);
        mEuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEuDialog.setContentView(R.layout.eu_consent);
        // checkConsentStatus passes false, so the user must press a button to leave the dialog and
        // trigger consentUpdated.
        mEuDialog.setCancelable(cancelable);
        mEuDialog.show();
        mEuDialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);
        Button b1 = mEuDialog.findViewById(R.id.consentYes);
        Button b2 = mEuDialog.findViewById(R.id.consentNo);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEuDialog.dismiss();
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                mShowNonPersonalizedAdRequests = false;
                // "0" requests personalised ads. The "No" button writes "1", which matches
                // AdHelper's default when nothing is stored.
                prefs.edit().putString("npa","0").apply();
                ((ConsentAds.ConsentListener) context).consentUpdated();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEuDialog.dismiss();
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                mShowNonPersonalizedAdRequests = true;
                prefs.edit().putString("npa","1").apply();
                ((ConsentAds.ConsentListener) context).consentUpdated();
            }
        });

        // The privacy_link string is looked up by name so the dialog works whether or not that
        // resource exists. An id of 0 means it is absent, and the link keeps its layout visibility
        // with no click handler.
        int id = context.getResources().getIdentifier("privacy_link", "string", context.getPackageName());
        TextView privacyPolicy = mEuDialog.findViewById(R.id.privacyPolicy);
        if (id!=0){
            privacyPolicy.setVisibility(View.VISIBLE);
            privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mylink = context.getString(context.getResources().getIdentifier("privacy_link", "string", context.getPackageName()));
                    // An empty link is ignored. Any exception from starting the viewer, for
                    // example when no app handles the URI, is swallowed.
                    if(mylink.length()>0 ){
                        try{
                            Intent intent2 = new Intent( Intent.ACTION_VIEW, Uri.parse( mylink ) );
                            context.startActivity(intent2);
                        }catch (Exception e){}
                    }
                }
            });
        }
    }

    public void destroyConsent(){
        if(mEuDialog != null && mEuDialog.isShowing()){
            mEuDialog.dismiss();
        }
    }

    /**
     * Does nothing, so every log message in this class is discarded.
     */
    public void log(String msg){
    }

    /**
     * Implemented by the context passed to the constructor. Every consent path that finishes casts
     * to it.
     */
    public interface ConsentListener{
        void consentUpdated();
    }

}
