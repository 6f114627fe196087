package com.briverio.merec.asexm.helper;

import android.app.Activity;
import android.view.View;

import com.android.vending.billing.PremiumStore;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the banner ad to users who are not pro, forwards the host's lifecycle to it, and reports
 * the store's answer on the premium purchase to its listeners.
 */
public class MonetizationManager {

    public interface MonetizationListener {
        void onUserPremiumStatusUpdate(boolean isPro, int responseCode);

        void onUserGotReward(RewardItem rewardItem);
    }

    private final AdView adView;

    private final List<MonetizationListener> listeners = new ArrayList<>();

    public MonetizationManager(Activity activity, AdView adView, boolean isPro) {
        this.adView = adView;
        if (isPro) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }

        // The answer comes later on the main thread, so listeners added after construction get it.
        PremiumStore.queryPremium(activity, new PremiumStore.Listener() {
            @Override
            public void onPremiumStatus(boolean purchased, int responseCode) {
                for (MonetizationListener listener : listeners) {
                    listener.onUserPremiumStatusUpdate(purchased, responseCode);
                }
            }
        });
    }

    public void addMonetizationListener(MonetizationListener listener) {
        listeners.add(listener);
    }

    public void onResume() {
        adView.resume();
    }

    public void onPause() {
        adView.pause();
    }

    public void onDestroy() {
        adView.destroy();
    }
}
