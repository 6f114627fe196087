/*
 * Keeps the pro flag in a private preferences file reached through one lazily created,
 * process-wide instance; until setPro stores a value, isPro answers false.
 */
package com.briverio.merec.asexm.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide values kept in SharedPreferences, so they outlive the process; one instance per
 * process.
 */
public class SharedValues {

    private static final String PREFERENCES_NAME = "SHARED_VALUES", IS_PRO = "IS_PRO";

    private static SharedValues sharedValues;

    private final SharedPreferences sharedPreferences;

    private SharedValues(Context context) {
        // Holding the application context keeps the singleton from pinning an activity.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads can't each build an instance; only the first caller's context is
     * ever used.
     */
    public static synchronized SharedValues getSharedValues(Context context) {
        if (sharedValues == null) {
            sharedValues = new SharedValues(context);
        }
        return sharedValues;
    }

    public boolean isPro() {
        return sharedPreferences.getBoolean(IS_PRO, false);
    }

    public void setPro(boolean pro) {
        // apply writes to disk in the background, but isPro sees the new value at once.
        sharedPreferences.edit().putBoolean(IS_PRO, pro).apply();
    }
}
