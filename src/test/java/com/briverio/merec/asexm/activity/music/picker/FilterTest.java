/*
 * Checks search filtering: the counts in every tab label, the totals in the info line, and the
 * highlight spans in the rows. It also checks that a query typed while the scan is still running
 * applies to tracks found after it.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.SearchView;
import android.widget.TextView;

import com.briverio.merec.asexm.R;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;

public class FilterTest extends PickerTestBase {

    @Test
    public void typingAQueryFiltersEveryTabAndClearingItShowsAllAgain() throws Exception {
        addFile("Music/a.mp3", "Red Song", 1000);
        addFile("Music/b.mp3", "Blue", 1000);
        addFile("Music/c.wav", "Song Two", 1000);
        ActivityMusicPicker activity = startPicker().get();
        SearchView searchView = searchView(activity);

        // Matching ignores case: "SONG" matches "Red Song" in MP3 and "Song Two" in WAV, but not
        // "Blue".
        searchView.setQuery("SONG", false);
        assertEquals("MP3(1)", tabLabel(activity, 0));
        assertEquals("WAV(1)", tabLabel(activity, 1));
        assertEquals("Search finished: 3 media found, 2 filter matched.", info(activity));
        Spanned title = (Spanned) ((TextView) row(activity, 0, 0).findViewById(R.id.tvTitle)).getText();
        BackgroundColorSpan[] marks = title.getSpans(0, title.length(), BackgroundColorSpan.class);
        // The first highlight span covers the text as written, "Song", although the query was
        // upper case.
        assertEquals("Song", title.subSequence(title.getSpanStart(marks[0]), title.getSpanEnd(marks[0])).toString());

        // the path is searched too while it is shown, the file name only when it is shown
        searchView.setQuery("b.mp3", false);
        assertEquals("MP3(1)", tabLabel(activity, 0));

        searchView.setQuery("", false);
        assertEquals("MP3(2)", tabLabel(activity, 0));
        assertEquals("Search finished: 3 media found.", info(activity));
    }

    @Test
    public void aQueryWithCapitalsMatchesTracksAddedAfterIt() throws Exception {
        addFile("Music/x.mp3", "X", 1000);
        // A media store row on the external volume with no ringtone flag; its metadata below gives
        // only a duration.
        MediaProvider.add("external", null, "5", "Loud Song", "/sdcard/loud.mp3");
        addMetadata(android.net.Uri.parse("/sdcard/loud.mp3"), null, 1000);
        // A closed gate holds the scan inside its media store query, after the files, so the first
        // file is counted before the query is typed.
        MediaProvider.gate = new CountDownLatch(1);
        // Built directly rather than through startPicker, which would wait for a scan end that the
        // closed gate blocks.
        ActivityMusicPicker activity = org.robolectric.Robolectric.buildActivity(ActivityMusicPicker.class).setup().get();
        waitForInfo(activity, "1 media found");

        searchView(activity).setQuery("SONG", false);
        // Opening the gate lets the scan add the media store track, and the upper-case query is
        // matched against it as well.
        MediaProvider.gate.countDown();
        waitForScanEnd(activity);

        assertEquals("MEDIA STORE EXTERNAL(1)", tabLabel(activity, 10));
        assertEquals("Search finished: 2 media found, 1 filter matched.", info(activity));
    }
}
