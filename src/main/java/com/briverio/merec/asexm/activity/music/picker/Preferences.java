/*
 * Stores the music picker's settings, the last search time and the last selected URI in one
 * private SharedPreferences file, and shows a dialog for editing the five boolean settings. The
 * dialog pre-checks its boxes through the is* getters. Only the OK button writes the boxes back
 * through the setters and then notifies the optional SettingsUpdateListener; Cancel leaves storage
 * as it was. Every accessor goes through one lazily created instance, so callers need no setup
 * call first.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.briverio.merec.asexm.R;

class Preferences {
    /**
     * Keys in the preferences file. Changing a key string leaves values saved under the old key
     * unreachable, so the getters fall back to their defaults. PICKER_SHOW_FILE_NAME is stored
     * under the key "PICKER_SHOW_EXTENSION".
     */
    private static final String
        LAST_SEARCH_TIME = "LAST_SEARCH_TIME",
        LAST_SELECTED_URI = "LAST_SELECTED_URI",
        PICKER_SHOW_FILE_NAME = "PICKER_SHOW_EXTENSION",
        PICKER_SHOW_PATH = "PICKER_SHOW_PATH",
        PICKER_INCLUDE_ANDROID_DATA = "PICKER_INCLUDE_ANDROID_DATA",
        PICKER_LOOP_MUSIC_PREVIEW = "PICKER_LOOP_MUSIC_PREVIEW",
        PICKER_SHOW_BACK_PRESSED_WARNING = "PICKER_SHOW_BACK_PRESSED_WARNING",
        PREFERENCES_NAME = "MUSIC_PICKER_SETTING";

    private static SharedPreferences sharedPreferences;
    /**
     * Created from whichever Context arrives first and then kept for the life of the process. The
     * second null check inside the lock stops two threads that both saw null from each creating
     * the instance.
     */
    private static SharedPreferences getSharedPreference(Context context) {
        if (sharedPreferences == null) {
            synchronized (Preferences.class) {
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sharedPreferences;
    }

    static void showSettingDialog(final Activity activity, final SettingsUpdateListener listener) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.settings_alarm_picker, null);

        final CheckBox cbShowFileName = view.findViewById(R.id.cbShowFileName);
        final CheckBox cbShowPath = view.findViewById(R.id.cbShowPath);
        final CheckBox cbIncludeAndroidDataFolder = view.findViewById(R.id.cbIncludeAndroidDataFolder);
        final CheckBox cbLoopPreview = view.findViewById(R.id.cbLoopPreview);
        final CheckBox cbBackPressedWarning = view.findViewById(R.id.cbBackPressedWarning);

        // Boxes start from the stored values, or from each getter's default when nothing was
        // saved: show path, loop preview and back-pressed warning start checked, while show file
        // name and include Android data start unchecked.
        cbShowFileName.setChecked(isShowFileName(activity));
        cbShowPath.setChecked(isShowPath(activity));
        cbIncludeAndroidDataFolder.setChecked(isIncludeAndroidData(activity));
        cbLoopPreview.setChecked(isMusicPreviewLooping(activity));
        cbBackPressedWarning.setChecked(isShowBackPressedWarning(activity));

        new AlertDialog.Builder(activity)
                .setTitle("Music picker settings")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All five values are written whether or not they changed. apply() updates
                        // the in-memory values at once and writes to disk in the background, so
                        // onChanged already reads the new settings.
                        setShowFileName(activity, cbShowFileName.isChecked());
                        setShowPath(activity, cbShowPath.isChecked());
                        setIncludeAndroidData(activity, cbIncludeAndroidDataFolder.isChecked());
                        setMusicPreviewLooping(activity, cbLoopPreview.isChecked());
                        setShowBackPressedWarning(activity, cbBackPressedWarning.isChecked());
                        // The listener is optional; with null the values are still saved.
                        if (listener != null) {
                            listener.onChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void setShowFileName(Context context, boolean fileName) {
        getSharedPreference(context).edit().putBoolean(PICKER_SHOW_FILE_NAME, fileName).apply();
    }

    private static void setShowPath(Context context, boolean showPath) {
        getSharedPreference(context).edit().putBoolean(PICKER_SHOW_PATH, showPath).apply();
    }

    private static void setIncludeAndroidData(Context context, boolean includeAndroidData) {
        getSharedPreference(context).edit().putBoolean(PICKER_INCLUDE_ANDROID_DATA, includeAndroidData).apply();
    }

    private static void setMusicPreviewLooping(Context context, boolean musicPreviewLooping) {
        getSharedPreference(context).edit().putBoolean(PICKER_LOOP_MUSIC_PREVIEW, musicPreviewLooping).apply();
    }

    static void setShowBackPressedWarning(Context context, boolean showBackPressedWarning) {
        getSharedPreference(context).edit().putBoolean(PICKER_SHOW_BACK_PRESSED_WARNING, showBackPressedWarning).apply();
    }

    /**
     * Kept apart from the dialog settings; the dialog never reads or writes this value.
     */
    static void setLastSelectedUri(Context context, String uri) {
        getSharedPreference(context).edit().putString(LAST_SELECTED_URI, uri).apply();
    }

    static void setLastSearchTime(Context context, long millis) {
        getSharedPreference(context).edit().putLong(LAST_SEARCH_TIME, millis).apply();
    }

    static boolean isShowFileName(Context context) {
        return getSharedPreference(context).getBoolean(PICKER_SHOW_FILE_NAME, false);
    }

    static boolean isShowPath(Context context) {
        // Defaults to true, so paths are shown until the user turns them off.
        return getSharedPreference(context).getBoolean(PICKER_SHOW_PATH, true);
    }

    static boolean isIncludeAndroidData(Context context) {
        return getSharedPreference(context).getBoolean(PICKER_INCLUDE_ANDROID_DATA, false);
    }

    static boolean isMusicPreviewLooping(Context context) {
        return getSharedPreference(context).getBoolean(PICKER_LOOP_MUSIC_PREVIEW, true);
    }

    static boolean isShowBackPressedWarning(Context context) {
        return getSharedPreference(context).getBoolean(PICKER_SHOW_BACK_PRESSED_WARNING, true);
    }

    /**
     * Returns an empty string rather than null when no URI has been stored.
     */
    static String getLastSelectedUri(Context context) {
        return getSharedPreference(context).getString(LAST_SELECTED_URI, "");
    }

    /**
     * Returns 0 when no search has been recorded.
     */
    static long getLastSearchTime(Context context) {
        return getSharedPreference(context).getLong(LAST_SEARCH_TIME, 0);
    }


    /**
     * Called only after OK, once all five settings have been written.
     */
    interface SettingsUpdateListener {
        void onChanged();
    }
}
