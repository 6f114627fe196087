/*
 * Lets the user browse audio found on the device in one tab per category, filter it by a search
 * query, and return the chosen track to the caller. A DataManager fragment, found by tag or
 * created once, holds the search directories, categories and lists; the activity receives its
 * change and directory-search callbacks through the listener interfaces it implements. Each tab is
 * a FragmentMusicListing whose category is its tab position. updateSearchUI records the search
 * status and rebuilds the info line, tab labels and stop/refresh buttons. The query and status
 * survive recreation through the saved instance state.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.briverio.merec.asexm.AppSettings;
import com.briverio.merec.asexm.R;
import com.briverio.merec.asexm.helper.MonetizationManager;
import com.briverio.merec.asexm.helper.SharedValues;

import java.io.File;
import java.util.Calendar;

public class ActivityMusicPicker extends AppCompatActivity implements DataManager.OnDataChangedListener, DataManager.OnDirectorySearchListener {

    /**
     * Sentinel tab index meaning every tab label is recomputed; onAllDataChanged also reads it as
     * "no particular tab or item".
     */
    private static final int UPDATE_ALL_TABS = -1;

    /**
     * Sentinel tab index meaning no tab label is recomputed, so only the info line and buttons
     * change.
     */
    private static final int UPDATE_NO_TABS = -2;

    /**
     * Tag used to find an existing DataManager on recreation, so directories and categories are
     * set up only when none is found.
     */
    private static final String TAG_DATA_MANAGER = "TAG_DATA_MANAGER";

    private static final String KEY_SEARCH_QUERY = "search_query";

    private static final String KEY_SEARCH_STATUS = "search_status";

    /**
     * Extra key under which the chosen track's name is put in the result intent.
     */
    public final static String KEY_RESULT = "result";

    private String searchQuery = "";

    /**
     * Holds one of the SEARCH_* constants; any value other than running, finished or stopped makes
     * updateSearchUI show the stored last-search time.
     */
    private int searchStatus = SEARCH_INIT_FROM_DB;

    private static final int SEARCH_INIT_FROM_DB = 0;

    private static final int SEARCH_RUNNING = 1;

    private static final int SEARCH_FINISHED = 2;

    private static final int SEARCH_STOPPED = 3;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private TextView tvInformation;

    private Button btStop;

    /**
     * Null until onCreateOptionsMenu runs, which is why setSearchButtons checks it before use.
     */
    private MenuItem btRefresh;

    private DataManager dataManager;

    private ViewPagerAdapter viewPagerAdapter;

    private MonetizationManager monetizationManager;

    /**
     * System auto-rotate setting read in onCreate, or -1 if it can't be read; the orientation is
     * locked and released only when it is 1.
     */
    private int isOrientationEnabled;
    /**
     * Locks the screen to its current orientation or releases it to the full sensor; from API 18
     * the platform's LOCKED mode does this directly.
     */
    protected void setLockScreenOrientation(boolean lockOrientation) {

        if (Build.VERSION.SDK_INT >= 18) {

            setRequestedOrientation(lockOrientation ?  ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        }
        else {
            // Before API 18 there is no LOCKED mode, so pin the orientation matching the current rotation
            if (lockOrientation) {
                switch (getWindowManager().getDefaultDisplay()
                        .getRotation()) {
                    case Surface.ROTATION_0:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        AppSettings.setTheme(getBaseContext(), this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_picker);
        setTitle("Select Music");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // With auto-rotate on, the screen is held in its current orientation while the picker is
        // open; onDestroy releases it under the same condition.
        isOrientationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
        if (isOrientationEnabled == 1)
            setLockScreenOrientation(true);

        // Restored values feed the updateSearchUI call at the end of onCreate and the SearchView
        // in onCreateOptionsMenu.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
            searchStatus = savedInstanceState.getInt(KEY_SEARCH_STATUS);
        }

        AdView adView = findViewById(R.id.ad_view);
        // Premium status updates from the monetization manager are written back to SharedValues;
        // reward callbacks are ignored.
        monetizationManager = new MonetizationManager(this, adView, SharedValues.getSharedValues(this).isPro());
        monetizationManager.addMonetizationListener(new MonetizationManager.MonetizationListener() {
            @Override
            public void onUserPremiumStatusUpdate(boolean b, int i) {
                SharedValues.getSharedValues(ActivityMusicPicker.this).setPro(b);
            }

            @Override
            public void onUserGotReward(RewardItem rewardItem) {

            }
        });

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        tvInformation = findViewById(R.id.tvInformation);
        btStop = findViewById(R.id.btStop);
        btStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task is stopped first and the UI then shows the stopped state with every tab
                // relabelled from the counts found so far.
                if (dataManager != null) {
                    dataManager.stopTask();
                }
                updateSearchUI(SEARCH_STOPPED, UPDATE_ALL_TABS);
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        dataManager = (DataManager) fragmentManager.findFragmentByTag(TAG_DATA_MANAGER);

        // Setup runs only for a newly created DataManager, so a recreated activity keeps its
        // existing directories and categories without adding them twice.
        if (dataManager == null) {
            dataManager = new DataManager();
            fragmentManager.beginTransaction().add(dataManager, TAG_DATA_MANAGER).commit();

            // Search roots are the external storage directory plus every readable directory
            // directly under /storage except /storage/emulated; listFiles returns null when the
            // folder can't be listed, hence the check.
            dataManager.addSearchDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
            File[] files = new File("/storage/").listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory() && file.canRead() && !file.getPath().equals("/storage/emulated"))
                        dataManager.addSearchDirectory(file);
                }
            }

            // Each category takes a label, a source type ("file", "ringtone" or "media_store") and
            // one or more values, such as file extensions; the order they are added gives the
            // index each tab uses as its position.
            dataManager.addCategory("MP3", "file", "mp3")
                    .addCategory("WAV", "file", "wav")
                    .addCategory("MIDI", "file", "mid")
                    .addCategory("AAC", "file", "aac")
                    .addCategory("FLAC", "file", "flac")
                    .addCategory("OGG", "file", "ogg")
                    .addCategory("MP4", "file", "mp4")
                    .addCategory("RINGTONE", "ringtone", "RingtoneManager.TYPE_RINGTONE")
                    .addCategory("NOTIFICATION", "ringtone", "RingtoneManager.TYPE_NOTIFICATION")
                    .addCategory("ALARM", "ringtone", "RingtoneManager.TYPE_ALARM")
                    .addCategory("MEDIA STORE EXTERNAL", "media_store", "MediaStore.Audio.Media.EXTERNAL_CONTENT_URI")
                    .addCategory("MEDIA STORE INTERNAL", "media_store", "MediaStore.Audio.Media.INTERNAL_CONTENT_URI")
                    .addCategory("OTHER FORMATS", "file", "3gp", "m4a", "ts", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "mkv");
        }

        // Tabs must exist before updateSearchUI, since setTabLabel reads them with getTabAt.
        setViewPagerAndTabLayout();
        updateSearchUI(searchStatus, UPDATE_ALL_TABS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        monetizationManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        monetizationManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        monetizationManager.onDestroy();
        // Releases the lock taken in onCreate, under the same auto-rotate condition.
        if (isOrientationEnabled == 1)
            setLockScreenOrientation(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.music_picker_menu, menu);
        // The refresh item is kept so setSearchButtons can hide it during a scan; onCreate's
        // earlier updateSearchUI ran before it existed, so setSearchButtons is called again at the
        // end of this method.
        btRefresh = menu.findItem(R.id.btRefresh);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke stores the query and refilters all categories; returning false
                // leaves the SearchView's default handling in place.
                searchQuery = newText;
                dataManager.filterAllCategory(searchQuery);
                return false;
            }
        });

        // A query restored after recreation is put back without submitting, the view expanded and
        // focus cleared.
        if (!searchQuery.equals("")) {
            searchView.setQuery(searchQuery, false);
            searchView.setIconified(false);
            searchView.clearFocus();
        }

        setSearchButtons();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.btRefresh:
                // A full rescan only starts after the user confirms the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("Scan music on your phone?")
                        .setMessage("This could take a while")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dataManager.executeSearchMusicTask();
                            }})
                        .setNegativeButton("Cancel",null)
                        .show();
                return true;

            case R.id.btSettings:
                Preferences.showSettingDialog(this, new Preferences.SettingsUpdateListener() {
                    @Override
                    public void onChanged() {
                        // Changed settings trigger a full refresh with no tab switch or scroll,
                        // since both arguments are UPDATE_ALL_TABS.
                        onAllDataChanged(UPDATE_ALL_TABS, UPDATE_ALL_TABS);
                    }
                });
                // Falls through to the superclass handler, unlike the other two cases.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // "Back to settings" leaves through the superclass, skipping this override; "Select music"
        // just closes the dialog; both store the checkbox so a ticked box stops the warning.
        if (Preferences.isShowBackPressedWarning(this)) {
            LayoutInflater inflater = getLayoutInflater();
            View alertSettingsLayout = inflater.inflate(R.layout.music_picker_alert_back_pressed, null);
            final CheckBox cb = alertSettingsLayout.findViewById(R.id.cbDoNotShowAgain);
            new AlertDialog.Builder(this)
                    .setTitle("Confirm back?")
                    .setView(alertSettingsLayout)
                    .setPositiveButton("Back to settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Preferences.setShowBackPressedWarning(ActivityMusicPicker.this, !cb.isChecked());
                            ActivityMusicPicker.super.onBackPressed();
                        }
                    })
                    .setNegativeButton("Select music", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Preferences.setShowBackPressedWarning(ActivityMusicPicker.this, !cb.isChecked());
                        }
                    })
                    .show();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SEARCH_QUERY, searchQuery);
        outState.putInt(KEY_SEARCH_STATUS, searchStatus);
    }

    @Override
    public void onAllDataChanged(int tab2update, int tab2select) {
        viewPagerAdapter.refresh();
        updateSearchUI(SEARCH_INIT_FROM_DB, UPDATE_ALL_TABS);
        if (tab2update != UPDATE_ALL_TABS) {
            viewPager.setCurrentItem(tab2update);
            if (tab2select != UPDATE_ALL_TABS)
                viewPagerAdapter.scrollTo(tab2update, tab2select - 1);
        }
    }

    @Override
    public void onAllDataChangedAfterFilter() {
        viewPagerAdapter.refresh();
        updateSearchUI(searchStatus, UPDATE_ALL_TABS);
    }

    @Override
    public void onDataChangedFromMusicStopOrError(int index) {
        // Only the affected tab's list is refreshed.
        viewPagerAdapter.refresh(index);
        // A track removed after an error changes the counts, so that tab's label and the info
        // line follow.
        updateSearchUI(searchStatus, index);
    }

    @Override
    public void onDataInserted(int index, int size) {
        // During a scan only the tab that gained items is refreshed and relabelled, and the status
        // moves to running.
        viewPagerAdapter.refresh(index, size);
        updateSearchUI(SEARCH_RUNNING, index);
    }

    @Override
    public void onSearchFinished() {
        updateSearchUI(SEARCH_FINISHED, UPDATE_ALL_TABS);
    }

    private String searchPath;
    @Override
    public void onDirectorySearch(String path) {
        // The path is stored for the "Searching:" line; tab labels are left alone.
        searchPath = path;
        updateSearchUI(SEARCH_RUNNING, UPDATE_NO_TABS);
    }

    /**
     * Builds one FragmentMusicListing per category and binds the tabs to the pager.
     */
    private void setViewPagerAndTabLayout() {
        viewPagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());

        // Each fragment finds its category through the KEY_INDEX argument, which equals its tab
        // position.
        for (int i = 0; i < dataManager.getCategoryCount(); i++) {
            Bundle b = new Bundle();
            b.putInt(FragmentMusicListing.KEY_INDEX, i);
            FragmentMusicListing fragmentMusicListing = new FragmentMusicListing();
            fragmentMusicListing.setArguments(b);
            viewPagerAdapter.addFragment(fragmentMusicListing);
            viewPager.setAdapter(viewPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    private void setTabLabel(int i) {
        TabLayout.Tab tab = tabLayout.getTabAt(i);
        // The label includes the category's item count as DataManager formats it.
        tab.setText(dataManager.getMusicCategoryLabelWithCount(i));
    }

    private void setTabLabels() {
        for (int i = 0; i < dataManager.getCategoryCount(); i++) {
            setTabLabel(i);
        }
    }

    private void setSearchButtons() {
        // Stop is shown only while a scan runs, and refresh only when none does.
        if (searchStatus == SEARCH_RUNNING) {
            btStop.setVisibility(View.VISIBLE);
            if (btRefresh != null)
                btRefresh.setVisible(false);
        }
        else {
            btStop.setVisibility(View.INVISIBLE);
            if (btRefresh != null)
                btRefresh.setVisible(true);
        }
    }

    /**
     * The single place that both sets searchStatus and redraws the info line, chosen tab labels
     * and buttons, so callers pass the new state and which tabs to relabel.
     */
    private void updateSearchUI(int state, int tab2update) {
        searchStatus = state;
        // Index 0 is the total found and index 1 the number matching the filter, as the messages
        // below use them.
        int[] dataInfo = dataManager.getAllMusicDataListRawAndFilteredSize();

        String info;
        switch (state) {
            case SEARCH_FINISHED:
                info = "Search finished: " + dataInfo[0] + " media found";
                break;
            case SEARCH_RUNNING:
                info = "Searching: " + searchPath + "\n" + dataInfo[0] + " media found";
                break;
            case SEARCH_STOPPED:
                info = "Search stopped: " + dataInfo[0] + " media found";
                break;
            default:
                // Formats the stored last-search time as day, short month name, year, then a
                // zero-padded 24-hour time, so hour 7 and minute 5 give "07:05".
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Preferences.getLastSearchTime(this));
                String[] monthNames = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
                String dateStr = calendar.get(Calendar.DAY_OF_MONTH) + " " +
                        monthNames[calendar.get(Calendar.MONTH)] + " " +
                        calendar.get(Calendar.YEAR) + ", ";

                String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                if (hour.length() == 1)
                    hour = "0" + hour;

                String min = String.valueOf(calendar.get(Calendar.MINUTE));
                if (min.length() == 1)
                    min = "0" + min;

                String timeStr = hour + ":" + min;
                info = dataInfo[0] + " media found.\nLast search: " + dateStr + timeStr;

                // Whole days elapsed by integer division of milliseconds by 86,400,000; 36 hours
                // gives 1 and "(1 day ago)", while under 24 hours adds nothing.
                int diffDays = (int) ((System.currentTimeMillis() - Preferences.getLastSearchTime(this)) / (1000 * 60 * 60 * 24));
                if (diffDays == 1) {
                    info = info + " (1 day ago)";
                }
                else if (diffDays > 1) {
                    info = info + " (" + diffDays + " days ago)";
                }

                break;
        }

        // The matched count is added only when the filter hides something, otherwise the line just
        // ends with a period.
        if (dataInfo[0] != dataInfo[1]) {
            info = info + ", " + dataInfo[1] + " filter matched.";
        }
        else {
            info = info + ".";
        }

        // UPDATE_NO_TABS skips labels, UPDATE_ALL_TABS relabels every tab, and any other value
        // relabels just that tab.
        if (tab2update != UPDATE_NO_TABS) {
            if (tab2update == UPDATE_ALL_TABS)
                setTabLabels();
            else
                setTabLabel(tab2update);
        }

        tvInformation.setText(info);
        setSearchButtons();
    }

    /**
     * Pass-through accessors to dataManager, taking a tab position as the category index.
     */
    int getCategoryCount() {
        return dataManager.getCategoryCount();
    }

    String getCategoryLabelWithCount(int index) {
        return dataManager.getMusicCategoryLabelWithCount(index);
    }

    MusicData getMusicDataFromFilteredList(int tab, int index) {
        return dataManager.getMusicDataFromFilteredList(tab, index);
    }

    int getDataSize(int tab) {
        return dataManager.getMusicDataListFilteredSize(tab);
    }

    String getSearchQuery() {
        return searchQuery;
    }

    void onUserAction(MusicData musicData, int categoryIndex, int listIndex) {
        if (!musicData.getLabel().equals("MP4")) {
            dataManager.onUserAction(musicData, categoryIndex, listIndex);
        }
        else {
            dataManager.onUserAction(musicData, categoryIndex, listIndex);
        }
    }

    /**
     * With a track, its URI is stored as the last selection and its parsed URI and name are
     * returned with RESULT_OK; with null the result is RESULT_CANCELED; the activity finishes
     * either way.
     */
    void sendResult(MusicData musicData) {
        Intent intent = new Intent();
        if (musicData != null) {
            Preferences.setLastSelectedUri(this, musicData.getUri());
            intent.setData(musicData.getUriParsed());
            intent.putExtra(KEY_RESULT, musicData.getName());
            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }
}
