/*
 * Drives the music picker activity under Robolectric against files and media-store rows seeded
 * through the shared base, and checks what a scan shows and what it stores. Tests that watch a
 * scan in progress first close MediaProvider.gate, assert the running state, then count the latch
 * down and wait for the end state. Results are read through the activity's per-tab filtered lists
 * and the Room rows written by the scan; the rows helper turns one tab into a printable list for
 * comparison. The last test tears one activity down and builds a second to check the state a later
 * start shows.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;

import com.briverio.merec.asexm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends PickerTestBase {

    @Test
    public void firstStartScansByItselfAndStoresWhatItFinds() throws Exception {
        addFile("Music/one.mp3", "One", 61000);
        addFile("Music/two.mp3", "Two", 62000);
        // Closed before the activity starts, so the in-progress assertions below run before the
        // scan is allowed to finish at the countDown.
        MediaProvider.gate = new CountDownLatch(1);
        ActivityMusicPicker activity = Robolectric.buildActivity(ActivityMusicPicker.class).setup().get();

        waitForInfo(activity, "2 media found");
        // (?s) lets the pattern span the newline; \.+ accepts any run of dots after the folder
        // name, and \d expects a one-digit count.
        assertTrue(info(activity), info(activity).matches("(?s)Searching: .*Music\\.+\n\\d media found\\."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btStop).getVisibility());
        assertFalse(menu(activity).findItem(R.id.btRefresh).isVisible());

        // Opening the latch lets the scan complete; the checks after it expect the finished state:
        // stop hidden, refresh shown and a tab label carrying its count.
        MediaProvider.gate.countDown();
        waitForScanEnd(activity);
        assertEquals("Search finished: 2 media found.", info(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btStop).getVisibility());
        assertTrue(menu(activity).findItem(R.id.btRefresh).isVisible());
        assertEquals("MP3(2)", activity.<TabLayout>findViewById(R.id.tabLayout).getTabAt(0).getText().toString());
        waitForRoomRows(2);
    }

    @Test
    public void aScanFindsFilesByExtensionRingtonesAndTheMediaStore() throws Exception {
        addFile("Music/loud.MP3", "Loud", 125000);
        // With a null title, the row expected on tab 1 falls back to the file name without its
        // extension; 3725000 ms is 3725 s, shown as 62:05, so minutes are not folded into hours.
        addFile("Music/untitled.wav", null, 3725000);
        addFile("Music/clip.m4a", "Clip", 1000);
        // An empty file and a .txt file sit beside the others; the expected total of 8 is the five
        // other sources plus the three ringtone-type rows, so neither of these two is counted.
        assertTrue(new File(storage, "Music/no-duration.mp3").createNewFile());
        addFile("Music/notes.txt", "Notes", 1000);
        MediaProvider.add("internal", "is_ringtone", "1", "Ring", "/system/ring.ogg");
        MediaProvider.add("internal", "is_notification", "2", "Ding", "/system/ding.ogg");
        MediaProvider.add("internal", "is_alarm", "3", "Wake", "/system/wake.ogg");
        for (String id : new String[]{"1", "2", "3"}) {
            addMetadata(Uri.parse("content://media/internal/audio/media/" + id), null, 2000);
        }
        MediaProvider.add("external", null, "7", "Store Song", "/sdcard/store.mp3");
        addMetadata(Uri.parse("/sdcard/store.mp3"), null, 3000);
        MediaProvider.add("internal", null, "8", "Beep", "/system/beep.ogg");
        addMetadata(Uri.parse("/system/beep.ogg"), null, 4000);

        ActivityMusicPicker activity = startPicker().get();

        assertEquals("Search finished: 8 media found.", info(activity));
        // 125000 ms is 125 s, that is 2 min 5 s, shown as 02:05.
        assertEquals("[Loud 02:05]", rows(activity, 0));
        assertEquals("[untitled 62:05]", rows(activity, 1));
        assertEquals("[Clip 00:01]", rows(activity, 12));
        assertEquals("[Ring 00:02]", rows(activity, 7));
        assertEquals("[Ding 00:02]", rows(activity, 8));
        assertEquals("[Wake 00:02]", rows(activity, 9));
        assertEquals("[Store Song 00:03]", rows(activity, 10));
        assertEquals("[Beep 00:04]", rows(activity, 11));
        // The ringtone's URI is expected as the content URI built from its id, not its /system
        // path.
        assertEquals("content://media/internal/audio/media/1", activity.getMusicDataFromFilteredList(7, 0).getUri());
    }

    /**
     * Joins title and duration for each filtered row of one tab and prints the list, for example
     * "[Loud 02:05]"; an empty tab gives "[]".
     */
    private static String rows(ActivityMusicPicker activity, int tab) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.getDataSize(tab); i++) {
            MusicData musicData = activity.getMusicDataFromFilteredList(tab, i);
            rows.add(musicData.getTitle() + " " + musicData.getDuration());
        }
        return rows.toString();
    }

    @Test
    public void refreshAsksFirstThenClearsTheStoreAndScansAgain() throws Exception {
        addFile("Music/one.mp3", "One", 1000);
        ActivityMusicPicker activity = startPicker().get();
        // Added after the first scan, so only a rescan can find it; the count stays at 1 after the
        // negative answer.
        addFile("Music/two.mp3", "Two", 1000);

        clickMenu(activity, R.id.btRefresh);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Scan music on your phone?", dialog.<TextView>findViewById(R.id.alertTitle).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs pending main-looper work so any effect of dismissing the dialog lands before the
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getDataSize(0));
        assertEquals(1, roomRows().size());

        clickMenu(activity, R.id.btRefresh);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRoomRows(2);
        waitForScanEnd(activity);
        assertEquals("Search finished: 2 media found.", info(activity));
    }

    @Test
    public void stopEndsTheScanAndTheNextStartRestoresFromRoomAtTheLastChoice() throws Exception {
        // All forty .wav files land on tab 1, which the later start is expected to open.
        for (int i = 0; i < 40; i++) {
            addFile("Music/track" + i + ".wav", "Track " + i, 1000);
        }
        MediaProvider.gate = new CountDownLatch(1);
        ActivityController<ActivityMusicPicker> first = Robolectric.buildActivity(ActivityMusicPicker.class).setup();
        ActivityMusicPicker activity = first.get();
        waitForInfo(activity, "40 media found");
        // Stop is pressed while the latch still holds the scan; the test then expects all 40 rows
        // stored and a "Search stopped" message.
        activity.findViewById(R.id.btStop).performClick();
        MediaProvider.gate.countDown();
        waitForRoomRows(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Search stopped: 40 media found.", info(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btStop).getVisibility());
        // The first activity is fully torn down before a second one is built from the stored rows
        // and the saved choice.
        first.pause().stop().destroy();

        String chosen = roomRows().get(34).getUri();
        // Row 34's URI is saved as the last choice; the new activity must open its tab and have
        // position 34 within the visible range.
        Preferences.setLastSelectedUri(context, chosen);
        ActivityMusicPicker later = Robolectric.buildActivity(ActivityMusicPicker.class).setup().get();
        waitForInfo(later, "40 media found");

        assertTrue(info(later), info(later).startsWith("40 media found.\nLast search: "));
        assertEquals(1, later.<ViewPager>findViewById(R.id.viewPager).getCurrentItem());
        LinearLayoutManager layout = (LinearLayoutManager) list(later, 1).getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= 34 && 34 <= layout.findLastVisibleItemPosition());
    }
}
