/*
 * Holds the music picker's data in a retained fragment: a list of root directories to scan and a
 * list of categories, each with a raw list of every track found and a filtered list for display.
 * On create it reads stored tracks through MusicDataPersistence; an empty store starts a storage
 * search, otherwise the rows are sorted into categories by label. During a search, results arrive
 * through SearchMusicTask progress updates and pass into add(), which applies the current query
 * and saves each track. filterAllCategory() rebuilds every filtered list from its raw list,
 * pausing ThreadControl while a search runs. The host must implement both listener interfaces, and
 * categories need to be added before the stored read finishes so rows find their label.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataManager extends Fragment {

    // data
    private List<File> rootDirectories = new ArrayList<>();
    /**
     * A category's position in this list is the category number used by every listener callback
     * and accessor below.
     */
    private List<MusicCategory> musicCategories = new ArrayList<>();

    // tasks/threads
    private SearchMusicTask searchMusicTask;
    /**
     * Kept lower-cased by filterAllCategory() and read by add(), so tracks found while a filter is
     * active are filtered the same way; the empty string means no filter.
     */
    private String lastQuery = "";

    /**
     * True from the search task's onPreExecute until its onPostExecute; filterAllCategory() uses
     * it to decide whether to pause and resume ThreadControl.
     */
    private boolean isSearchRunning = false;

    // external components
    private MusicPlayer musicPlayer;

    // persistence
    MusicDataPersistence musicDataRepository;

    // listeners
    private OnDataChangedListener onDataChangeListener;
    private OnDirectorySearchListener onDirectorySearchListener;

    /**
     * The host from onAttach, used for Preferences, the error dialog and the database.
     */
    private Context context;


    /**
     * Category and position arguments of -1 mean nothing is selected, as sent when a search
     * starts.
     */
    interface OnDataChangedListener {
        /*
         * Called when data list is updated;
         * prevCategory was playing music.
         */
        void onAllDataChanged(int prevCategory, int prevPosition);

        /*
         * Called when data is inserted to the list
         */
        void onDataInserted(int category, int position);

        /*
         * Called when one track is stopped.
         */
        void onDataChangedFromMusicStopOrError(int category);

        void onAllDataChangedAfterFilter();

        void onSearchFinished();

    }

    /**
     * Receives each folder path that the search task reports through a FOLDER progress update.
     */
    interface OnDirectorySearchListener {
        void onDirectorySearch(String directory);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // Taken at every attach, since a retained instance gets a new host after recreation
        // without running onCreate again. Casts fail with ClassCastException if the host does not
        // implement OnDataChangedListener and OnDirectorySearchListener.
        onDataChangeListener = (OnDataChangedListener) context;
        onDirectorySearchListener = (OnDirectorySearchListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the lists, player and running task across configuration
        // changes, so onCreate and onDestroy run only once for it.
        setRetainInstance(true);

        // The constructor starts an asynchronous read, and the callback runs later on the main
        // thread, so musicDataRepository is already assigned when the callback reads it.
        musicDataRepository  = new MusicDataPersistence(context, new MusicDataPersistence.DbListener() {
            @Override
            public void onReadFinished() {

                // An empty table, such as on first run, triggers a fresh storage search instead of
                // a restore.
                if (musicDataRepository.getAllMusicDataDb().size() == 0) {
                    executeSearchMusicTask();
                } else {

                    // These stay -1 when the last selected URI is not found in any category.
                    int selectedCategory = -1;
                    int selectedIndex = -1;

                    // restore all lists from SQLite
                    for (MusicData musicData : musicDataRepository.getAllMusicDataDb()) {

                        // Each row goes to the first category whose label equals its own; a row
                        // whose label matches no category is skipped.
                        for (int i = 0; i < musicCategories.size(); i++) {
                            if (musicData.getLabel().equals(musicCategories.get(i).getLabel())) {
                                musicCategories.get(i).getMusicDataListRaw().add(musicData);
                                musicCategories.get(i).getMusicDataListFiltered().add(musicData);

                                // find and mark last selected song
                                if (musicData.getUri().equals(Preferences.getLastSelectedUri(context))) {
                                    selectedCategory = i;
                                    selectedIndex = musicCategories.get(i).getMusicDataListFiltered().size();
                                }

                                break;
                            }
                        }
                    }

                    if (onDataChangeListener != null) {
                        onDataChangeListener.onAllDataChanged(selectedCategory, selectedIndex);
                    }
                }
            }
        });

        // music player
        musicPlayer = new MusicPlayer(getContext());
        musicPlayer.setOnMusicListener(new MusicPlayer.OnMusicListener() {
            @Override
            public void onMusicError(final int currentCategory, final MusicData musicData) {
                // Asks whether to drop the unreadable track; "No" leaves both lists and the
                // database unchanged.
                new AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setMessage("Can't read from source. Do you want to remove this from list?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // MusicData does not override equals, so remove() matches this
                                // exact instance in each list.
                                musicCategories.get(currentCategory).getMusicDataListRaw().remove(musicData);
                                musicCategories.get(currentCategory).getMusicDataListFiltered().remove(musicData);
                                // The delete finds its row by id, which comes either from the
                                // stored read or from InsertAsyncTask after a new insert.
                                musicDataRepository.delete(musicData);

                                if (onDataChangeListener != null) {
                                    onDataChangeListener.onDataChangedFromMusicStopOrError(currentCategory);
                                }
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }

            @Override
            public void onMusicStopped(int currentCategory) {

                if (onDataChangeListener != null) {
                    onDataChangeListener.onDataChangedFromMusicStopOrError(currentCategory);
                }
            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Only the data listener is cleared here; the directory listener is replaced at the next
        // onAttach.
        onDataChangeListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // For a retained fragment this runs when the host finishes for good; it cancels the search
        // and stops playback.
        stopTask();
        musicPlayer.stopMusic();
    }

    /**
     * Duplicates are detected by comparing getPath() strings, not canonical paths, so
     * "/sdcard/Music" and "/sdcard/../sdcard/Music" are both kept. Returns this so calls can be
     * chained.
     */
    public DataManager addSearchDirectory(File directory) {
        // process only unique new directories
        boolean unique = true;
        for (File rootDirectory : rootDirectories) {
            if (rootDirectory.getPath().equals(directory.getPath())) {
                unique = false;
                break;
            }

        }
        if (unique) {
            rootDirectories.add(directory);
        }
        return this;
    }

    /**
     * Categories are not checked for duplicate labels, and the call order fixes each category's
     * index.
     */
    public DataManager addCategory(String label, String mediaType, String... mimeTypes) {
        musicCategories.add(
                new MusicCategory(
                        label,
                        mediaType,
                        mimeTypes
                )
        );

        return this;

    }

    void executeSearchMusicTask() {

        // if task is running, ignore this call
        if (searchMusicTask != null && searchMusicTask.getStatus() != AsyncTask.Status.FINISHED && !searchMusicTask.isCancelled()) {
            return;
        }

        searchMusicTask = new SearchMusicTask(
                this,
                Preferences.isIncludeAndroidData(context)
        );
        searchMusicTask.setOnSearchMusicTaskListener(new SearchMusicTask.OnSearchMusicTaskListener() {
            @Override
            public void onPreExecute() {

                // Set before the lists are cleared so a filter that arrives during the search
                // pauses the task.
                isSearchRunning = true;

                // clear all variables
                clearAllLists();

                // notify adapter that data list is empty
                if (onDataChangeListener != null) {
                    onDataChangeListener.onAllDataChanged(-1, -1);
                }

            }

            @Override
            public void onProgressUpdate(Object... values) {

                // The values layout is: type, then for MUSIC the category index, name, title,
                // label, URI and duration in milliseconds as a long; for FOLDER, the folder path.
                switch ((SearchMusicTask.DataType) values[0]) {
                    case MUSIC:
                        // update variables
                        int index = (int) values[1];
                        String name = (String) values[2];
                        String title = (String) values[3];
                        String label = (String) values[4];
                        String uri = (String) values[5];
                        // The minutes are not wrapped at an hour. For example, 185000 ms gives 3
                        // minutes and 185 % 60 = 5 seconds, so "03:05", and 3725000 ms gives
                        // "62:05".
                        String durationString = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) values[6]),
                                TimeUnit.MILLISECONDS.toSeconds((long) values[6]) % TimeUnit.MINUTES.toSeconds(1));

                        MusicData musicData = new MusicData(name, title, label, uri, durationString);

                        add(index, musicData);
                        // Each track is saved on its own, in the same order as it was added to the
                        // lists.
                        musicDataRepository.insert(musicData);

                        break;
                    case FOLDER:
                        if (onDirectorySearchListener != null) {
                            onDirectorySearchListener.onDirectorySearch((String) values[1]);
                        }
                        break;
                }

            }

            @Override
            public void onPostExecute(Boolean searchStatus) {

                if (onDataChangeListener != null) {
                    onDataChangeListener.onSearchFinished();
                }

                isSearchRunning = false;

                // Completion time is stored here and also in stopTask(), so a cancelled search
                // still updates the last search time.
                Preferences.setLastSearchTime(context, System.currentTimeMillis());

            }
        });

        // The search starts only after the DELETE finishes, so the clear cannot wipe rows inserted
        // by the new search.
        musicDataRepository.clearAll(new MusicDataPersistence.ClearAsyncTask.ClearListener() {
            @Override
            public void onFinished() {
                // search storage for music files
                searchMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rootDirectories.toArray(new File[rootDirectories.size()]));
            }
        });
    }

    void stopTask() {
        if (searchMusicTask != null) {
            // cancel(true) also interrupts the worker thread, and the search time is stored even
            // when no task exists.
            searchMusicTask.cancel(true);
        }

        // update time of last search
        Preferences.setLastSearchTime(context, System.currentTimeMillis());
    }

    void clearAllLists() {
        for (MusicCategory musicCategory : musicCategories) {
            musicCategory.getMusicDataListRaw().clear();
            musicCategory.getMusicDataListFiltered().clear();
        }
    }


    /**
     * Called for each track found; the track is appended to the category's raw list, and also to
     * its filtered list when there is no query or it matches.
     */
    void add(int index, MusicData musicData) {

        try {
            // Blocks while ThreadControl is paused; if interrupted, the trace is printed and the
            // track is still added.
            ThreadControl.getInstance().waitIfPaused();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // add to raw list
        musicCategories.get(index).getMusicDataListRaw().add(musicData);

        // add to filtered list if query is empty
        boolean isQueryEmpty = lastQuery.equals("");

        // add to filtered list if query is not empty and matches text
        boolean matchesQuery = !isQueryEmpty && (
                (Preferences.isShowFileName(context) && musicData.getName().toLowerCase().contains(lastQuery)) ||
                        musicData.getTitle().toLowerCase().contains(lastQuery) ||
                        (Preferences.isShowPath(context) && musicData.getUriParsed().toString().toLowerCase().contains(lastQuery)));

        if (isQueryEmpty || matchesQuery) {

            musicCategories.get(index).getMusicDataListFiltered().add(musicData);

            if (onDataChangeListener != null) {
                // size() - 1 is the index of the track just appended to the filtered list.
                onDataChangeListener.onDataInserted(index, musicCategories.get(index).getMusicDataListFiltered().size() - 1);
            }
        }

    }

    int getCategoryCount() {
        return musicCategories.size();
    }

    String getMusicCategoryLabelWithCount(int category) {
        // Shows the filtered count, for example "Music(12)" when 12 tracks pass the current query.
        return musicCategories.get(category).getLabel() + "(" + musicCategories.get(category).getMusicDataListFiltered().size() + ")";
    }

    String getMusicCategoryMediaType(int category) {
        return musicCategories.get(category).getMediaType();
    }

    String getMusicCategoryLabel(int category) {
        return musicCategories.get(category).getLabel();
    }

    String[] getMusicCategoryFileTypes(int category) {
        return musicCategories.get(category).getFileTypes();
    }

    int getMusicDataListFilteredSize(int category) {
        return musicCategories.get(category).getMusicDataListFiltered().size();
    }

    /**
     * Index 0 is the raw total over all categories and index 1 is the filtered total.
     */
    int[] getAllMusicDataListRawAndFilteredSize() {
        // 0 - raw
        // 1 - filtered
        int[] all = new int[]{0, 0};

        for (MusicCategory musicCategory : musicCategories) {
            all[0] += musicCategory.getMusicDataListRaw().size();
            all[1] += musicCategory.getMusicDataListFiltered().size();
        }
        return all;
    }

    MusicData getMusicDataFromFilteredList(int category, int position) {
        return musicCategories.get(category).getMusicDataListFiltered().get(position);
    }

    /**
     * Rebuilds every filtered list from its raw list using the same matching rule as add(), then
     * sends one onAllDataChangedAfterFilter notice instead of one notice per insert.
     */
    void filterAllCategory(String query) {

        if (isSearchRunning) {
            // Pausing makes add() wait, which keeps new tracks from being added to the lists while
            // they are being rebuilt; resumed below.
            ThreadControl.getInstance().pause();
        }

        // Lower-cased before it is saved, so add() compares with the same text as the loop below.
        if (query != null) {
            query = query.toLowerCase();
        }
        this.lastQuery = query;

        for (int i = 0; i < musicCategories.size(); i++) {
            MusicCategory musicCategory = musicCategories.get(i);

            // clear filtered list inside category
            musicCategory.getMusicDataListFiltered().clear();

            // if query is empty clear filtered list.
            if (query == null || query.equals("")) {

                // copy data from raw list to filtered list
                musicCategory.getMusicDataListFiltered().clear();
                musicCategory.getMusicDataListFiltered().addAll(musicCategory.getMusicDataListRaw());

            } else {

                // if query is not empty, then check every item inside raw list
                // for every item check, and if query matches name then add to filtered list
                for (MusicData item : musicCategory.getMusicDataListRaw()) {
                    boolean matchesQuery =
                            (Preferences.isShowFileName(context) && item.getName().toLowerCase().contains(query)) ||
                                    item.getTitle().toLowerCase().contains(query) ||
                                    (Preferences.isShowPath(context) && item.getUriParsed().toString().toLowerCase().contains(query));

                    if (matchesQuery) {
                        musicCategory.getMusicDataListFiltered().add(item);
                    }
                }

            }
        }

        if (isSearchRunning) {
            ThreadControl.getInstance().resume();
        }

        // notify adapter that data list is updated
        if (onDataChangeListener != null) {
            onDataChangeListener.onAllDataChangedAfterFilter();
        }

    }

    /**
     * For two categories with raw sizes 3 and 5 and filtered sizes 1 and 2, this returns "3 + 5 =
     * 8   |   1 + 2 = 3". With no categories, it returns "0   |   0".
     */
    String getInfo() {
        StringBuilder raw = new StringBuilder();
        StringBuilder filtered = new StringBuilder();

        int rawSum = 0;
        int filteredSum = 0;

        for (int i = 0; i < musicCategories.size(); i++) {
            MusicCategory musicCategory = musicCategories.get(i);

            raw.append(musicCategory.getMusicDataListRaw().size());
            rawSum += musicCategory.getMusicDataListRaw().size();

            filtered.append(musicCategory.getMusicDataListFiltered().size());
            filteredSum += musicCategory.getMusicDataListFiltered().size();

            // if not last iteration then append plus sign
            if (i != musicCategories.size() -1) {
                raw.append(" + ");
                filtered.append(" + ");
            } else {
                raw.append(" = ");
                filtered.append(" = ");
            }
        }

        raw.append(rawSum);
        filtered.append(filteredSum);

        return raw.toString() + "   |   " + filtered.toString();
    }

    /**
     * ACTION_PLAY passes false and ACTION_STOP passes true to the player; other values do nothing.
     */
    void onUserAction(MusicData musicData, int currentCategory, int actionType) {
        switch (actionType) {
            case MusicListAdapter.ACTION_PLAY:
                musicPlayer.onUserAction(musicData, currentCategory, false);
                break;
            case MusicListAdapter.ACTION_STOP:
                musicPlayer.onUserAction(musicData, currentCategory, true);
                break;
        }
    }

}
