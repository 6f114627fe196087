package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ad service's reward of a rewarded ad; no code here shows one.
 */
public interface RewardItem {
}
