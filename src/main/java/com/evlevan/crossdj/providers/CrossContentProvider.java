/*
 * Exposes the app's SQLite music tables (collection, myMixes, collectionCloud, history,
 * historyTracks, samplePacks, automixQueue, Playlists, PlaylistSongs) to other components through
 * content URIs. A static UriMatcher turns each URI into an integer code. Every operation switches
 * on that code to pick a table and to add filters taken from the URI path, using the database
 * helper built in onCreate. The two ordered lists, the automix queue and playlist songs, keep a
 * play_order column; deletes, moves and the custom call() methods renumber it so the orders stay
 * contiguous. Queue, history-track and playlist-track reads join their ref_id/ref_table pairs back
 * to the source song tables, and every write notifies observers of the URI it touched.
 */
package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrossContentProvider extends ContentProvider {

    /**
     * Read once by the static block when the class initializes, so assigning this non-final field
     * later does not change which URIs the matcher accepts.
     */
    public static String AUTHORITY = "com.evlevan.crossdj.providers.CrossContentProvider";

    /**
     * Match codes returned by sUriMatcher; every CRUD method and getQueryParameters switches on
     * them, so each code must stay unique.
     */
    private static final int COLLECTION = 1;
    private static final int COLLECTION_ID = 2;
    private static final int COLLECTION_ALBUM_ID = 3;
    private static final int MYMIXES = 4;
    private static final int MYMIXES_ID = 5;
    private static final int COLLECTIONCLOUD = 6;
    private static final int COLLECTIONCLOUD_ID = 7;
    private static final int HISTORY = 8;
    private static final int HISTORY_ID = 9;

    /**
     * History-track URIs nest under a history row, and path segment 1 always carries that history
     * id for these three codes.
     */
    private static final int HISTORY_TRACKS = 10;
    private static final int HISTORY_TRACKS_ID = 11;
    private static final int HISTORY_TRACKS_REF_TABLE = 12;

    private static final int SAMPLE_PACKS = 13;
    private static final int AUTOMIX_QUEUE = 14;
    private static final int AUTOMIX_QUEUE_ID = 15;

    private static final int PLAYLISTS = 16;
    private static final int PLAYLISTS_TRACKS_ID = 17;

    /**
     * Song column names offered to callers as a projection; each name is read elsewhere in this
     * class as a column of the collection table.
     */
    public static final String[] defaultSongColumns = {
            "_id",
            "track_id",
            "title",
            "artist",
            "artist_id",
            "duration",
            "bpm",
            "harmonic_key",
            "_data",
            "album_id",
            "album",
            "cover_art"
    };

    /**
     * Keys passed as the method argument of ContentResolver.call and compared in call() with
     * TextUtils.equals.
     */
    public static String INSERT_AUTOMIX_TRACKS_METHOD = "insert_automix_tracks";
    public static String MOVE_AUTOMIX_TRACKS_METHOD = "move_automix_tracks";
    public static String DELETE_AUTOMIX_TRACKS_METHOD = "delete_automix_tracks";

    public static String INSERT_FROM_ANDROID_PLAYLIST_METHOD = "insert_from_android_playlist";

    public static String MULTIPLE_DELETE_FROM_ANDROID_METHOD = "multiple_delete_from_android";


    /**
     * Shared by all instances and filled once in the static block; match() returns NO_MATCH (-1)
     * for unknown URIs, which every switch sends to a throwing default branch.
     */
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "collection", COLLECTION);
        sUriMatcher.addURI(AUTHORITY, "collection/#", COLLECTION_ID);
        sUriMatcher.addURI(AUTHORITY, "collection/album/#", COLLECTION_ALBUM_ID);
        sUriMatcher.addURI(AUTHORITY, "myMixes", MYMIXES);
        sUriMatcher.addURI(AUTHORITY, "myMixes/#", MYMIXES_ID);
        sUriMatcher.addURI(AUTHORITY, "collectionCloud", COLLECTIONCLOUD);
        sUriMatcher.addURI(AUTHORITY, "collectionCloud/#", COLLECTIONCLOUD_ID);
        sUriMatcher.addURI(AUTHORITY, "history", HISTORY);
        sUriMatcher.addURI(AUTHORITY, "history/#", HISTORY_ID);
        // '#' matches only a numeric segment and '*' matches any text, so history/3/tracks,
        // history/3/collection/tracks and history/3/tracks/9 each resolve to a different code.
        sUriMatcher.addURI(AUTHORITY, "history/#/tracks", HISTORY_TRACKS);
        sUriMatcher.addURI(AUTHORITY, "history/#/*/tracks", HISTORY_TRACKS_REF_TABLE);
        sUriMatcher.addURI(AUTHORITY, "history/#/tracks/#", HISTORY_TRACKS_ID);
        sUriMatcher.addURI(AUTHORITY, "samplePacks", SAMPLE_PACKS);
        sUriMatcher.addURI(AUTHORITY, "automixQueue", AUTOMIX_QUEUE);
        sUriMatcher.addURI(AUTHORITY, "automixQueue/#", AUTOMIX_QUEUE_ID);
        // Path matching is case-sensitive, so these two tables are reached only through the
        // capitalised segments "Playlists" and "PlaylistSongs".
        sUriMatcher.addURI(AUTHORITY, "Playlists", PLAYLISTS);
        sUriMatcher.addURI(AUTHORITY, "PlaylistSongs/#", PLAYLISTS_TRACKS_ID);
        // Both playlist-song forms share one code. In the two-number form, segment 1 is the
        // playlist id and the last segment is the position read by update's move, whereas insert,
        // delete and getQueryParameters read the last segment as the playlist id, so they expect
        // the one-number form.
        sUriMatcher.addURI(AUTHORITY, "PlaylistSongs/#/#", PLAYLISTS_TRACKS_ID);
    }

    /**
     * Set in onCreate and used by every method that reads or writes, so none of them can run
     * before onCreate.
     */
    private CrossMediaStore crossMediaDb;

    /**
     * Writes all rows in one transaction. Collection rows that conflict are updated in place by
     * track_id, rows of child tables receive their parent id from the URI, and all other rows
     * replace any conflicting row. An SQLiteException rolls back the whole batch and makes the
     * method return 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        int numInserted = 0;
        int match = sUriMatcher.match(uri);
        String table;
        // Stays null except for the two child tables. A non-null value selects the branch that
        // stamps the parent id onto every row.
        String parentReferenceColumn = null;
        switch (match) {
            case COLLECTION:
                table = "collection";
                break;
            case MYMIXES:
                table = "myMixes";
                break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                break;
            case HISTORY:
                table = "history";
                break;
            case PLAYLISTS_TRACKS_ID:
                table = "PlaylistSongs";
                parentReferenceColumn = "playlist_id";
                break;
            case HISTORY_TRACKS:
                table = "historyTracks";
                parentReferenceColumn = "history_id";
                break;
            case PLAYLISTS:
                table = "Playlists";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = crossMediaDb.getWritableDatabase();

        // A single transaction makes the batch all-or-nothing and avoids one commit per row.
        db.beginTransaction();
        try {
            if (match == COLLECTION) {
                for (ContentValues value : values) {
                    // CONFLICT_IGNORE makes insertWithOnConflict return -1 when a unique
                    // constraint blocks the row, and that is how an already-known track is
                    // detected.
                    long rId = db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_IGNORE);
                    if (rId <= 0) {
                        // The existing row is located by its track_id. The key is then removed so
                        // the update rewrites every other column but leaves the match key alone;
                        // this changes the caller's ContentValues object.
                        long _id = value.getAsLong("track_id");
                        value.remove("track_id");
                        db.update(table, value, "track_id = ? ", new String[]{_id + ""});
                    }
                }
            } else if (!TextUtils.isEmpty(parentReferenceColumn)) {
                // Segment 1 is the parent id: "7" for PlaylistSongs/7 and "3" for
                // history/3/tracks.
                String parentId = uri.getPathSegments().get(1);
                for (ContentValues value : values) {

                    // Stamping the parent id here means callers may leave it out of each row. The
                    // put writes into the caller's ContentValues.
                    value.put(parentReferenceColumn, parentId);
                    db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else {
                for (ContentValues value : values) {
                    db.insertWithOnConflict(table, null, value, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Observers are notified after the transaction is marked successful but before it
            // ends. Because notifyChange does not re-read the data, the order makes no difference
            // to what is stored.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            // The count is the number of values passed in, not the number of new rows. A batch of
            // 3 collection rows where 2 fell back to an update still reports 3.
            numInserted = values.length;
        } catch (SQLiteException e) {
            // The transaction is not marked successful, so endTransaction in finally rolls back
            // every row already written and numInserted stays 0.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return numInserted;
    }


    /**
     * Runs one of the custom operations named by the *_METHOD keys and then returns super.call,
     * which returns null in ContentProvider, so callers get no result Bundle. Unrecognised method
     * names do no work.
     */
    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (TextUtils.equals(method, INSERT_AUTOMIX_TRACKS_METHOD)) {
            SQLiteDatabase db = crossMediaDb.getWritableDatabase();
            // Each queue insert inside addToQueueFrom runs without an enclosing transaction, so
            // the rows appear one by one.
            addToQueueFrom(extras, db);
        } else if (TextUtils.equals(method, INSERT_FROM_ANDROID_PLAYLIST_METHOD)) {
            SQLiteDatabase db = crossMediaDb.getWritableDatabase();
            // The map's keys are playlist positions, used as play_order, and its values are
            // media-store track ids that are matched against collection.track_id.
            HashMap<?, ?> trackIdsAndOrder = (HashMap<?, ?>) extras.getSerializable("playlistTrackOrder");
            long android_playlist_id = extras.getLong("androidPlaylistId");

            db.beginTransaction();
            String SQL;

            // Clearing the playlist first makes the map replace the playlist's content instead of
            // adding to it.
            SQL = "DELETE FROM PlaylistSongs WHERE playlist_id = (SELECT _id FROM Playlists WHERE android_playlist_id = ?)";
            db.execSQL(SQL, new String[]{String.valueOf(android_playlist_id)});

            // HashMap iteration order is undefined, but play_order comes from each key, so the
            // order of the inserts does not affect the resulting order.
            for (Map.Entry<?, ?> item : trackIdsAndOrder.entrySet()) {
                Object songAndroidId = item.getValue();
                Object trackNumber = item.getKey();
                try {
                    SQL = "INSERT OR REPLACE INTO PlaylistSongs(playlist_id, ref_table, play_order, ref_id)" +
                            " VALUES" +
                            "(" +
                            "(SELECT _id FROM Playlists WHERE android_playlist_id = ?), " +
                            " ?, " + " ?, " +
                            "(SELECT _id FROM collection WHERE track_id = " + songAndroidId + " ))";

                    // The bind order follows the placeholders: the android playlist id for the
                    // Playlists subselect, then ref_table "collection", then the position as
                    // play_order.
                    db.execSQL(SQL,
                            new String[]{
                                    String.valueOf(android_playlist_id),
                                    "collection",
                                    String.valueOf(trackNumber)});
                } catch (SQLException e) {
                    // a track that cannot be inserted is skipped
                }
            }

            // The delete and every successful insert commit together.
            db.setTransactionSuccessful();
            db.endTransaction();
        } else if (TextUtils.equals(method, MULTIPLE_DELETE_FROM_ANDROID_METHOD)) {
            // Deletes collection rows by their media-store track ids. It first removes their
            // entries from playlists whose isModified flag is 1 and closes the gaps in those
            // playlists' play_order; entries in other playlists are left as they are.
            SQLiteDatabase db = crossMediaDb.getWritableDatabase();
            if (extras == null) {
                return null;
            }
            // The ids arrive as one comma-separated string. For example, "12, 15,,20" becomes
            // ["12","15","20"] and then the placeholders "?,?,?".
            String android_ids = extras.getString("android_ids_string");
            List<String> androidIdList = splitIdList(android_ids);
            String idPlaceholders = TextUtils.join(",", Collections.nCopies(androidIdList.size(), "?"));
            String[] idArgs = androidIdList.toArray(new String[0]);
            List<String> selectArgs = new ArrayList<>();
            // "1" binds the isModified placeholder, which comes first in the SQL; the ids follow
            // in placeholder order.
            selectArgs.add("1");
            selectArgs.addAll(androidIdList);


            db.beginTransaction();
            try {
                // Processing entries in descending play_order keeps every stored order valid. With
                // entries at orders 5 and 2, removing 5 first shifts only rows above 5, so the 2
                // read from the cursor still points at the right row. Ascending order would move
                // the row at 5 down to 4 before it was handled.
                Cursor selectedTracks = db.rawQuery("SELECT PlaylistSongs._id, playlist_id, play_order" +
                                " FROM PlaylistSongs, Playlists" +
                                " WHERE Playlists._id = playlist_id" +
                                " AND isModified= ?" +
                                " AND ref_id IN " +
                                "(SELECT _id FROM collection WHERE track_id IN (" + idPlaceholders + ")" +
                                ") ORDER BY play_order DESC", selectArgs.toArray(new String[0]));

                if (selectedTracks != null) {
                    while(selectedTracks.moveToNext()) {
                        long playlist_id = selectedTracks.getLong(1);
                        int play_order = selectedTracks.getInt(2);

                        // Rows above the deleted order in the same playlist move down by one. The
                        // entry itself is deleted by _id, so it is found even after the
                        // renumbering.
                        updatePlayOrderAfterDeletion("PlaylistSongs", db, "play_order", "playlist_id = ?", new String[]{String.valueOf(playlist_id)}, play_order);
                        db.delete("PlaylistSongs", "_id = ? ", new String[]{String.valueOf(selectedTracks.getLong(0))});
                    }

                    selectedTracks.close();
                }

                // The collection rows go last because the playlist scan above finds entries
                // through the collection rows' track_id.
                db.delete("collection", "track_id IN (" + idPlaceholders + ")", idArgs);


                // The renumbering and both deletes commit together. An exception skips this line,
                // and the finally block then rolls everything back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return super.call(method, arg, extras);
    }

    /**
     * Chooses the table from the URI and narrows the caller's where with the URI's ids. For queue
     * and single playlist-song deletes it first closes the play_order gap left by the removed row.
     * It returns the number of rows deleted and notifies the request URI.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int rowsDeleted = 0;
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        String table;
        int matchUri = sUriMatcher.match(uri);
        switch (matchUri) {
            case COLLECTION:
                table = "collection";
                break;
            case COLLECTION_ID:
                table = "collection";
                where = DatabaseUtils.concatenateWhere(where, "_id = " + uri.getLastPathSegment());
                break;
            case MYMIXES:
                table = "myMixes";
                break;
            case MYMIXES_ID:
                table = "myMixes";
                where = DatabaseUtils.concatenateWhere(where, "_id = " + uri.getLastPathSegment());
                break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                break;
            case COLLECTIONCLOUD_ID:
                table = "collectionCloud";
                where = DatabaseUtils.concatenateWhere(where, "_id = " + uri.getLastPathSegment());
                break;
            case HISTORY:
                table = "history";
                break;
            case HISTORY_ID:
                table = "history";
                where = DatabaseUtils.concatenateWhere(where, "_id = " + uri.getLastPathSegment());
                break;
            case HISTORY_TRACKS_REF_TABLE:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS:
                table = "historyTracks";
                if (where != null) {
                    where += " AND history_id =?";
                } else {
                    where = "history_id =?";
                }
                // URI values are appended after the caller's args, matching the order in which
                // their "?" were added to the where. For history/3/collection/tracks the segments
                // are [history, 3, collection, tracks], so get(1) is "3" and get(2) is
                // "collection"; for history/3/tracks/9, get(3) is "9".
                whereArgs = combine(whereArgs, uri.getPathSegments().get(1));

                if (matchUri == HISTORY_TRACKS_REF_TABLE) {
                    where += " AND ref_table =?";
                    whereArgs = combine(whereArgs, uri.getPathSegments().get(2));
                }

                if (matchUri == HISTORY_TRACKS_ID) {
                    where += " AND _id =?";
                    whereArgs = combine(whereArgs, uri.getPathSegments().get(3));
                }
                break;
            case SAMPLE_PACKS:
                table = "samplePacks";
                break;
            case AUTOMIX_QUEUE:
                table = "automixQueue";
                break;
            // Reads the play_order of the row to be deleted so the rows after it can move down. If
            // no row matches, the method returns 0 without deleting anything or notifying.
            case AUTOMIX_QUEUE_ID: {
                where = DatabaseUtils.concatenateWhere(where, "_id = ?");
                whereArgs = combine(whereArgs, uri.getLastPathSegment());

                table = "automixQueue";
                Cursor rCursor = db.query("automixQueue", new String[]{"play_order"}, where, whereArgs, null, null, null);

                if (rCursor == null) {
                    return rowsDeleted;
                }
                if (rCursor.moveToFirst()) {
                    int play_order = rCursor.getInt(0);
                    rCursor.close();
                    // There is no scope filter, so the whole queue is renumbered. With orders 1 to
                    // 5 and order 3 deleted, rows 4 and 5 become 3 and 4, and the target row,
                    // still matched by _id, is removed by the delete below.
                    updatePlayOrderAfterDeletion("automixQueue", db, "play_order", null, null, play_order);
                } else {
                    rCursor.close();
                    return rowsDeleted;
                }
                break;
            }
            case PLAYLISTS:
                table = "Playlists";
                break;
            case PLAYLISTS_TRACKS_ID: {
                table = "PlaylistSongs";
                // only the caller's own selection tells whether a single entry is removed
                boolean removesSingleEntry = where != null && where.contains("_id");
                where = DatabaseUtils.concatenateWhere(where, "playlist_id = ?");
                // Here the last segment is read as the playlist id, which fits the one-number
                // PlaylistSongs/# form.
                whereArgs = combine(whereArgs, uri.getLastPathSegment());

                if (removesSingleEntry) {
                    // Only the first matching row's play_order is used, so the renumbering matches
                    // the removal of exactly one entry.
                    Cursor plCursor = db.query("PlaylistSongs", new String[]{"play_order"}, where, whereArgs, null, null, null);

                    if (plCursor == null) {
                        return rowsDeleted;
                    }
                    if (plCursor.moveToFirst()) {
                        int play_order = plCursor.getInt(0);
                        plCursor.close();
                        // The shift is limited to the same playlist, so other playlists keep their
                        // orders.
                        updatePlayOrderAfterDeletion("PlaylistSongs", db, "play_order", "playlist_id = ?", new String[]{uri.getLastPathSegment()}, play_order);
                    } else {
                        plCursor.close();
                        return rowsDeleted;
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Every case that breaks out of the switch ends here with the table and the combined where
        // chosen above.
        rowsDeleted = db.delete(table, where, whereArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    /**
     * Only the list URIs below have a MIME type. Single-row URIs, sample packs, the automix queue
     * and playlist songs all throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case COLLECTION:
            case MYMIXES:
            case COLLECTIONCLOUD:
            case HISTORY:
            case HISTORY_TRACKS:
                return "vnd.android.cursor.dir/vnd.cross.medias";
            case PLAYLISTS:
                return "vnd.android.cursor.dir/vnd.evlevan.medias";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row and returns a URI for it. Some tables return the request URI unchanged when
     * no row id comes back, and insertOrThrow lets constraint errors reach the caller, except for
     * history tracks.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues rValues;
        if (values != null) {
            // Copying the values means the parent ids put below never change the caller's
            // ContentValues.
            rValues = new ContentValues(values);
        } else {
            rValues = new ContentValues();
        }


        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        String table;
        String nullColumnHack = null;
        long id;
        int matchUri = sUriMatcher.match(uri);
        switch (matchUri) {
            case SAMPLE_PACKS: {
                table = "samplePacks";
                // insertOrThrow raises SQLException on a constraint failure. Otherwise a positive
                // row id produces a URI under the sample-packs content URI.
                id = db.insertOrThrow(table, nullColumnHack, rValues);
                if (id > 0) {
                    Uri insertUri = ContentUris.withAppendedId(CrossMediaStore.SamplePacks.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                return uri;
            }
            case COLLECTION:
                table = "collection";
                // A conflicting collection row is ignored and returns -1, so the method returns
                // the original collection URI and sends no notification; callers can tell it was a
                // duplicate because no id was appended.
                long rId = db.insertWithOnConflict(table, nullColumnHack, rValues, SQLiteDatabase.CONFLICT_IGNORE);
                if (rId > 0) {
                    uri = ContentUris.withAppendedId(CrossMediaStore.Collection.CONTENT_URI, rId);
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";

                // The same ignore-on-conflict rule as collection applies, but a new row returns at
                // once with its own URI.
                long idInsertSucessfully = db.insertWithOnConflict(table, nullColumnHack, rValues, SQLiteDatabase.CONFLICT_IGNORE);

                if (idInsertSucessfully > 0) {
                    Uri insertUri = ContentUris.withAppendedId(CrossMediaStore.CollectionCloud.CONTENT_URI, idInsertSucessfully);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                break;
            case MYMIXES:
                table = "myMixes";
                id = db.insertOrThrow(table, nullColumnHack, rValues);
                if (id > 0) {
                    uri = ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri;
                }
                break;
            case HISTORY:
                table = "history";
                id = db.insertOrThrow(table, nullColumnHack, rValues);
                if (id > 0) {
                    uri = ContentUris.withAppendedId(CrossMediaStore.History.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri;
                }
                break;
            // Takes the ref_table from segment 2 and deliberately falls through into the plain
            // history-track case.
            case HISTORY_TRACKS_REF_TABLE:
                rValues.put("ref_table", uri.getPathSegments().get(2));
                // continues with the history track insertion
            case HISTORY_TRACKS: {
                table = "historyTracks";
                // The '#' pattern guarantees segment 1 is numeric, so parseLong here does not fail
                // for matched URIs.
                rValues.put("history_id", Long.parseLong(uri.getPathSegments().get(1)));

                // The value stays -1 when the insert throws, which leads to returning the request
                // URI without notifying.
                long history_track_id = -1;

                try {
                    history_track_id = db.insertOrThrow(table, nullColumnHack, rValues);
                } catch (SQLiteConstraintException e) {
                    // A constraint failure is not rethrown. The values and the current
                    // historyTracks schema are written to the crash log before the exception
                    // itself is logged.
                    String pragma = null;
                    MobileServices.Crash.INSTANCE.log("ContentValues : " + rValues.toString());
                    try {
                        Cursor pragCursor = db.rawQuery("PRAGMA table_info(historyTracks)", null);
                        StringBuilder builder = new StringBuilder();
                        if (pragCursor != null) {
                            if (pragCursor.moveToFirst()) {
                                do {
                                    builder.append("name: ");
                                    builder.append(pragCursor.getString(1));
                                    builder.append(" type: ");
                                    builder.append(pragCursor.getString(2));
                                    builder.append("\n");
                                } while (pragCursor.moveToNext());
                            }
                            pragCursor.close();
                            pragma = builder.toString();
                            MobileServices.Crash.INSTANCE.log("Pragma info : " + pragma);
                        }
                    } catch (Exception ee) {
                        MobileServices.Crash.INSTANCE.log("Pragma error : " + ee.toString());
                    }

                    MobileServices.Crash.INSTANCE.logException(e);
                }
                if (history_track_id > 0) {
                    // The id is appended to the request URI. For example, .../history/3/tracks
                    // plus 12 gives .../history/3/tracks/12, which matches HISTORY_TRACKS_ID.
                    uri = ContentUris.withAppendedId(uri, history_track_id);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri;
                }
                break;
            }
            case AUTOMIX_QUEUE: {
                table = "automixQueue";
                id = db.insertOrThrow(table, nullColumnHack, rValues);
                if (id > 0) {
                    Uri insertUri = ContentUris.withAppendedId(CrossMediaStore.AutomixQueue.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                return uri;

            }
            case PLAYLISTS: {
                table = "Playlists";
                id = db.insertOrThrow(table, nullColumnHack, rValues);
                if (id > 0) {
                    Uri insertUri = ContentUris.withAppendedId(CrossMediaStore.Playlists.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }
                return uri;
            }
            case PLAYLISTS_TRACKS_ID: {
                table = "PlaylistSongs";
                // The playlist id comes from the last segment, so inserts use the one-number form;
                // the method returns the request URI and not one for the new entry.
                rValues.put("playlist_id", Long.parseLong(uri.getLastPathSegment()));

                id = db.insertOrThrow(table, nullColumnHack, rValues);
                if (id > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    return uri;
                }
                return uri;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return uri;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; a database is requested from it on each operation.
        crossMediaDb = new CrossMediaStore(getContext());
        return true;
    }

    /**
     * Resolves the table and filters with getQueryParameters, which also rejects unknown URIs.
     * History tracks, the queue and playlist songs may instead get a hand-built join. Every
     * returned cursor is registered for change notifications on the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int matchUri = sUriMatcher.match(uri);

        // This runs for every URI before the switch, so an unmatched URI throws here even when a
        // later case would have built its own query.
        QueryParameters qParams = getQueryParameters(uri, selection, selectionArgs);

        boolean sendSimpleQuery;
        switch (matchUri) {
            case HISTORY_TRACKS:
            case HISTORY_TRACKS_REF_TABLE:
            case HISTORY_TRACKS_ID: {

                qParams = new QueryParameters();
                qParams.table = "historyTracks";
                qParams.where = selection;
                qParams.whereArgs = selectionArgs;

                boolean sendDefaultQuery = false;
                // The direct table read is allowed only with an explicit projection and a null
                // selection or one of these two exact forms. The loop then cancels it if any
                // projected column is outside the five historyTracks columns listed. For example,
                // {"ref_id","start_time"} with no selection reads historyTracks directly, while
                // {"title"} uses the union.
                if (projection != null && (
                        selection == null ||
                                selection.equalsIgnoreCase("history_id=?") ||
                                selection.equalsIgnoreCase("ref_id=?")))
                    sendDefaultQuery = true;

                if (projection != null) {
                    for (int i = 0; i < projection.length; i++) {
                        String projColumn = projection[i];
                        if (sendDefaultQuery && (
                                !projColumn.equals("ref_id") &&
                                        !projColumn.equals("track_number") &&
                                        !projColumn.equals("start_time") &&
                                        !projColumn.equals("end_time") &&
                                        !projColumn.equals("history_id")))
                            sendDefaultQuery = false;

                        // This rewrites the caller's projection array in place.
                        if (projColumn.equals("_id")) {
                            projection[i] = "historyTracks._id AS _id";
                        }
                    }
                }

                if (!sendDefaultQuery) {
                    // The history id is bound three times, once for the history_id=? of each union
                    // branch. The caller's selection, args, projection and sortOrder are not used
                    // on this path.
                    Cursor hTCursor = crossMediaDb.getReadableDatabase().rawQuery(generateQueryUnionFromSongsTable(true, null), new String[]{uri.getPathSegments().get(1), uri.getPathSegments().get(1), uri.getPathSegments().get(1)});
                    hTCursor.setNotificationUri(getContext().getContentResolver(), uri);
                    return hTCursor;
                }

                queryBuilder.setTables("historyTracks");
                // The direct read is always limited to the history id from the URI, appended after
                // the caller's args.
                qParams.where = DatabaseUtils.concatenateWhere(selection, "history_id=?");
                qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});

                if (matchUri == HISTORY_TRACKS_ID) {
                    // For a single track the where is rebuilt from the caller's selection, so it
                    // filters on historyTracks._id in place of history_id.
                    qParams.where = DatabaseUtils.concatenateWhere(selection, "historyTracks._id=?");
                    qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                }

                break;
            }

            case AUTOMIX_QUEUE: {
                // With ?simple_query=true the queue is read as a plain table below. Otherwise the
                // union joins every entry to its source song.
                sendSimpleQuery = uri.getBooleanQueryParameter("simple_query", false);
                SQLiteDatabase db = crossMediaDb.getReadableDatabase();
                if (!sendSimpleQuery) {
                    // The caller's selection is repeated in all three union branches, so its args
                    // are repeated three times. For example, ["5"] becomes ["5","5","5"].
                    String[] unionArgs = DatabaseUtils.appendSelectionArgs(DatabaseUtils.appendSelectionArgs(selectionArgs, selectionArgs), selectionArgs);
                    Cursor aMixCursor = db.rawQuery(generateQueryUnionFromSongsTable(false, selection), unionArgs);
                    aMixCursor.setNotificationUri(getContext().getContentResolver(), uri);
                    return aMixCursor;
                }
                break;
            }
            case PLAYLISTS_TRACKS_ID: {
                sendSimpleQuery = uri.getBooleanQueryParameter("simple_query", false);
                SQLiteDatabase db = crossMediaDb.getReadableDatabase();
                if (!sendSimpleQuery) {
                    // The caller's args come first and the playlist id from segment 1 last,
                    // matching the SQL, where the caller's selection precedes playlist_id=?.
                    Cursor plCursor = db.rawQuery(generatePlaylistTracksQuery(sortOrder, projection, selection), qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)}));
                    plCursor.setNotificationUri(getContext().getContentResolver(), uri);
                    return plCursor;
                }
                break;
            }
        }

        // Plain reads use the table from getQueryParameters or, for direct history reads,
        // historyTracks, together with the caller's projection and sortOrder.
        SQLiteDatabase db = crossMediaDb.getReadableDatabase();
        queryBuilder.setTables(qParams.table);
        Cursor cursor = queryBuilder.query(db, projection, qParams.where, qParams.whereArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Updates rows of the matched table and returns their count in rowsDeleted, which here counts
     * updated rows. Queue and playlist moves return 0. Observers are notified even when a move is
     * skipped.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = crossMediaDb.getWritableDatabase();
        String table;
        int rowsDeleted = 0;
        int matchUri = sUriMatcher.match(uri);
        switch (matchUri) {
            case COLLECTION:
                table = "collection";
                // UPDATE OR REPLACE deletes any other row whose unique key the new values would
                // collide with, so the update itself never fails on a uniqueness conflict.
                rowsDeleted = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case COLLECTIONCLOUD:
                table = "collectionCloud";
                rowsDeleted = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case MYMIXES:
                table = "myMixes";
                rowsDeleted = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case HISTORY:
                table = "history";
                rowsDeleted = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case HISTORY_TRACKS_REF_TABLE:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS:
                table = "historyTracks";

                if (selection != null) {
                    selection += " AND history_id = ?";
                } else {
                    selection = "history_id = ?";
                }

                // The history id is appended after the caller's args, matching the clause just
                // added. The ref_table and track id follow in the same order below.
                selectionArgs = combine(selectionArgs, uri.getPathSegments().get(1));

                if (matchUri == HISTORY_TRACKS_REF_TABLE) {
                    selection += " AND ref_table =? ";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(2));
                }

                if (matchUri == HISTORY_TRACKS_ID) {
                    selection += " AND _id =? ";
                    selectionArgs = combine(selectionArgs, uri.getPathSegments().get(3));
                }

                // Here conflicts are ignored: a row whose update would break a constraint keeps
                // its old values.
                rowsDeleted = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case AUTOMIX_QUEUE:
            case AUTOMIX_QUEUE_ID: {
                // With ?move=true the last segment is the row's current zero-based rank in
                // play_order, and the values' play_order is its target rank. The plain queue URI
                // ends in "automixQueue", which fails the digit check, so only automixQueue/# can
                // move.
                boolean move = uri.getBooleanQueryParameter("move", false);
                if (move) {
                    String lastPathSegment = uri.getLastPathSegment();
                    if (!TextUtils.isDigitsOnly(lastPathSegment)) {
                        break;
                    }
                    int rowId = Integer.parseInt(lastPathSegment);
                    int destId = values.getAsInteger("play_order");
                    db = crossMediaDb.getWritableDatabase();
                    // There is no scope filter, so ranks are counted over the whole queue.
                    movePlaylistEntry(uri, db, "automixQueue", null, null, "play_order", rowId, destId);
                }
                break;
            }
            case PLAYLISTS:
                table = "Playlists";
                rowsDeleted = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case PLAYLISTS_TRACKS_ID: {
                boolean move = uri.getBooleanQueryParameter("move", false);
                if (move) {
                    String lastPathSegment = uri.getLastPathSegment();
                    String playlist_id = uri.getPathSegments().get(1);
                    if (!TextUtils.isDigitsOnly(lastPathSegment)) {
                        break;
                    }
                    int rowId = Integer.parseInt(lastPathSegment);
                    int destId = values.getAsInteger("play_order");
                    db = crossMediaDb.getWritableDatabase();
                    // Ranks are counted only inside the playlist taken from segment 1, so this
                    // expects PlaylistSongs/{playlist}/{rank}.
                    movePlaylistEntry(uri, db, "PlaylistSongs", "playlist_id = ?", new String[]{playlist_id}, "play_order", rowId, destId);
                } else {
                    table = "PlaylistSongs";
                    rowsDeleted = db.updateWithOnConflict(table, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    // Appends the tracks described by the AddPlaylistParameter to the automix queue
    private void addToQueueFrom(Bundle params, SQLiteDatabase db) {
        // The parameters must be a Parcelable stored under "AddPlaylistParameter". Without it, the
        // miss is logged and nothing is queued or notified.
        PlaylistManager.AddPlaylistParameter addPlaylistParam = params.getParcelable("AddPlaylistParameter");
        if (addPlaylistParam == null) {
            MobileServices.Crash.INSTANCE.logException(new NullPointerException("Trying to add to queue with no playlistParameters"));
            return;
        }
        PlaylistManager.AddTypes addType = addPlaylistParam.addType;
        String chosenFolderPath = addPlaylistParam.path;
        String referenceId = String.valueOf(addPlaylistParam.id);
        String orderNeeded = addPlaylistParam.optionalOrder;

        // Most add types read _id values from collection; the branches below only change the
        // table, the filter or the sort.
        String tableToQuery = "collection";

        String whereStatement = "";
        String[] whereArgs = null;
        String queryTransitionOrder = null;

        switch (addType) {

            case GENRE: {
                // the genre members are resolved once the queue size is known
                whereStatement = null;
                break;
            }
            case MY_MIXES: {
                tableToQuery = "myMixes";
                // The reference id is a number turned into a string, so it is written straight
                // into the filter.
                whereStatement = "_id = " + referenceId;
                break;
            }

            case ALL: {
                // An empty filter reads every row of collection.
                whereStatement = "";
                queryTransitionOrder = "title";
                break;
            }

            case MEDIA: {
                whereStatement = "_id = " + referenceId;
                queryTransitionOrder = "title"; //keyword to order by name
                break;
            }
            case REMOTE_MEDIA: {
                tableToQuery = "collectionCloud";
                whereStatement = "_id = " + referenceId;
                break;
            }
            case PLAYLIST: {
                // A path whose last segment is numeric overrides the id. For example, a path
                // ending in /PlaylistSongs/42 queues playlist 42.
                if (!TextUtils.isEmpty(addPlaylistParam.path)) {
                    Uri plUri = Uri.parse(addPlaylistParam.path);
                    if (TextUtils.isDigitsOnly(plUri.getLastPathSegment()))
                        referenceId = plUri.getLastPathSegment();
                }

                queryTransitionOrder = "play_order";
                // This filter joins PlaylistSongs to collection, which is why the PLAYLIST case
                // uses a raw query below.
                whereStatement = "playlist_id = " + referenceId + " AND ref_id = collection._id";
                break;
            }
            case ALBUM: {
                queryTransitionOrder = "track";
                whereStatement = "album_id = " + referenceId;
                break;
            }
            case ARTIST: {
                queryTransitionOrder = "album_id,track";
                whereStatement = "artist_id = " + referenceId;
                break;
            }
            case RECORDS: {
                tableToQuery = "myMixes";
                whereStatement = "_id = " + referenceId;
                break;
            }
            case LOCAL_QUERY: {
                LocalQueryMediaInfo queryMediaInfo = addPlaylistParam.localQueryMediaInfo;
                // Reuses the provider's own URI mapping, so the stored content URI must be one
                // that getQueryParameters accepts or it throws.
                QueryParameters qParams = getQueryParameters(queryMediaInfo.contentMediaUri, queryMediaInfo.selectionAndFilterStr, queryMediaInfo.selectionAndFilterArgs);
                tableToQuery = qParams.table;
                queryTransitionOrder = queryMediaInfo.sortOrder;

                whereStatement = qParams.where;
                whereArgs = qParams.whereArgs;
                break;
            }
            case LOCAL_FOLDER: {
                LocalQueryMediaInfo localSearch = new LocalQueryMediaInfo();
                // The helper fills the selection and args of localSearch with a filter for tracks
                // under the chosen folder.
                CollectionUtils.generateFilterForDataPath(localSearch, new File(chosenFolderPath), null);

                whereStatement = localSearch.selectionAndFilterStr;
                whereArgs = localSearch.selectionAndFilterArgs;
                break;
            }
            default:
                // Any other add type returns without inserting or notifying.
                return;
        }

        // An explicit order from the caller wins over each type's default sort, except for genres,
        // which are overridden again below.
        if (!TextUtils.isEmpty(orderNeeded)) {
            queryTransitionOrder = orderNeeded;
        }

        // The new rows are numbered after the current highest play_order. For example, with orders
        // 1 to 4 queued the first added track gets 5.
        Cursor playOrderCursor = db.rawQuery("SELECT MAX(play_order) AS play_order FROM automixQueue", null);
        if (playOrderCursor == null)
            return;

        int currentMaxIndexInQueue = 0;

        if (playOrderCursor.moveToFirst()) {
            currentMaxIndexInQueue = playOrderCursor.getInt(0);
        }
        playOrderCursor.close();

        if (addType == PlaylistManager.AddTypes.GENRE) {
            String order = null;
            if (!TextUtils.isEmpty(orderNeeded))
                order = orderNeeded;

            // Without a path, the genre members are read from the media store's external volume by
            // genre id; otherwise the path is used as the members URI.
            Uri uri = TextUtils.isEmpty(addPlaylistParam.path) ? MediaStore.Audio.Genres.Members.getContentUri("external", addPlaylistParam.id) : Uri.parse(addPlaylistParam.path);

            Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, order);
            if (cursor == null)
                return;

            // An empty genre still sends a notification with notify=true before returning.
            if (cursor.getCount() == 0) {
                cursor.close();
                Uri notifyUri = CrossMediaStore.AutomixQueue.CONTENT_URI.buildUpon()
                        .appendQueryParameter("notify", "true")
                        .build();
                getContext().getContentResolver().notifyChange(notifyUri, null);
                return;
            }

            StringBuilder trackList = new StringBuilder("");
            // Builds a list such as "12,15,20," from the members' audio_id values; the trailing
            // comma is removed just below.
            while (cursor.moveToNext()) {
                trackList
                        .append(cursor.getString(cursor.getColumnIndex("audio_id")))
                        .append(",");
            }

            if (trackList.lastIndexOf(",") >= 0)
                trackList.deleteCharAt(trackList.lastIndexOf(","));

            whereStatement = "track_id IN (" + trackList.toString() + ")";

            cursor.close();
            whereArgs = null;
            // genre tracks are always queued by title
            queryTransitionOrder = "title";
        }

        Cursor idsCursor;

        // For playlists, ref_id holds the collection _id, and tableToQuery is still "collection",
        // so the queue rows point to collection.
        if (addPlaylistParam.addType == PlaylistManager.AddTypes.PLAYLIST) {
            String SQL = "SELECT ref_id FROM PlaylistSongs, collection" + (!TextUtils.isEmpty(whereStatement) ? " WHERE " + whereStatement : "") + " ORDER BY " + queryTransitionOrder;
            idsCursor = db.rawQuery(SQL, whereArgs);
        } else
            idsCursor = db.query(tableToQuery, new String[]{"_id"},
                    whereStatement, whereArgs, null, null, queryTransitionOrder);

        if (idsCursor == null) {
            return;
        }

        boolean hasChosenPosition = false;
        int idToQueueFromInt = addPlaylistParam.positionOffset;
        int beginIndex;

        // An offset inside the current queue means the tracks are first appended at the end and
        // then rotated into place; any other offset simply appends.
        if (idToQueueFromInt >= 0 && idToQueueFromInt < currentMaxIndexInQueue) {
            //if has chosen position, the appended tracks are moved there afterwards
            hasChosenPosition = true;
            beginIndex = idToQueueFromInt + 1;
        } else {
            beginIndex = currentMaxIndexInQueue + 1;
        }

        long insertId;

        ContentValues values = new ContentValues();//reuse same content value instance
        int index = 0;
        // play_order rises by one for each successful insert. A failed insert steps it back so the
        // next row reuses the number, and index counts only the inserted rows.
        int playOrder = currentMaxIndexInQueue + 1;
        while (idsCursor.moveToNext()) { //browse the cursor and append each row to the queue
            values.clear();
            values.put("ref_id", idsCursor.getLong(0));
            values.put("ref_table", tableToQuery);
            values.put("play_order", playOrder++);
            insertId = db.insert("automixQueue", null, values);

            if (insertId < 0) {
                playOrder--;
            } else {
                index++;
            }
        }

        idsCursor.close();

        // Only needed when a position was chosen, since plain appends are already in place.
        if (hasChosenPosition)
            updatePlayOrderAfterInsertion("automixQueue", db, "play_order", beginIndex, currentMaxIndexInQueue, index, null);

        // The notify query parameter carries the caller's shouldNotifyUserAboutInsert flag to
        // observers of the queue URI.
        Uri notifyUri = CrossMediaStore.AutomixQueue.CONTENT_URI.buildUpon()
                .appendQueryParameter("notify", String.valueOf(addPlaylistParam.shouldNotifyUserAboutInsert))
                .build();
        getContext().getContentResolver().notifyChange(notifyUri, null);
    }

    // moves the rows placed after currentMaxIndexInQueue right after beginIndex and shifts the rows in between
    private void updatePlayOrderAfterInsertion(String tableName, SQLiteDatabase db, final String playOrderKey, final int beginIndex, int currentMaxIndexInQueue, int nbOfInsertion, String whereStatement) {

        // One statement evaluates every CASE against the old values, so no row is shifted twice.
        // With max 5, beginIndex 3 and 2 rows inserted at 6 and 7, the new rows become 4 and 5,
        // old rows 4 and 5 become 6 and 7, and rows 1 to 3 stay.
        StringBuilder rawQuery = new StringBuilder()
                .append("UPDATE ").append(tableName)
                .append(" SET ")
                .append(playOrderKey).append(" =  CASE WHEN ").append(playOrderKey).append(" > ").append(currentMaxIndexInQueue).append(" THEN ").append(playOrderKey)
                .append(" -  ").append(String.valueOf(currentMaxIndexInQueue - beginIndex))
                .append(" WHEN ").append(playOrderKey).append(" > ").append(beginIndex).append(" THEN ").append(playOrderKey).append(" + ").append(nbOfInsertion)
                .append(" ELSE ").append(playOrderKey).append(" END ");
        if (!TextUtils.isEmpty(whereStatement)) {
            // The where is appended as given, so a caller must include the WHERE keyword itself.
            rawQuery.append(whereStatement);
        }

        db.execSQL(rawQuery.toString());
    }

    /**
     * Builds the SELECT that joins PlaylistSongs to collection. Only entries whose ref_table is
     * 'collection' appear, and they are ordered by play_order unless a sort order is given.
     */
    private String generatePlaylistTracksQuery(@Nullable String _orderBy, @Nullable String[] columns, @Nullable String selection) {
        StringBuilder selectBuilder = new StringBuilder("SELECT ");
        if (TextUtils.isEmpty(_orderBy)) {
            _orderBy = "play_order";
        }

        if (columns != null) {
            for (String column : columns) {
                // _id is qualified because both joined tables have an _id column, and the entry's
                // own id is the one returned.
                if (TextUtils.equals(column, "_id")) {
                    selectBuilder.append("PlaylistSongs")
                            .append(".")
                            .append("_id")
                            .append(" AS ")
                            .append("_id")
                            .append(",");
                } else {
                    selectBuilder.append(column).append(",");
                }
            }
            // Drops the comma after the last projected column.
            if (selectBuilder.length() > 0)
                selectBuilder.deleteCharAt(selectBuilder.length() - 1);
        } else {
            // Without a projection, the sort column is returned first, followed by the entry _id
            // and the collection song fields.
            selectBuilder
                    .append(_orderBy)
                    .append(" , ")
                    .append("PlaylistSongs").append(".")
                    .append("_id")
                    .append(" AS ")
                    .append("_id")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("track_id")
                    .append(" AS ")
                    .append("track_id")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("title")
                    .append(" AS ")
                    .append("title")
                    .append(" , ")
                    .append("ref_table" + ", ")
                    .append("collection").append(".")
                    .append("artist")
                    .append(" AS ")
                    .append("artist")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("_data")
                    .append(" AS ")
                    .append("_data")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("album_id")
                    .append(" AS ")
                    .append("album_id")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("album")
                    .append(" AS ")
                    .append("album")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("bpm")
                    .append(" AS ")
                    .append("bpm")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("duration")
                    .append(" AS ")
                    .append("duration")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("cover_art")
                    .append(" AS ")
                    .append("cover_art")
                    .append(" , ")
                    .append("collection").append(".")
                    .append("harmonic_key")
                    .append(" AS ")
                    .append("harmonic_key");
        }
        // The caller's selection comes before the single playlist_id=? placeholder, so query()
        // binds the caller's args first and the playlist id last.
        selectBuilder.append(" FROM ")
                .append("PlaylistSongs")
                .append(" , ")
                .append("collection")
                .append(" WHERE ")
                .append(selection != null ? selection + " AND " : "")
                .append("playlist_id")
                .append("=?")
                .append(" AND ")
                .append("(")
                .append("collection").append(".").append("_id").append(" = ").append("ref_id")
                .append(" AND ").append("ref_table").append(" = '").append("collection").append("')");

        selectBuilder.append(" ORDER BY ").append(_orderBy);
        return selectBuilder.toString();
    }

    /**
     * Builds three SELECTs joined by UNION ALL, one each for collection, myMixes and
     * collectionCloud, over historyTracks or the queue. Each branch keeps only entries whose
     * ref_table names its source, and all branches share one column order so the union lines up.
     * History branches each take a history_id=? and queue branches take the caller's selection.
     */
    private String generateQueryUnionFromSongsTable(boolean isHistory, String selection) {
        StringBuilder rawSQLBuilder = new StringBuilder("SELECT ");

        String orderBy = isHistory ? "track_number" : "play_order";
        String qParam = isHistory ? "historyTracks" : "automixQueue";

        rawSQLBuilder
                .append(orderBy)
                .append(" , ")
                .append("ref_id")
                .append(" , ");

        // For history the returned _id is the source song's id, while for the queue it is the
        // queue row's own id.
        if (isHistory)
            rawSQLBuilder.append("collection").append(".")
                    .append("_id")
                    .append(" AS ")
                    .append("_id")
                    .append(" , ");
        else
            rawSQLBuilder.append(qParam).append(".")
                    .append("_id")
                    .append(" AS ")
                    .append("_id")
                    .append(" , ");


        rawSQLBuilder.append("collection").append(".")
                .append("track_id")
                .append(" AS ")
                .append("track_id")
                .append(" , ")
                .append("collection").append(".")
                .append("title")
                .append(" AS ")
                .append("title")
                .append(" , ")
                .append("ref_table" + ", ")
                .append("collection").append(".")
                .append("artist")
                .append(" AS ")
                .append("artist")
                .append(" , ")
                .append("collection").append(".")
                .append("album_id")
                .append(" AS ")
                .append("album_id")
                .append(" , ")
                .append("collection").append(".")
                .append("_data")
                .append(" AS ")
                .append("_data")
                .append(" , ")
                .append("collection").append(".")
                .append("cover_art")
                .append(" AS cover")
                .append(", ")
                .append("collection").append(".")
                .append("bpm")
                .append(" AS ")
                .append("bpm")
                .append(" , ")
                .append("collection").append(".")
                .append("duration")
                .append(" AS ")
                .append("duration")
                .append(" , ")
                .append("collection").append(".")
                .append("harmonic_key")
                .append(" AS ")
                .append("harmonic_key");
        // Only history rows carry start_time, and each branch adds it at the same position so the
        // column counts match.
        if (isHistory) {
            rawSQLBuilder.append(" , ")
                    .append("start_time");
        }
        rawSQLBuilder.append(" FROM ")
                .append(qParam)
                .append(" , ")
                .append("collection")
                .append(" WHERE ");

        if (isHistory) {
            rawSQLBuilder.append("history_id")
                    .append("=?")
                    .append(" AND ");
        } else {
            if (selection != null) {
                rawSQLBuilder
                        .append(selection)
                        .append(" AND ");

            }
        }
        rawSQLBuilder.append("(")
                .append("collection").append(".").append("_id").append(" = ").append("ref_id")
                .append(" AND ").append("ref_table").append(" = '").append("collection").append("')");


        rawSQLBuilder
                .append(" UNION ALL SELECT ")
                .append(orderBy)
                .append(" , ")
                .append("ref_id")
                .append(" , ");

        if (isHistory) {
            rawSQLBuilder.append("myMixes").append(".")
                    .append("_id")
                    .append(" AS ")
                    .append("_id")
                    .append(" , ");
        } else
            rawSQLBuilder.append(qParam).append(".")
                    .append("_id")
                    .append(" AS ")
                    .append("_id")
                    .append(" , ");

        // The personal_mix string is quoted as an SQL literal and returned as the artist of every
        // mix row.
        String prefix = "'" + getContext().getResources().getString(R.string.personal_mix) + "'";

        // Mixes lack some song fields, so fixed placeholders fill them: -1 for album_id and
        // harmonic_key and '' for bpm. The mix _id also serves as its track_id.
        rawSQLBuilder.append("myMixes").append(".")
                .append("_id")
                .append(" AS ")
                .append("track_id")
                .append(" , ")
                .append("myMixes").append(".")
                .append("title")
                .append(" AS ")
                .append("title")
                .append(" , ")
                .append("ref_table" + ", ")
                .append(prefix)
                .append(" AS ")
                .append("artist")
                .append(" , ")
                .append(" -1 ")
                .append(" AS ")
                .append("album_id")
                .append(" , ")
                .append("myMixes").append(".")
                .append("_data")
                .append(" AS ")
                .append("_data")
                .append(" , ")
                .append("myMixes").append(".")
                .append("cover_art")
                .append(" AS cover")
                .append(", ")
                .append(" '' ")
                .append(" AS ")
                .append("bpm")
                .append(" , ")
                .append("myMixes").append(".")
                .append("duration")
                .append(" AS ")
                .append("duration")
                .append(" , ")
                .append(" -1 ")
                .append(" AS ")
                .append("harmonic_key");
        if (isHistory) {
            rawSQLBuilder.append(" , ")
                    .append("start_time");
        }
        rawSQLBuilder.append(" FROM ")
                .append(qParam)
                .append(" , ")
                .append("myMixes")
                .append(" WHERE ");

        if (isHistory) {
            rawSQLBuilder.append("history_id")
                    .append("=?")
                    .append(" AND ");
        } else {
            if (selection != null) {
                rawSQLBuilder
                        .append(selection)
                        .append(" AND ");

            }
        }
        rawSQLBuilder.append("(")
                .append("myMixes").append(".").append("_id").append(" = ").append("ref_id")
                .append(" AND ").append("ref_table").append(" = '").append("myMixes").append("')");

        rawSQLBuilder
                .append(" UNION ALL SELECT ")
                .append(orderBy)
                .append(" , ")
                .append("ref_id")
                .append(" , ");

        if (isHistory) {
            rawSQLBuilder.append("collectionCloud").append(".")
                    .append("_id")
                    .append(" AS ")
                    .append("_id")
                    .append(" , ");
        } else
            rawSQLBuilder.append(qParam).append(".")
                    .append("_id")
                    .append(" AS ")
                    .append("_id")
                    .append(" , ");

        // Cloud tracks expose track_code_id as track_id, and -1 stands in for album_id and
        // harmonic_key.
        rawSQLBuilder.append("collectionCloud").append(".")
                .append("track_code_id")
                .append(" AS ")
                .append("track_id")
                .append(" , ")
                .append("collectionCloud").append(".")
                .append("title")
                .append(" AS ")
                .append("title")
                .append(" , ")
                .append("ref_table" + ", ")
                .append("collectionCloud").append(".")
                .append("artist")
                .append(" AS ")
                .append("artist")
                .append(" , ")
                .append(" -1 ")
                .append(" AS ")
                .append("album_id")
                .append(" , ")
                .append("collectionCloud").append(".")
                .append("_data")
                .append(" AS ")
                .append("_data")
                .append(" , ")
                .append("collectionCloud").append(".")
                .append("cover_art")
                .append(" AS cover")
                .append(", ")
                .append("collectionCloud").append(".")
                .append("bpm")
                .append(" AS ")
                .append("bpm")
                .append(" , ")
                .append("collectionCloud").append(".")
                .append("duration")
                .append(" AS ")
                .append("duration")
                .append(" , ")
                .append(" -1 ")
                .append(" AS ")
                .append("harmonic_key");
        if (isHistory) {
            rawSQLBuilder.append(" , ")
                    .append("start_time");
        }
        rawSQLBuilder.append(" FROM ")
                .append(qParam)
                .append(" , ")
                .append("collectionCloud")
                .append(" WHERE ");

        if (isHistory) {
            rawSQLBuilder.append("history_id")
                    .append("=?")
                    .append(" AND ");
        } else {
            if (selection != null) {
                rawSQLBuilder
                        .append(selection)
                        .append(" AND ");
            }
        }
        rawSQLBuilder.append("(")
                .append("collectionCloud").append(".").append("_id").append(" = ").append("ref_id")
                .append(" AND ").append("ref_table").append(" = '").append("collectionCloud").append("')");


        // The ORDER BY applies to the whole union, so entries from all three sources are mixed in
        // play or track order.
        rawSQLBuilder
                .append(" ORDER BY ").append(orderBy);

        return rawSQLBuilder.toString();
    }

    /**
     * Turns a comma-separated id string into trimmed, non-blank ids; null or only commas gives an
     * empty list.
     */
    private static List<String> splitIdList(String ids) {
        List<String> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        for (String id : ids.split(",")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Returns a new array with b added after a's items; a null a gives {b}. For example, {"x"}
     * plus "3" gives {"x","3"}.
     */
    private String[] combine(String[] a, String b) {
        int length = 0;
        if (a != null) {
            length = a.length;
        }

        String[] result = new String[length + 1];
        for (int i = 0; i < length; i++) {
            result[i] = a[i];
        }
        result[result.length - 1] = b;
        return result;
    }

    /**
     * Concatenates the list and the array. An empty list returns b itself, which may be null.
     */
    private String[] combine(List<String> a, String[] b) {
        int aLen = a.size();
        int bLen = 0;

        if (aLen == 0) {
            return b;
        }

        if (b != null) {
            bLen = b.length;
        }

        String[] c = new String[aLen + bLen];
        for (int i = 0; i < aLen; i++) {
            c[i] = a.get(i);
        }
        for (int i = 0; i < bLen; i++) {
            c[aLen + i] = b[i];
        }

        return c;
    }

    /**
     * Moves every row above the removed order down by one within the optional scope. For example,
     * deleting order 2 from 1 to 4 turns 3 and 4 into 2 and 3. The args bind only the scope
     * clause, since the order is written in as a number.
     */
    private void updatePlayOrderAfterDeletion(String tableName, SQLiteDatabase db, String playOrderColumn, String whereStatement, String[] whereArgs, int currentDeletedIndex) {
        String statementFinal = "UPDATE " + tableName + " SET " + playOrderColumn + " = " + playOrderColumn + " - 1 " + " WHERE " + playOrderColumn + " > " + currentDeletedIndex + (whereStatement != null ? " AND " + whereStatement : "");
        if (whereArgs == null)
            db.execSQL(statementFinal);
        else
            db.execSQL(statementFinal, whereArgs);
    }


    /**
     * Maps a URI to its table and to a where that ANDs the caller's selection with the URI's id
     * filter. The caller's args come first and the URI value last, matching that order.
     */
    private QueryParameters getQueryParameters(Uri uri, String selection, String[] selectionArgs) {
        QueryParameters qParams = new QueryParameters();
        String secondaryWhereStatement = null;

        qParams.whereArgs = selectionArgs;
        switch (sUriMatcher.match(uri)) {
            case COLLECTION: {
                qParams.table = "collection";
                break;
            }
            case COLLECTION_ID: {
                qParams.table = "collection";
                qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                secondaryWhereStatement = "_id = ?";
                break;
            }
            case MYMIXES: {
                qParams.table = "myMixes";
                break;
            }
            case MYMIXES_ID: {
                qParams.table = "myMixes";
                qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                secondaryWhereStatement = "_id = ?";
                break;
            }
            case COLLECTIONCLOUD: {
                qParams.table = "collectionCloud";
                break;
            }
            case COLLECTIONCLOUD_ID: {
                qParams.table = "collectionCloud";
                qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                secondaryWhereStatement = "_id = ?";
                break;
            }
            case COLLECTION_ALBUM_ID: {
                qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                qParams.table = "collection";
                secondaryWhereStatement = "album_id = ?";
                break;
            }
            case HISTORY: {
                qParams.table = "history";
                break;
            }
            case HISTORY_ID: {
                qParams.table = "history";
                qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                secondaryWhereStatement = "_id = ?";
                break;
            }
            case HISTORY_TRACKS:
            case HISTORY_TRACKS_ID:
            case HISTORY_TRACKS_REF_TABLE: {
                // History-track URIs leave table null and where equal to the selection; query()
                // replaces both.
                break;
            }
            case AUTOMIX_QUEUE: {
                qParams.table = "automixQueue";
                break;
            }
            case SAMPLE_PACKS: {
                qParams.table = "samplePacks";
                break;
            }
            case PLAYLISTS: {
                qParams.table = "Playlists";
                break;
            }
            case PLAYLISTS_TRACKS_ID: {
                qParams.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                qParams.table = "PlaylistSongs";
                secondaryWhereStatement = "playlist_id = ?";
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // For collection/12 with "title LIKE ?", the where becomes "title LIKE ? AND (_id = ?)"
        // and the args become [pattern, "12"].
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(secondaryWhereStatement))
                qParams.where = selection + " AND " + "(" + secondaryWhereStatement + ")";
            else
                qParams.where = selection;
        } else
            qParams.where = secondaryWhereStatement;

        return qParams;
    }

    /**
     * The where text follows the table name directly, so it must start with " WHERE" or be empty.
     * Returns -1 when no row can be read.
     */
    private int getCountFromQuery(SQLiteDatabase db, String tableToQuery, String whereStatement, String[] whereArgs) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableToQuery + whereStatement, whereArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            } else {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Moves the row at zero-based rank indexToMove in columnToReorder to rank newIndex, shifting
     * the rows in between by one. It returns the number of ranks spanned, both ends included, or 0
     * when nothing moved or the move failed.
     */
    private int movePlaylistEntry(Uri uri, SQLiteDatabase db, String table, String whereStatement, String[] whereArgs, String columnToReorder, int indexToMove, int newIndex) {
        Cursor cursor = null;
        int move = 0;
        if (indexToMove == newIndex)
            return move;
        db.beginTransaction(); //begin new transaction
        try {
            // "offset,1" is SQLite's LIMIT offset,count form, so this reads the order value at
            // rank indexToMove. A rank past the end leaves the cursor empty, getInt then throws,
            // and the catch rolls everything back.
            cursor = db.query(table, new String[]{columnToReorder}, whereStatement, whereArgs, null, null, columnToReorder, indexToMove + ",1");
            cursor.moveToFirst();
            int fromRowId = cursor.getInt(0);
            cursor.close();


            cursor = db.query(table, new String[]{columnToReorder}, whereStatement, whereArgs, null, null, columnToReorder, newIndex + ",1");
            cursor.moveToFirst();
            int toRowId = cursor.getInt(0);
            cursor.close();

            // For example, moving rank 1 to rank 3 spans 3 ranks, so move is 3.
            move = indexToMove > newIndex ? (indexToMove - newIndex) + 1 : (newIndex - indexToMove) + 1;

            String shiftStatement;
            //first set the item we want to move to the negative in order to keep it static
            shiftStatement = "UPDATE " + table + " SET " + columnToReorder + "=-1 WHERE " + columnToReorder + "=" + fromRowId + (whereStatement != null ? " AND " + whereStatement : "");
            if (whereArgs == null) {
                db.execSQL(shiftStatement);
            } else {
                db.execSQL(shiftStatement, whereArgs);
            }

            if (indexToMove < newIndex) { //should shift down
                // Moving down: with orders 1 to 5, moving order 2 to 4 pulls 3 and 4 down to 2 and
                // 3, leaving 4 free.
                shiftStatement = "UPDATE " + table + " SET " + columnToReorder + " = " + columnToReorder + " -1 WHERE " + columnToReorder + " <=" + toRowId + " AND " + columnToReorder + " >" + fromRowId + (whereStatement != null ? " AND " + whereStatement : "");
                if (whereArgs == null) {
                    db.execSQL(shiftStatement);
                } else {
                    db.execSQL(shiftStatement, whereArgs);
                }
            } else { //should shift up
                // Moving up: moving order 4 to 2 pushes 2 and 3 up to 3 and 4, leaving 2 free.
                shiftStatement = "UPDATE " + table + " SET " + columnToReorder + " = " + columnToReorder + " +1 WHERE " + columnToReorder + " >=" + toRowId + " AND " + columnToReorder + " <" + fromRowId + (whereStatement != null ? " AND " + whereStatement : "");
                if (whereArgs == null) {
                    db.execSQL(shiftStatement);
                } else {
                    db.execSQL(shiftStatement, whereArgs);
                }
            }

            // The parked row takes the freed order, which completes the move.
            shiftStatement = "UPDATE " + table + " SET " + columnToReorder + " = " + toRowId + " WHERE " + columnToReorder + " = -1 " + (whereStatement != null ? " AND " + whereStatement : "");
            if (whereArgs == null) {
                db.execSQL(shiftStatement);
            } else {
                db.execSQL(shiftStatement, whereArgs);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            move = 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }

        // The notification is sent even when the move was rolled back.
        getContext().getContentResolver().notifyChange(uri, null);

        return move;
    }

    /**
     * Adds to the builder's where a join of refTable._id to ref_id, limited to entries whose
     * ref_table is refTable. The refStatement text is placed before the bracket, so it must end
     * with a connector such as AND.
     */
    protected void appendHistoryRefTableAndId(SQLiteQueryBuilder queryBuilder, String refStatement, String refTable) {

        queryBuilder.appendWhere(refStatement + "(" + refTable + "._id= ref_id AND ref_table= '" + refTable + "')");
    }

    /**
     * Holds the table, where and args that getQueryParameters resolves from a URI, for use by
     * query() and by the LOCAL_QUERY case of addToQueueFrom.
     */
    private static final class QueryParameters {
        public String table;
        public String where;
        public String[] whereArgs;
    }
}
