/*
 * Stand-in for Google's EU consent library (consent-library, not served here). No consent server is
 * here, so the user's location is unknown: the app's listener for the consent status.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
