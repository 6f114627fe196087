package com.briverio.merec.asexm.activity.music.picker;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one preview at a time and tells its listener when a track stops or can't be read.
 */
class MusicPlayer {

    interface OnMusicListener {
        void onMusicError(int category, MusicData musicData);

        void onMusicStopped(int category);
    }

    private Context context;
    private OnMusicListener onMusicListener;

    private MediaPlayer mediaPlayer;
    private MusicData playingMusicData;
    private int playingCategory;

    MusicPlayer(Context context) {
        // The player outlives the activity that created it, so it keeps only the application.
        this.context = context.getApplicationContext();
    }

    void setOnMusicListener(OnMusicListener onMusicListener) {
        this.onMusicListener = onMusicListener;
    }

    /**
     * isPlaying false plays the track, after stopping the one that is playing; true stops it.
     */
    void onUserAction(MusicData musicData, int category, boolean isPlaying) {
        if (playingMusicData != null) {
            stop();
        }
        if (!isPlaying) {
            play(musicData, category);
        }
    }

    private void play(final MusicData musicData, final int category) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(musicData, category);
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(context, musicData.getUriParsed());
            mediaPlayer.setLooping(Preferences.isMusicPreviewLooping(context));
            mediaPlayer.prepare();
            mediaPlayer.start();
            playingMusicData = musicData;
            playingCategory = category;
            musicData.setPlaying(true);
        } catch (Exception e) {
            fail(musicData, category);
        }
    }

    private void stop() {
        MusicData musicData = playingMusicData;
        stopMusic();
        musicData.setPlaying(false);
        if (onMusicListener != null) {
            onMusicListener.onMusicStopped(playingCategory);
        }
    }

    private void fail(MusicData musicData, int category) {
        stopMusic();
        musicData.setPlaying(false);
        if (onMusicListener != null) {
            onMusicListener.onMusicError(category, musicData);
        }
    }

    /**
     * Stops and releases the player without telling the listener.
     */
    void stopMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingMusicData = null;
    }
}
