/*
 * Stand-in for Google Mobile Ads' AdMob mediation adapter (not served here): the class that the
 * app's requests name for their network extras (the consent's "npa").
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
