/*
 * Prepares a Robolectric device for the picker tests. It resets static singletons so that each
 * test gets a fresh database, preferences and shared values. It registers a content provider for
 * the "media" authority and creates files with metadata on external storage for the scan to find.
 * The helpers reach views through the toolbar menu, the view pager and the recycler views. The
 * wait helpers poll by running main-looper tasks until a condition holds, because the scan runs on
 * another thread and its results arrive through the main looper.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.briverio.merec.asexm.R;
import com.briverio.merec.asexm.helper.SharedValues;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the picker as Android does, with the device's storage, ringtones and media store as test
 * input, and waits on the main looper for the picker's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PickerTestBase {

    Application context;
    File storage;

    @Before
    public void setUpDevice() throws Exception {
        // This is the application that the picker and its singletons see during the test.
        context = RuntimeEnvironment.getApplication();
        // Static caches outlive a test in one sandbox: point them at this test's files.
        clearStatic(MusicDataPersistence.MusicPickerRoomDatabase.class, "musicPickerRoomDatabase");
        clearStatic(Preferences.class, "sharedPreferences");
        clearStatic(SharedValues.class, "sharedValues");
        // Rows are cleared and the gate is given a count of zero, so by default each provider
        // query returns at once; a test may close the gate afterwards.
        MediaProvider.rows.clear();
        MediaProvider.gate = new CountDownLatch(0);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Uses reflection to null a private static field, so the next getter builds a fresh instance
     * for this test.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A file on the device's storage whose metadata gives the title and duration. */
    File addFile(String path, String title, long durationMs) throws Exception {
        File file = new File(storage, path);
        // The file stays empty; the metadata shadow supplies its title and duration.
        file.getParentFile().mkdirs();
        file.createNewFile();
        addMetadata(Uri.fromFile(file), title, durationMs);
        return file;
    }

    void addMetadata(Uri uri, String title, long durationMs) {
        // The metadata is keyed by the data source of this URI, so the picker must read the track
        // through the same URI to find it.
        DataSource source = DataSource.toDataSource(context, uri);
        // A null title leaves only the duration, as for the media store row in the filter test.
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    ActivityController<ActivityMusicPicker> startPicker() {
        // setup runs the activity through create, start, resume and visible.
        ActivityController<ActivityMusicPicker> controller = Robolectric.buildActivity(ActivityMusicPicker.class).setup();
        waitForScanEnd(controller.get());
        return controller;
    }

    /** Waits until the scan has finished. */
    void waitForScanEnd(ActivityMusicPicker activity) {
        waitForInfo(activity, "Search finished");
    }

    void waitForInfo(final ActivityMusicPicker activity, final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches a substring, so partial text such as "1 media found" works while the
                // scan is still running.
                return info(activity).contains(text);
            }
        });
    }

    void waitForRoomRows(final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return roomRows().size() == count;
            }
        });
    }

    /**
     * Polls up to 2000 times with 5 ms sleeps, running queued main-looper tasks before each check
     * so that posted background results are delivered. An exception from the condition becomes an
     * AssertionError, and a condition that never holds fails the test with "timed out".
     */
    void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 2000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    static Menu menu(ActivityMusicPicker activity) {
        // The support action bar is a Toolbar with the id action_bar, and its menu holds the
        // search and button items.
        return activity.<Toolbar>findViewById(R.id.action_bar).getMenu();
    }

    static SearchView searchView(ActivityMusicPicker activity) {
        return (SearchView) menu(activity).findItem(R.id.app_bar_search).getActionView();
    }

    static void clickMenu(ActivityMusicPicker activity, int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /** The rows that Room holds, read off the main thread as Room requires. */
    List<MusicData> roomRows() throws Exception {
        // Room rejects queries on the main thread, so the read runs on a new single-thread
        // executor and get blocks until it returns.
        return Executors.newSingleThreadExecutor().submit(new Callable<List<MusicData>>() {
            @Override
            public List<MusicData> call() {
                return MusicDataPersistence.MusicPickerRoomDatabase.getDatabase(context).musicDataDAO().getMusicDataList();
            }
        }).get();
    }

    static String info(ActivityMusicPicker activity) {
        return ((TextView) activity.findViewById(R.id.tvInformation)).getText().toString();
    }

    static RecyclerView list(ActivityMusicPicker activity, int tab) {
        // Selecting the tab and idling makes the pager create that tab's fragment.
        activity.<android.support.v4.view.ViewPager>findViewById(R.id.viewPager).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:" followed by the pager id and
        // the position.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab);
        return fragment.getView().findViewById(R.id.rvMusicList);
    }

    static View row(ActivityMusicPicker activity, int tab, int position) {
        RecyclerView list = list(activity, tab);
        // Idling again lets the RecyclerView lay out; findViewHolderForAdapterPosition only finds
        // rows that have been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String tabLabel(ActivityMusicPicker activity, int tab) {
        return activity.<TabLayout>findViewById(R.id.tabLayout).getTabAt(tab).getText().toString();
    }

    /**
     * Ringtone and media store rows for the "media" authority; volume is "internal" or
     * "external", flag the ringtone kind (is_ringtone, is_notification, is_alarm) or null.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each row holds volume, flag, id, title and path, in the order that add stores them.
         */
        static final List<String[]> rows = new ArrayList<>();
        /** Holds a scan at its ringtone pass, after the files, until the test opens it. */
        static CountDownLatch gate;

        static void add(String volume, String flag, String id, String title, String path) {
            rows.add(new String[]{volume, flag, id, title, path});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // Blocks the scan's thread, not the main thread, until the gate opens; if
                // interrupted, it restores the flag and answers anyway.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A selection marks a ringtone query, which gets the caller's projection; media store
            // queries get four fixed columns.
            boolean ringtones = selection != null;
            String[] columns = ringtones ? projection : new String[]{"_id", "_display_name", "title", "_data"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] row : rows) {
                // The first path segment of the URI names the volume, and rows of other volumes
                // are skipped. A ringtone query also skips rows with no flag or whose flag doesn't
                // appear in the selection, so a selection naming is_alarm returns only alarm rows.
                if (!uri.getPathSegments().get(0).equals(row[0]) || ringtones && (row[1] == null || !selection.contains(row[1]))) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Columns not listed here stay null.
                    switch (columns[i]) {
                        case "_id": values[i] = row[2]; break;
                        case "title": case "title_key": values[i] = row[3]; break;
                        // The display name is the last path segment: "/sdcard/loud.mp3" gives
                        // "loud.mp3".
                        case "_display_name": values[i] = new File(row[4]).getName(); break;
                        case "_data": values[i] = row[4]; break;
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
