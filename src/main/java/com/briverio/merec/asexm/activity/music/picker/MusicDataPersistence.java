/*
 * Wraps one Room database, named "music_data", that holds MusicData rows. The constructor starts
 * an asynchronous read of all rows and keeps the result, then tells its DbListener on the main
 * thread. Insert, delete and clear each run in their own AsyncTask; only the clear reports back
 * when it finishes. Because these tasks use execute(), they run one after another in the order
 * they were submitted.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

@SuppressWarnings("unused")
public class MusicDataPersistence {

    private MusicPickerRoomDatabase db;
    /**
     * Set once, when the first read finishes; later inserts and deletes do not update this list.
     */
    private List<MusicData> musicDataList;

    interface DbListener {
        void onReadFinished();
    }

    @Database(entities = MusicData.class, version = 1, exportSchema = false)
    abstract static class MusicPickerRoomDatabase extends RoomDatabase {

        abstract MusicDataDAO musicDataDAO();

        private static MusicPickerRoomDatabase musicPickerRoomDatabase;

        /**
         * Creates a single database per process, using the application context so no activity is
         * held by the static field.
         */
        static MusicPickerRoomDatabase getDatabase(final Context context) {

            if (musicPickerRoomDatabase == null) {
                synchronized (MusicPickerRoomDatabase.class) {
                    if (musicPickerRoomDatabase == null) {
                            musicPickerRoomDatabase = Room.databaseBuilder(
                                    context.getApplicationContext(),
                                    MusicPickerRoomDatabase.class,
                                    "music_data")
                                    .build();
                    }
                }
            }
            return musicPickerRoomDatabase;
        }
    }

    @Dao
    interface MusicDataDAO {

        @Insert
        long insert(MusicData musicData);

        @Delete
        void delete(MusicData musicData);

        @Query("DELETE FROM MusicData")
        void clear();

        @Query("SELECT * FROM MusicData")
        List<MusicData> getMusicDataList();

        /**
         * Passing one label into IN (:label) makes this work like an equality match on that label.
         */
        @Query("SELECT * FROM MusicData WHERE label IN (:label)")
        List<MusicData> getMusicDataList(String label);
    }


    /**
     * The read starts right away, so the caller must be ready for onReadFinished, which runs on
     * the main thread after the read.
     */
    MusicDataPersistence(Context context, final DbListener listener) {
        db = MusicPickerRoomDatabase.getDatabase(context);

        new ReadAsyncTask(db, new ReadAsyncTask.AsyncTaskListener() {
            @Override
            public void onPostExecute(List<MusicData> musicDataList) {

                MusicDataPersistence.this.musicDataList = musicDataList;

                if (listener != null) {
                    listener.onReadFinished();
                }
            }
        }).execute();

    }

    /**
     * Returns null until the read has finished and onReadFinished has been called.
     */
    List<MusicData> getAllMusicDataDb() {
        return musicDataList;
    }

    void insert(MusicData musicData) {
        new InsertAsyncTask(db).execute(musicData);
    }

    void delete(MusicData musicData) {
        new DeleteAsyncTask(db).execute(musicData);
    }

    /**
     * The listener runs on the main thread after the DELETE, so it is safe to start work there
     * that inserts new rows.
     */
    void clearAll(ClearAsyncTask.ClearListener listener) {
        new ClearAsyncTask(db, listener).execute();
    }

    static class ClearAsyncTask extends AsyncTask<Void, Void, Void> {

        interface ClearListener {
            void onFinished();
        }

        private MusicPickerRoomDatabase db;
        private ClearListener listener;

        ClearAsyncTask(MusicPickerRoomDatabase db, ClearListener listener) {
            this.db = db;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            db.musicDataDAO().clear();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    private static class InsertAsyncTask extends AsyncTask<MusicData, Void, Void> {

        private MusicPickerRoomDatabase db;

        InsertAsyncTask(MusicPickerRoomDatabase db) {
            this.db = db;
        }

        @Override
        protected Void doInBackground(MusicData... musicData) {

            for (MusicData md : musicData) {

                // The generated id is kept, so a later delete of this item finds its row.
                md.id = (int) db.musicDataDAO().insert(md);
            }

            return null;
        }
    }

    private static class ReadAsyncTask extends AsyncTask<Void, Void, List<MusicData>> {

        interface AsyncTaskListener {
            void onPostExecute(List<MusicData> musicData);
        }

        AsyncTaskListener listener;
        MusicPickerRoomDatabase db;

        ReadAsyncTask(MusicPickerRoomDatabase db, AsyncTaskListener listener) {
            this.listener = listener;
            this.db = db;
        }

        @Override
        protected List<MusicData> doInBackground(Void... voids) {
            // Runs on a background thread, since Room does not allow queries on the main thread by
            // default.
            return db.musicDataDAO().getMusicDataList();
        }

        @Override
        protected void onPostExecute(List<MusicData> musicData) {

            if (listener != null) {
                listener.onPostExecute(musicData);
            }
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<MusicData, Void, Void> {

        private MusicPickerRoomDatabase db;

        DeleteAsyncTask(MusicPickerRoomDatabase db) {
            this.db = db;
        }

        @Override
        protected Void doInBackground(MusicData... musicData) {

            for (MusicData md : musicData) {

                // Room's @Delete matches rows by primary key, so an item whose id was never set
                // matches no row.
                db.musicDataDAO().delete(md);
            }

            return null;
        }
    }


}
