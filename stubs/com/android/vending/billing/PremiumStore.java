package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's purchase check: there is no store here, so the premium purchase is
 * never found and every answer is unpaid.
 */
public class PremiumStore {

    public static final int RESULT_OK = 0;

    public interface Listener {
        void onPremiumStatus(boolean purchased, int responseCode);
    }

    /**
     * Answers later on the main thread, as a store's reply would come.
     */
    public static void queryPremium(Context context, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPremiumStatus(false, RESULT_OK);
            }
        });
    }
}
