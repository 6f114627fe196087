/*
 * One track, stored as a Room entity row holding its name, title, URI, category label and
 * formatted duration. isPlaying is marked @Ignore, so playback state lives only in memory and is
 * never stored.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.net.Uri;

@SuppressWarnings("unused")
@Entity
class MusicData {

    /**
     * Room assigns this on insert while it is 0; InsertAsyncTask writes the generated value back
     * so later deletes can find the row.
     */
    @PrimaryKey (autoGenerate = true)
    int id;

    private String name;
    private String title;
    private String uri;
    private String label;
    /**
     * Stored as text already formatted by DataManager, such as "03:05", not as milliseconds.
     */
    private String duration;
    @Ignore
    private boolean isPlaying;

    MusicData(String name, String title, String label, String uri, String duration) {

        this.name = name;
        this.title = title;
        this.label = label;
        this.uri = uri;
        this.duration = duration;
    }

    String getName() {
        return this.name;
    }

    String getTitle() {
        return title;
    }

    String getLabel() {
        return label;
    }

    String getUri() {
        return this.uri;
    }

    /**
     * Parses the stored string again on every call; the filter calls this for each track when the
     * path preference is on.
     */
    Uri getUriParsed() {
        return Uri.parse(this.uri);
    }

    String getDuration() {
        return this.duration;
    }

    boolean isPlaying() {
        return isPlaying;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setPlaying(boolean playing) {
        isPlaying = playing;
    }
}
