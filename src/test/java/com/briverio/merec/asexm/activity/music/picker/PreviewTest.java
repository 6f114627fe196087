/*
 * Checks the row's play button against Robolectric's MediaPlayer shadow: play and stop, switching
 * tracks, looping according to the setting, and the error dialog that removes an unreadable track.
 * Each test starts with a 60-second a.mp3 and records every MediaPlayer in creation order, so
 * players.get(n) is the n-th preview started.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briverio.merec.asexm.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreviewTest extends PickerTestBase {

    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The data source of a.mp3, used to register its media info or a failure with the player
     * shadow.
     */
    private DataSource source;

    @Before
    public void setUpTrack() throws Exception {
        File file = addFile("Music/a.mp3", "A", 60000);
        source = DataSource.toDataSource(context, Uri.fromFile(file));
        // Records players in the order they are created; each play creates a new one.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    private static String button(ActivityMusicPicker activity) {
        // The label of the first MP3 row's button, "Play" or "Stop".
        return text(row(activity, 0, 0), R.id.btPlay);
    }

    private static void clickPlay(ActivityMusicPicker activity) {
        row(activity, 0, 0).findViewById(R.id.btPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRowButtonPlaysAndStopsTheTrack() throws Exception {
        // Registers a 60000 ms duration with no preparation delay for a.mp3.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        File other = addFile("Music/b.wav", "B", 60000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(other)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityMusicPicker activity = startPicker().get();
        assertEquals("Play", button(activity));

        clickPlay(activity);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals("Stop", button(activity));

        clickPlay(activity);
        // Stopping releases the player, so its state is END, and the next play creates a new
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals("Play", button(activity));

        // playing another track stops the one that plays
        clickPlay(activity);
        // Player 0 was the first play and player 1 the replay of a.mp3; starting b.wav ends player
        // 1 and starts player 2.
        row(activity, 1, 0).findViewById(R.id.btPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(2)).getState());
        assertEquals("Play", button(activity));
        assertEquals("Stop", text(row(activity, 1, 0), R.id.btPlay));
    }

    @Test
    public void thePreviewLoopsWhenSetAndOtherwiseStopsAtTheEnd() {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityMusicPicker activity = startPicker().get();
        clickPlay(activity);
        // Running 61 seconds passes the 60-second end; looping is on by default, so the preview
        // keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(players.get(0).isLooping());
        assertEquals("Stop", button(activity));
        clickPlay(activity);

        clickMenu(activity, R.id.btSettings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) settings.findViewById(R.id.cbLoopPreview)).setChecked(false);
        // OK stores looping as off, so the next preview, player 1, reaches its end, the completion
        // handler stops it, and the row shows "Play" again.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickPlay(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals("Play", button(activity));
    }

    @Test
    public void anUnreadableTrackCanBeRemovedFromTheListAndRoom() throws Exception {
        // setDataSource throws for this source, so the play attempt fails and the error dialog
        // appears.
        ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        ActivityMusicPicker activity = startPicker().get();
        // Waits until the scan has stored the track in Room, so its removal can be checked later.
        waitForRoomRows(1);
        clickPlay(activity);

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.<TextView>findViewById(android.R.id.message).getText().toString().startsWith("Can't read from source"));
        // The positive button removes the track, which empties the MP3 tab and deletes its Room
        // row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MP3(0)", tabLabel(activity, 0));
        waitForRoomRows(0);
    }
}
