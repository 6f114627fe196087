/*
 * One category of tracks, with its label, media type and file types. Its getters return the live
 * raw and filtered lists, not copies, so callers such as DataManager fill, clear and filter them
 * in place.
 */
package com.briverio.merec.asexm.activity.music.picker;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
class MusicCategory {

    private String label;
    private String mediaType;
    private String[] fileTypes;

    private List<MusicData> musicDataListRaw = new ArrayList<>();
    private List<MusicData> musicDataListFiltered = new ArrayList<>();

    MusicCategory(String label, String mediaType, String... fileTypes) {
        this.label = label;
        this.mediaType = mediaType;
        // The varargs array is stored as passed and returned by getFileTypes().
        this.fileTypes = fileTypes;
    }

    public String getLabel() {
        return label;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String[] getFileTypes() {
        return fileTypes;
    }


    public List<MusicData> getMusicDataListRaw() {
        return musicDataListRaw;
    }

    public List<MusicData> getMusicDataListFiltered() {
        return musicDataListFiltered;
    }
}
