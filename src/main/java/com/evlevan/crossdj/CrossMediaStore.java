/*
 * Each nested class holds a content URI under the provider's authority, and some also build row or
 * child paths from it. getUriFromSourceType maps a source type to one of three of those tables. As
 * a SQLiteOpenHelper, the class creates the nine tables and the track-numbering trigger only when
 * the database file is new. It turns on foreign keys for every connection, so the two ON DELETE
 * CASCADE references take effect.
 */
package com.evlevan.crossdj;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own music database (read and written through CrossContentProvider) and the URIs of its tables.
 */
public class CrossMediaStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "crossmedia.db";
    /**
     * onCreate runs only when no database file exists yet, so schema changes need a higher version
     * and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /** CrossContentProvider.AUTHORITY */
    private static final String BASE = "content://com.evlevan.crossdj.providers.CrossContentProvider/";

    public static final class Collection {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "collection");

        /**
         * Example: album 7 gives .../collection/album/7.
         */
        public static Uri getAlbumUri(long albumId) {
            return ContentUris.withAppendedId(Uri.withAppendedPath(CONTENT_URI, "album"), albumId);
        }
    }

    public static final class CollectionCloud {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "collectionCloud");
    }

    public static final class MyMixes {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "myMixes");
    }

    public static final class History {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "history");
    }

    public static final class HistoryTracks {
        public static Uri getContentUri(long historyId) {
            // Example: history 5 gives .../history/5/tracks.
            return ContentUris.withAppendedId(History.CONTENT_URI, historyId).buildUpon().appendPath("tracks").build();
        }

        /** tableUri: the CONTENT_URI of the table the tracks come from; its last segment is their ref_table */
        public static Uri getContentUri(long historyId, String tableUri) {
            // Example: history 5 with Collection.CONTENT_URI gives
            // .../history/5/collection/tracks, because only the last segment of tableUri is kept.
            return ContentUris.withAppendedId(History.CONTENT_URI, historyId).buildUpon()
                    .appendPath(Uri.parse(tableUri).getLastPathSegment()).appendPath("tracks").build();
        }
    }

    public static final class SamplePacks {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "samplePacks");
    }

    public static final class AutomixQueue {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "automixQueue");
        /**
         * The same table URI with simple_query=true added, for callers that want the plain form of
         * the query.
         */
        public static final Uri CONTENT_URI_SIMPLE_QUERY = CONTENT_URI.buildUpon().appendQueryParameter("simple_query", "true").build();
    }

    public static final class Playlists {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "Playlists");
    }

    public static final class PlaylistTracks {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "PlaylistSongs");
    }

    /** The table of a MediaInfo.sourceType: 0 local, 1 my mix, 2 and 3 remote. */
    public static Uri getUriFromSourceType(int sourceType) {
        // Example: source type 3 returns CollectionCloud.CONTENT_URI, the same as 2. Any value
        // outside 0 to 3 throws, so callers must pass a known type.
        switch (sourceType) {
            case 0:
                return Collection.CONTENT_URI;
            case 1:
                return MyMixes.CONTENT_URI;
            case 2:
            case 3:
                return CollectionCloud.CONTENT_URI;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
    }

    public CrossMediaStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // track_id is UNIQUE, so a second row for the same track id fails. harmonic_key defaults
        // to -1 when it is not given.
        db.execSQL("CREATE TABLE collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER UNIQUE, _data TEXT,"
                + " _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                + " artist_id INTEGER, artist TEXT, composer TEXT, album_id INTEGER, album TEXT, year INTEGER, track INTEGER,"
                + " bpm REAL, harmonic_key INTEGER DEFAULT -1, cover_art TEXT, cue_loops TEXT)");
        // Here the harmonic key column is named key, not harmonic_key as in collection, and
        // track_code_id is the unique field.
        db.execSQL("CREATE TABLE collectionCloud (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_code_id TEXT UNIQUE, title TEXT,"
                + " artist TEXT, duration INTEGER, cover_art TEXT, _data TEXT, bpm REAL, key INTEGER DEFAULT -1, cue_loops TEXT)");
        db.execSQL("CREATE TABLE myMixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, duration INTEGER, _data TEXT,"
                + " comments TEXT, cover_art TEXT)");
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, creation_time INTEGER,"
                + " record_id INTEGER DEFAULT -1)");
        // Deleting a history row removes its tracks through the cascade. The trigger below counts
        // rows with the new row's history_id after the insert, so the new row is included: the
        // third insert for history 5 gets track_number 3.
        db.execSQL("CREATE TABLE historyTracks (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " history_id INTEGER REFERENCES history(_id) ON DELETE CASCADE, ref_table TEXT, ref_id INTEGER,"
                + " track_number INTEGER, start_time INTEGER, end_time INTEGER)");
        // a session's tracks are numbered in the order they were played
        db.execSQL("CREATE TRIGGER historyTracks_number AFTER INSERT ON historyTracks BEGIN"
                + " UPDATE historyTracks SET track_number = (SELECT COUNT(*) FROM historyTracks WHERE history_id = NEW.history_id)"
                + " WHERE _id = NEW._id; END");
        db.execSQL("CREATE TABLE automixQueue (_id INTEGER PRIMARY KEY AUTOINCREMENT, ref_id INTEGER, ref_table TEXT,"
                + " play_order INTEGER)");
        // New playlists are visible and unmodified by default. android_playlist_id is -1 when no
        // platform playlist is linked.
        db.execSQL("CREATE TABLE Playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER,"
                + " isVisible INTEGER DEFAULT 1, isModified INTEGER DEFAULT 0, android_playlist_id INTEGER DEFAULT -1,"
                + " date_modified_from_android INTEGER)");
        // ref_table defaults to collection, so songs inserted without it point into the local
        // collection. Deleting a playlist deletes its songs.
        db.execSQL("CREATE TABLE PlaylistSongs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER REFERENCES Playlists(_id) ON DELETE CASCADE, ref_table TEXT DEFAULT 'collection',"
                + " ref_id INTEGER, play_order INTEGER)");
        // product_id is UNIQUE, so each product has at most one row.
        db.execSQL("CREATE TABLE samplePacks (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT UNIQUE, local_path TEXT)");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off by default. This runs for each connection before onCreate
        // and onOpen, so the cascades work everywhere.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
