/*
 * Stand-in for Google's EU consent library (consent-library, not served here). No consent server is
 * here, so the user's location is unknown: the answers a user can give.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
