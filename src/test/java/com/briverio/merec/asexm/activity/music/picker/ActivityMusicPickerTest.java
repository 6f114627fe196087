/*
 * Drives the picker through Robolectric: its opening layout and tab labels, choosing a row as the
 * result, the settings dialog, the back confirmation, and the state kept across recreation.
 * startPicker returns only after the scan's "Search finished" line appears, so files added before
 * the start are the ones the scan finds. Dialog buttons post their work, so each click is followed
 * by idling the main looper before any assertion.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briverio.merec.asexm.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityMusicPickerTest extends PickerTestBase {

    @Test
    public void opensWithOneTabPerCategoryAndTheInfoLine() {
        // Auto-rotation is switched on, so the locked orientation asserted below comes from the
        // picker itself.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityMusicPicker activity = startPicker().get();

        assertEquals("Select Music", activity.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // There are 13 category tabs. Each label carries its track count, which is 0 on an empty
        // device.
        assertEquals(13, tabs.getTabCount());
        assertEquals("MP3(0)", tabs.getTabAt(0).getText().toString());
        assertEquals("OTHER FORMATS(0)", tabs.getTabAt(12).getText().toString());
        assertEquals("Search finished: 0 media found.", info(activity));
    }

    @Test
    public void tappingARowReturnsTheTrackAndRemembersIt() throws Exception {
        File file = addFile("Music/alpha.mp3", "Alpha", 90000);
        ActivityMusicPicker activity = startPicker().get();
        View row = row(activity, 0, 0);
        assertEquals("Alpha", text(row, R.id.tvTitle));
        // The 90000 ms duration in the metadata shows as minutes and seconds: 01:30.
        assertEquals("01:30", text(row, R.id.tvDuration));

        row.performClick();

        // The row tap finishes with RESULT_OK. The data is the file's URI, KEY_RESULT holds the
        // file name, and the URI is stored as the last selection.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
        assertEquals("alpha.mp3", shadowOf(activity).getResultIntent().getStringExtra(ActivityMusicPicker.KEY_RESULT));
        assertEquals(Uri.fromFile(file).toString(), Preferences.getLastSelectedUri(context));
    }

    @Test
    public void settingsAreStoredOnOkOnlyAndTheRowsFollowThem() throws Exception {
        addFile("Music/alpha.mp3", "Alpha", 1000);
        ActivityMusicPicker activity = startPicker().get();
        assertEquals(View.GONE, row(activity, 0, 0).findViewById(R.id.tvFileName).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 0, 0).findViewById(R.id.tvPath).getVisibility());

        // The checkboxes and their expected defaults, matched by index.
        int[] boxes = {R.id.cbShowFileName, R.id.cbShowPath, R.id.cbIncludeAndroidDataFolder, R.id.cbLoopPreview, R.id.cbBackPressedWarning};
        boolean[] defaults = {false, true, false, true, true};
        // The Cancel round toggles every box and then discards the changes, so the OK round must
        // still start from the defaults; OK then stores the toggled values.
        for (String button : new String[]{"Cancel", "OK"}) {
            clickMenu(activity, R.id.btSettings);
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Music picker settings", shadowOf(dialog).getTitle().toString());
            for (int i = 0; i < boxes.length; i++) {
                CheckBox box = dialog.findViewById(boxes[i]);
                assertEquals(defaults[i], box.isChecked());
                box.toggle();
            }
            dialog.getButton(button.equals("OK") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(Preferences.isShowFileName(context));
        assertFalse(Preferences.isShowPath(context));
        assertTrue(Preferences.isIncludeAndroidData(context));
        assertFalse(Preferences.isMusicPreviewLooping(context));
        assertFalse(Preferences.isShowBackPressedWarning(context));
        // The rows are rebound to the new settings: the file name is now shown and the path is
        // hidden.
        assertEquals(View.VISIBLE, row(activity, 0, 0).findViewById(R.id.tvFileName).getVisibility());
        assertEquals("alpha.mp3", text(row(activity, 0, 0), R.id.tvFileName));
        assertEquals(View.GONE, row(activity, 0, 0).findViewById(R.id.tvPath).getVisibility());
    }

    /**
     * Takes the newest dialog and checks by its title view that it is the back confirmation.
     */
    private static AlertDialog confirmBack(ActivityMusicPicker activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm back?", dialog.<TextView>findViewById(R.id.alertTitle).getText().toString());
        return dialog;
    }

    @Test
    public void backAsksFirstWhileTheWarningIsOn() {
        ActivityMusicPicker activity = startPicker().get();

        // The toolbar's up arrow raises the same confirmation as the back key.
        clickMenu(activity, android.R.id.home);
        // The negative button keeps the activity open and leaves the warning setting on.
        confirmBack(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(Preferences.isShowBackPressedWarning(context));

        activity.onBackPressed();
        AlertDialog dialog = confirmBack(activity);
        // Checking "do not show again" before the positive button finishes with RESULT_CANCELED
        // and stores the warning as off.
        dialog.<CheckBox>findViewById(R.id.cbDoNotShowAgain).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(Preferences.isShowBackPressedWarning(context));

        // A fresh picker reads the stored setting, so back now finishes at once without a dialog.
        ActivityMusicPicker next = startPicker().get();
        next.onBackPressed();
        assertTrue(next.isFinishing());
    }

    @Test
    public void afterRecreationThePickerStillFollowsTheDataManager() throws Exception {
        addFile("Music/one.mp3", "One", 1000);
        addFile("Music/two.mp3", "Two", 1000);
        ActivityController<ActivityMusicPicker> controller = startPicker();
        // With submit false, the query only filters the lists.
        searchView(controller.get()).setQuery("one", false);

        // recreate builds a new activity instance; the query and the filter survive it, so MP3
        // shows one of the two files.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityMusicPicker activity = controller.get();
        assertEquals("one", searchView(activity).getQuery().toString());
        assertEquals("MP3(1)", tabLabel(activity, 0));

        searchView(activity).setQuery("xyz", false);
        assertEquals("MP3(0)", tabLabel(activity, 0));
        // While a query is set, the info line reports both the total found and how many match the
        // filter.
        assertEquals("Search finished: 2 media found, 0 filter matched.", info(activity));
        searchView(activity).setQuery("", false);

        addFile("Music/three.mp3", "Three", 1000);
        // Refresh asks for confirmation first; the positive button starts a new scan that also
        // finds the third file.
        clickMenu(activity, R.id.btRefresh);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // controller.get() is called again because the controller now holds the recreated
        // activity.
        waitForInfo(controller.get(), "Search finished: 3 media found.");
        assertEquals("MP3(3)", tabLabel(activity, 0));
    }
}
