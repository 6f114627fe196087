/*
 * Collects playable audio on a background thread from three sources in a fixed order: a recursive
 * walk of the given directories, the system ringtone, notification and alarm lists, and the
 * external and internal MediaStore audio tables. Each match is sent through publishProgress as a
 * MUSIC record (category id, file name, title, category label, URI string, duration in ms), after
 * a FOLDER record naming the place being scanned with a cycling dot suffix. onProgressUpdate
 * forwards both kinds of record to the listener on the UI thread. Categories come from the
 * DataManager: a category whose media type is "file" matches by file extension, and a ringtone or
 * MediaStore entry matches a category when one of its file types equals the source name string,
 * such as "RingtoneManager.TYPE_ALARM".
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;

public class SearchMusicTask extends AsyncTask<File, Object, Boolean> {

    /**
     * Suffixes of one to ten dots, added to FOLDER messages so the status text keeps changing even
     * while the scan stays in one folder.
     */
    private String[] dots = new String[] {".", "..", "...", "....", ".....", "......", ".......", "........", ".........", ".........."};
    private int dotIndex = 0;

    private OnSearchMusicTaskListener onSearchMusicTaskListener;
    private DataManager dataManager;
    /**
     * One retriever is reused for every item, so the scan must stay on this task's single
     * background thread. It is released when doInBackground ends.
     */
    private MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    /**
     * When false, the walk does not enter the Android/data folder of primary storage.
     */
    private boolean includeAndroidDataFolder;

    enum DataType {
        FOLDER, MUSIC
    }

    SearchMusicTask(DataManager dataManager, boolean includeAndroidDataFolder) {
        this.includeAndroidDataFolder = includeAndroidDataFolder;
        this.dataManager = dataManager;
    }

    @Override
    protected Boolean doInBackground(File... files) {

        // Files on disk are published first, then ringtones, then MediaStore entries, so each
        // listing receives items in that order.
        getMatchedFileList(files);

        getRingtoneList(RingtoneManager.TYPE_RINGTONE, "RingtoneManager.TYPE_RINGTONE");
        getRingtoneList(RingtoneManager.TYPE_NOTIFICATION, "RingtoneManager.TYPE_NOTIFICATION");
        getRingtoneList(RingtoneManager.TYPE_ALARM, "RingtoneManager.TYPE_ALARM");

        getMediaStoreAudioList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "MediaStore.Audio.Media.EXTERNAL_CONTENT_URI");
        getMediaStoreAudioList(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "MediaStore.Audio.Media.INTERNAL_CONTENT_URI");

        // Released only after all five system lists have been read, because each of them reuses
        // the same retriever.
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            // nothing more can be done with a retriever that fails to release
        }

        // Always true; found items reach the listener only through progress updates.
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (onSearchMusicTaskListener != null) {
            onSearchMusicTaskListener.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (onSearchMusicTaskListener != null) {
            onSearchMusicTaskListener.onProgressUpdate(values);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (onSearchMusicTaskListener != null) {
            onSearchMusicTaskListener.onPostExecute(result);
        }
    }

    /**
     * Each root is walked fully, depth first, before the next root starts.
     */
    private void getMatchedFileList(File[] fileArray) {
        for (File location : fileArray) {
            getMatchedFileList(location);
        }
    }

    private void getMatchedFileList(File location) {

        boolean visitedDataFolder = false; // the Android/data folder is checked only once per listing

        // listFiles() returns null for a path that is not a readable directory, and such a path
        // then adds nothing.
        File fList[] = location.listFiles();
        if (fList != null) {
            for (File file : fList) {
                // One FOLDER update is sent for every entry, file or folder, and it carries the
                // parent path.
                publishProgress(DataType.FOLDER, file.getParent()+getDots());
                if (file.isFile()) { // choose only files with supported types
                    String fileName = file.getName();
                    String fileExt = "";
                    // The extension is the lowercased text after the last dot, so "Song.MP3" gives
                    // "mp3"; a name without a dot keeps an empty extension.
                    int index = fileName.lastIndexOf('.');
                    if (index >= 0) {
                        fileExt = fileName.substring(index + 1).toLowerCase();
                    }
                    // The first category whose file types contain the extension and whose metadata
                    // reads without error gets the file; break categories stops it from being
                    // listed again under a later category with the same extension.
                    categories:
                    for (int musicCategoryId = 0; musicCategoryId < dataManager.getCategoryCount(); musicCategoryId++) {
                        String mediaType = dataManager.getMusicCategoryMediaType(musicCategoryId);
                        if (mediaType.equals("file")) {
                            String[] fileTypes = dataManager.getMusicCategoryFileTypes(musicCategoryId);
                            for (int i=0; i<fileTypes.length; i++) {
                                if (fileExt.equals(fileTypes[i])) {
                                    try {
                                        // add it to the list
                                        Uri uri = Uri.fromFile(file);
                                        mediaMetadataRetriever.setDataSource(dataManager.getContext(), uri);
                                        String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                        // A missing or empty title tag falls back to the file name
                                        // without its extension, so "Track.mp3" becomes "Track".
                                        if (title == null || title.equals("")) title = fileName.substring(0, index);
                                        String folderName = dataManager.getMusicCategoryLabel(musicCategoryId);
                                        // A missing duration makes parseLong throw, and the catch
                                        // then goes on to the next file type or category.
                                        long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                        publishProgress(DataType.MUSIC, musicCategoryId, fileName, title, folderName, uri.toString(), duration);
                                        break categories;
                                    } catch (Exception e) {
                                        // skip files whose tags or duration cannot be read
                                    }
                                }
                            }
                        }
                    }
                } else if (file.isDirectory()) {
                    // skip Android/data Folder
                    if (!visitedDataFolder && file.getPath().toLowerCase().equals("/storage/emulated/0/android/data")) {
                        if (includeAndroidDataFolder) {
                            getMatchedFileList(file);
                        }
                        visitedDataFolder = true;
                    } else {
                        getMatchedFileList(file);
                    }
                }
            }
        }
    }

    private void getRingtoneList(int type, String mediaSource) {
        // Each call opens a new RingtoneManager limited to one ringtone type.
        RingtoneManager ringtoneManager = new RingtoneManager(dataManager.getActivity());
        ringtoneManager.setType(type);
        Cursor cursor = ringtoneManager.getCursor();
        // continue loop moves to the next ringtone after the first matching category, so each
        // ringtone is listed at most once.
        loop:while (cursor.moveToNext()) {
            try {
                String ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
                // The item URI is the URI column with "/" and the id appended, e.g.
                // ".../audio/media" and id "42" give ".../audio/media/42".
                String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + id;
                mediaMetadataRetriever.setDataSource(dataManager.getContext(), Uri.parse(uri));
                // Duration is read before any category is checked, so a ringtone whose duration
                // cannot be read is skipped for every category.
                long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                for (int musicCategoryId = 0; musicCategoryId < dataManager.getCategoryCount(); musicCategoryId++) {
                    String[] fileTypes = dataManager.getMusicCategoryFileTypes(musicCategoryId);
                    for (int i = 0; i < fileTypes.length; i++) {
                        if (fileTypes[i].equals(mediaSource)) {
                            String folderName = dataManager.getMusicCategoryLabel(musicCategoryId);
                            // The FOLDER update is sent only when a category matches, right before
                            // its MUSIC record.
                            publishProgress(DataType.FOLDER, "Ringtones"+getDots());
                            publishProgress(DataType.MUSIC, musicCategoryId, ringtoneTitle, ringtoneTitle, folderName, uri, duration);
                            continue loop;
                        }
                    }
                }
            }
            catch(Exception e) {
                // catch all
            }
        }
    }

    private void getMediaStoreAudioList(Uri media, String mediaSource) {
        // "*" asks for every column, so DISPLAY_NAME, TITLE and DATA are read by name below.
        String[] projection = new String[] {"*"};

        // Without an activity there is no ContentResolver, and this source adds nothing.
        if (dataManager.getActivity() != null) {
            Cursor mediaCursor = dataManager.getActivity().getContentResolver().query(media, projection, null, null, null);
            loop:while (mediaCursor != null && mediaCursor.moveToNext()) {
                try {
                    // A column missing from the cursor gives index -1; the resulting exception is
                    // caught and only that row is skipped.
                    String displayName = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String title = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String data = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    // DATA holds a file path, which is parsed as a Uri for the retriever and later
                    // published as the item's URI string.
                    mediaMetadataRetriever.setDataSource(dataManager.getContext(), Uri.parse(data));
                    long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    for (int musicCategoryId = 0; musicCategoryId < dataManager.getCategoryCount(); musicCategoryId++) {
                        String[] fileTypes = dataManager.getMusicCategoryFileTypes(musicCategoryId);
                        for (int i = 0; i < fileTypes.length; i++) {
                            if (fileTypes[i].equals(mediaSource)) {
                                String folderName = dataManager.getMusicCategoryLabel(musicCategoryId);
                                publishProgress(DataType.FOLDER, "Media Store"+getDots());
                                publishProgress(DataType.MUSIC, musicCategoryId, displayName, title, folderName, data, duration);
                                continue loop;
                            }
                        }
                    }
                }
                catch(Exception e) {
                    // catch all
                }
            }
            // Closed once all rows have been read.
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
    }

    /**
     * Returns the suffixes in turn: ".", "..", and so on up to ten dots, then "." again.
     */
    private String getDots() {
        String dot = dots[dotIndex];
        dotIndex++;
        if (dotIndex == dots.length) dotIndex = 0;
        return dot;
    }

    /**
     * Must be set before execute() for the listener to receive onPreExecute.
     */
    void setOnSearchMusicTaskListener(OnSearchMusicTaskListener onSearchMusicTaskListener) {
        this.onSearchMusicTaskListener = onSearchMusicTaskListener;
    }

    /**
     * AsyncTask runs all three callbacks on the UI thread.
     */
    interface OnSearchMusicTaskListener {
        void onPreExecute();
        void onProgressUpdate(Object... values);
        void onPostExecute(Boolean success);
    }
}
