package com.briverio.merec.asexm;

import android.app.Activity;
import android.content.Context;

/**
 * App-wide look settings.
 */
public class AppSettings {

    /**
     * Applies the app's AppCompat theme to the activity; it must run before setContentView.
     */
    public static void setTheme(Context context, Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
