/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here). No ad server is here,
 * so no ad ever fills: the reward a watched video would give.
 */
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount, unlike the SDK's RewardItem.
 */
public interface RewardItem {
}
