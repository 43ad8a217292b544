/*
 * Mirrors the device's MediaStore music into the app's own provider tables on a background
 * executor. runSynchronization runs doInBackground on the disk executor for the instance made by
 * createInstance. That pass joins MediaStore tracks with Collection rows by id, deletes rows whose
 * track vanished (dropping their analysis too), and bulk-inserts new tracks, or every track in a
 * full sync. It then deletes MyMixes rows whose file no longer exists and ends with
 * mergePlaylists, which adds, renames, refreshes or deletes stored playlists and re-imports their
 * track order through a provider call. The fullSync and isRunning flags live on the instance and
 * are written by the worker task.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.CursorIdJoiner;
import com.evlevan.crossdj.providers.CrossContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SongsSynchronizer {
    /**
     * Set by createInstance; runSynchronization does nothing while it is null.
     */
    private static SongsSynchronizer sInstance;

    /**
     * Row count of the last pass's MediaStore track query, written on the worker thread.
     */
    public static int numberOfTracks;

    /**
     * Order matters: the copy loops store every column but the last by position, as strings under
     * its MediaStore name, and read the last one, _ID, as a long stored under track_id. With these
     * 14 entries, positions 0 to 12 are copied and position 13 becomes track_id.
     */
    private static final String[] columnNames = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.COMPOSER,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media._ID
    };

    /**
     * Chooses doFullSync or doPartialSync; runSynchronization overwrites it with its own argument
     * before each run.
     */
    private boolean fullSync = false;
    /**
     * Set and cleared inside the worker task and read by runSynchronization to skip a request
     * while a pass is flagged running; volatile so the caller's thread sees the worker's writes.
     */
    private volatile boolean isRunning = false;

    /**
     * Excludes tracks in the album named CrossDJRecords and tracks without a positive duration;
     * doInBackground ANDs this with the IS_MUSIC filter.
     */
    protected String tracksSelection = MediaStore.Audio.Media.ALBUM + " IS NOT 'CrossDJRecords' AND " +
            MediaStore.Audio.Media.DURATION + " > 0";

    Context applicationContext;

    /**
     * Keeps only the application context, so the static instance doesn't hold on to the context
     * passed in.
     */
    private SongsSynchronizer(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Replaces any earlier instance; runSynchronization has no effect until this has been called.
     */
    public static void createInstance(Context context) {
        sInstance = new SongsSynchronizer(context);
    }

    /**
     * Joins on MediaStore _ID against track_id. LEFT falls through into BOTH, so every MediaStore
     * track, whether new or already stored, is queued for insertion with all its columns. A RIGHT
     * result is a stored track no longer in MediaStore: its analysis is removed when a mix session
     * with an analyser exists, and its id is appended with a trailing comma, so ids 12 and 34 give
     * "12,34,".
     */
    private void doFullSync(ArrayList<ContentValues> valuesToInsert, StringBuilder idDeleteActionBuilder, Cursor cursorMediaStore, Cursor crossDJTracksCursor) {
        for (CursorIdJoiner.Result joinerResult : (new CursorIdJoiner(cursorMediaStore, crossDJTracksCursor,
                new int[]{cursorMediaStore.getColumnIndexOrThrow(MediaStore.Audio.Media._ID), crossDJTracksCursor.getColumnIndexOrThrow("track_id")}))) {
            switch (joinerResult) {
                case LEFT:
                    // handle case where a row in cursorA is unique
                case BOTH:
                    // handle case where a row with the same key is in both cursors
                    ContentValues contentValues = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; i++)
                        contentValues.put(columnNames[i], cursorMediaStore.getString(i));
                    contentValues.put("track_id", cursorMediaStore.getLong(columnNames.length - 1));
                    valuesToInsert.add(contentValues);
                    break;
                case RIGHT:
                    // handle case where a row in cursorB is unique
                    int indexId = crossDJTracksCursor.getColumnIndexOrThrow("track_id");
                    long mediastore_id = crossDJTracksCursor.getLong(indexId);
                    if (MixSession.getDjMixInstance() != null && MixSession.getDjMixInstance().analyser() != null) {
                        MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(mediastore_id));
                    }
                    idDeleteActionBuilder.append(mediastore_id);
                    idDeleteActionBuilder.append(",");
                    break;
            }
        }
    }

    /**
     * Both queries sort on the join key, Android _ID and android_playlist_id, because CursorJoiner
     * walks the two cursors in step. Columns are read by position. On the Android side: 0 id, 1
     * name, 2 date added, 3 date modified. On the stored side: 0 _id, 2 isModified, 3 name, 5 last
     * seen Android modification date. Ids gathered in playlist_ids have their member order
     * re-imported after the inserts and deletes.
     */
    private void mergePlaylists() {
        Cursor cursorMediaStorePlaylist = applicationContext.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME,
                        MediaStore.Audio.Playlists.DATE_ADDED,
                        MediaStore.Audio.Playlists.DATE_MODIFIED
                },
                null, null,
                MediaStore.Audio.Playlists._ID);

        // If Android playlists can't be queried, nothing is merged, inserted, deleted or imported.
        if (cursorMediaStorePlaylist == null) {
            return;
        }
        StringBuilder idsPlaylistDeleteActionBuilder = new StringBuilder();

        ArrayList<ContentValues> contentValueArrayList = new ArrayList<>();
        ArrayList<Long> playlist_ids = new ArrayList<>();

        Cursor crossDJPlaylists = applicationContext.getContentResolver().query(
                CrossMediaStore.Playlists.CONTENT_URI,
                new String[]{
                        "_id",
                        "android_playlist_id",
                        "isModified",
                        "name",
                        "isVisible",
                        "date_modified_from_android"
                },
                null, null,
                "android_playlist_id");

        if (crossDJPlaylists != null) {
            for (CursorJoiner.Result joinerResult : (new CursorJoiner(cursorMediaStorePlaylist,
                    new String[]{MediaStore.Audio.Playlists._ID},
                    crossDJPlaylists,
                    new String[]{"android_playlist_id"}))) {
                switch (joinerResult) {
                    // New Android playlist: queued for bulk insert with its id, name and dates,
                    // and queued for track import.
                    case LEFT:
                        // handle case where a row in cursorA is unique
                        ContentValues contentValues = new ContentValues();
                        long id = cursorMediaStorePlaylist.getLong(0);
                        contentValues.put("android_playlist_id", id);
                        contentValues.put("name", cursorMediaStorePlaylist.getString(1));
                        contentValues.put("date_modified_from_android", cursorMediaStorePlaylist.getInt(3));
                        contentValues.put("date_added", cursorMediaStorePlaylist.getInt(2));
                        contentValueArrayList.add(contentValues);
                        playlist_ids.add(id);
                        break;
                    // When the stored row's isModified is 0, its name follows Android's and its
                    // tracks are re-imported; a non-zero value leaves name and tracks alone.
                    // Separately, a changed Android modification date is stored and the row is
                    // made visible again. The update, matched on the stored _id, runs only if one
                    // of these applied.
                    case BOTH:
                        ContentValues valuesRenameToAdd = null;
                        boolean isModified = 0 != crossDJPlaylists.getInt(2);
                        if (!isModified /*if is not modified, so playlist has been renamed or not elsewhere*/) {
                            String title = cursorMediaStorePlaylist.getString(1);
                            if (!TextUtils.equals(title, crossDJPlaylists.getString(3))) {
                                valuesRenameToAdd = new ContentValues();
                                valuesRenameToAdd.put("name", title);
                            }
                            playlist_ids.add(cursorMediaStorePlaylist.getLong(0));
                        }
                        int androidDateModified = cursorMediaStorePlaylist.getInt(3);
                        int crossDjSyncDate = crossDJPlaylists.getInt(5);
                        if (androidDateModified != crossDjSyncDate) {
                            if (valuesRenameToAdd == null)
                                valuesRenameToAdd = new ContentValues();
                            valuesRenameToAdd.put("date_modified_from_android", androidDateModified);
                            valuesRenameToAdd.put("isVisible", 1);
                        }
                        if (valuesRenameToAdd != null) {
                            applicationContext.getContentResolver().update(
                                    CrossMediaStore.Playlists.CONTENT_URI,
                                    valuesRenameToAdd,
                                    "_id = ?",
                                    new String[]{String.valueOf(crossDJPlaylists.getLong(0))});
                        }
                        break;
                    case RIGHT:
                        // handle case where a row in cursorB is unique
                        if (crossDJPlaylists.getInt(2) == 0) {
                            long playlist_id = crossDJPlaylists.getLong(0);
                            idsPlaylistDeleteActionBuilder.append(playlist_id);
                            idsPlaylistDeleteActionBuilder.append(",");
                        }
                        break;
                }
            }
            crossDJPlaylists.close();
        }
        cursorMediaStorePlaylist.close();

        // Runs even with an empty list, including when the stored playlists couldn't be queried.
        applicationContext.getContentResolver().bulkInsert(
                CrossMediaStore.Playlists.CONTENT_URI,
                contentValueArrayList.toArray(new ContentValues[]{})
        );

        if (idsPlaylistDeleteActionBuilder.length() > 0) {
            // The trailing comma is cut off, so "5,9," becomes "_id IN (5,9 )".
            String deletePlaylistClause = "_id IN (" +
                    idsPlaylistDeleteActionBuilder.substring(0, idsPlaylistDeleteActionBuilder.length() - 1)
                    + " )";
            applicationContext.getContentResolver().delete(CrossMediaStore.Playlists.CONTENT_URI,
                    deletePlaylistClause, null);
        }

        ContentResolver contentResolver = applicationContext.getContentResolver();

        // The bundle and map are reused for every playlist. The map is cleared at the top of each
        // loop, and each provider call completes before the next clear. Entries are keyed by play
        // order, so when members share a play order only the last one read remains.
        Bundle b = new Bundle();
        HashMap<Integer, Long> playlistTrackOrder = new HashMap<>();

        for (long androidPlaylistId : playlist_ids) {
            playlistTrackOrder.clear();

            Cursor playlistCursor = contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", androidPlaylistId), new String[]{
                            MediaStore.Audio.Playlists.Members.AUDIO_ID,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                    },
                    null, null,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER);
            // A playlist whose members can't be queried is skipped and the rest still run.
            if (playlistCursor == null) {
                continue;
            }
            while (playlistCursor.moveToNext()) {
                int position = playlistCursor.getInt(1);
                long track_id = playlistCursor.getLong(0);
                playlistTrackOrder.put(position, track_id);
            }
            b.putSerializable("playlistTrackOrder", playlistTrackOrder);
            b.putLong("androidPlaylistId", androidPlaylistId);
            contentResolver.call(CrossMediaStore.PlaylistTracks.CONTENT_URI, CrossContentProvider.INSERT_FROM_ANDROID_PLAYLIST_METHOD, null, b);
            playlistCursor.close();
        }
    }

    /**
     * Returns at once when there is no instance or a pass is flagged running; otherwise the pass
     * and its flag updates run on the disk IO executor, not the calling thread.
     */
    public static void runSynchronization(final boolean isFullSync) {
        if (sInstance == null || sInstance.isRunning) {
            return;
        }
        CrossDJApplication.appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                sInstance.isRunning = true;
                sInstance.fullSync = isFullSync;
                sInstance.doInBackground();
                sInstance.isRunning = false;
            }
        });
    }

    /**
     * Runs in a fixed order: track join, deletes, inserts, mix cleanup, playlist merge. It always
     * returns null. A missing context or a failed MediaStore query ends the pass before any
     * change, so mixes and playlists are skipped too.
     */
    protected Void doInBackground() {
        if (applicationContext == null)
            return null;
        final ContentResolver contentResolver = applicationContext.getContentResolver();

        //Create an array to hold the rows to insert.
        final ArrayList<ContentValues> valuesToInsert = new ArrayList<>();
        //Collect the ids of tracks to delete.
        StringBuilder idToDelete = new StringBuilder();

        final Cursor cursorMediaStore = contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columnNames,
                MediaStore.Audio.Media.IS_MUSIC + " = 1" + " AND " + tracksSelection,
                null,
                MediaStore.Audio.Media._ID);
        if (cursorMediaStore == null) {
            return null;
        }
        // If this query returns null, the track join is skipped but mix cleanup and the playlist
        // merge still run.
        final Cursor crossDJTracksCursor = contentResolver.query(
                CrossMediaStore.Collection.CONTENT_URI,
                null,
                null,
                null, null);

        numberOfTracks = cursorMediaStore.getCount();

        if (crossDJTracksCursor != null) {
            if (fullSync) {
                doFullSync(valuesToInsert, idToDelete, cursorMediaStore, crossDJTracksCursor);
            } else {
                doPartialSync(valuesToInsert, idToDelete, cursorMediaStore, crossDJTracksCursor);
            }
            crossDJTracksCursor.close();
        }
        cursorMediaStore.close();

        // Delete the entries in the object that no longer exist
        if (idToDelete.length() > 0) {
            // Drops the trailing comma ("12,34," becomes "12,34") and passes the bare id list to a
            // provider method rather than building a where clause.
            String deleteTracksClause = idToDelete.substring(0, idToDelete.length() - 1).toString();
            Bundle b = new Bundle();
            b.putString("android_ids_string", deleteTracksClause);
            contentResolver.call(
                    CrossMediaStore.Collection.CONTENT_URI,
                    CrossContentProvider.MULTIPLE_DELETE_FROM_ANDROID_METHOD,
                    null,
                    b);
        }
        // Add new rows to the table
        if (!valuesToInsert.isEmpty()) {
            // Inserts are applied only after the deletes.
            contentResolver.bulkInsert(
                    CrossMediaStore.Collection.CONTENT_URI,
                    valuesToInsert.toArray(new ContentValues[valuesToInsert.size()]));
        }

        // Reused for MyMixes ids; a row is queued when no file exists at its _data path.
        idToDelete = new StringBuilder();
        final Cursor eaterCursor = contentResolver.query(
                CrossMediaStore.MyMixes.CONTENT_URI,
                null,
                null, null, null);

        if (eaterCursor != null) {
            if (eaterCursor.moveToFirst()) {
                int indexData = eaterCursor.getColumnIndex("_data");
                int indexId = eaterCursor.getColumnIndex("_id");
                do {
                    File f = new File(eaterCursor.getString(indexData));
                    if (!f.exists()) {
                        idToDelete.append(eaterCursor.getLong(indexId));
                        idToDelete.append(",");
                    }
                } while (eaterCursor.moveToNext());
            }
            eaterCursor.close();

            // Delete the entries in the object that no longer exist
            if (idToDelete.length() > 0) {
                String deleteTracksClause = "_id IN (" +
                        idToDelete.substring(0, idToDelete.length() - 1)
                        + " )";
                contentResolver.delete(CrossMediaStore.MyMixes.CONTENT_URI,
                        deleteTracksClause, null);
            }
        }
        // Playlists are merged last, after the collection has been updated.
        mergePlaylists();

        return null;
    }

    /**
     * Incremental variant: only MediaStore tracks with no stored row (LEFT) are inserted, and
     * tracks present on both sides are left as they are.
     */
    protected void doPartialSync(ArrayList<ContentValues> valuesToInsert, StringBuilder idDeleteActionBuilder, Cursor cursorMediaStore, Cursor crossDJTracksCursor) {
        for (CursorIdJoiner.Result joinerResult : (new CursorIdJoiner(cursorMediaStore, crossDJTracksCursor,
                new int[]{cursorMediaStore.getColumnIndexOrThrow(MediaStore.Audio.Media._ID), crossDJTracksCursor.getColumnIndexOrThrow("track_id")}))) {
            switch (joinerResult) {
                case LEFT:
                    // handle case where a row in cursorA is unique
                    ContentValues contentValues = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; i++)
                        contentValues.put(columnNames[i], cursorMediaStore.getString(i));
                    contentValues.put("track_id", cursorMediaStore.getLong(columnNames.length - 1));
                    valuesToInsert.add(contentValues);
                    break;
                case BOTH:
                    // handle case where a row with the same key is in both cursors
                    break;
                case RIGHT:
                    // handle case where a row in cursorB is unique
                    if (crossDJTracksCursor.getPosition() >= crossDJTracksCursor.getCount()) {
                        continue;
                    }
                    int indexId = crossDJTracksCursor.getColumnIndexOrThrow("track_id");
                    long mediastore_id = crossDJTracksCursor.getLong(indexId);
                    if (MixSession.getDjMixInstance() != null && MixSession.getDjMixInstance().analyser() != null) {
                        MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(mediastore_id));
                    }
                    idDeleteActionBuilder.append(mediastore_id);
                    idDeleteActionBuilder.append(",");
                    break;
            }
        }
    }

    /**
     * runSynchronization sets this flag from its own argument before each run, replacing any value
     * set here.
     */
    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }
}
