/*
 * Exercises CrossContentProvider through a ContentResolver on a fixture of four songs. It covers
 * queue inserts by song, album and playlist, moves and deletes that keep play_order contiguous,
 * and playlist order through remove and move. It also covers history tracks joined to their songs,
 * and a sync delete that removes a song and closes the gap in a modified playlist. The helpers
 * queue(), titles() and songId() wrap the provider's call, query and lookup paths.
 */
package com.evlevan.crossdj.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.crossdj.CrossMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The provider's rules that the library's jobs rest on: queue inserts and order, playlist order, history joins, sync. */
@RunWith(RobolectricTestRunner.class)
public class CrossContentProviderTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        // Registering under AUTHORITY makes the resolver route every URI used below to this
        // provider.
        Robolectric.setupContentProvider(CrossContentProvider.class, CrossContentProvider.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The four songs are Alpha to Delta, with track_id 11 to 14, track numbers 0 to 3, and
        // albums 7 (Alpha, Bravo) and 8 (Charlie, Delta). Bravo's track_id of 12 is the id used in
        // the sync test.
        ContentValues[] songs = new ContentValues[4];
        String[] titles = {"Alpha", "Bravo", "Charlie", "Delta"};
        for (int i = 0; i < songs.length; i++) {
            songs[i] = new ContentValues();
            songs[i].put("track_id", 11 + i);
            songs[i].put("title", titles[i]);
            songs[i].put("album_id", i < 2 ? 7 : 8);
            songs[i].put("track", i);
            songs[i].put("_data", "/sdcard/Music/" + titles[i] + ".wav");
        }
        cr.bulkInsert(CrossMediaStore.Collection.CONTENT_URI, songs);
    }

    /**
     * Collects titles in cursor order; a null order keeps the provider's own order for that URI.
     */
    private List<String> titles(Uri uri, String order) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = cr.query(uri, CrossContentProvider.defaultSongColumns, null, null, order)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
        }
        return titles;
    }

    /**
     * Queues a song, album or playlist by id. A positionOffset of -1 appends at the end, while 0
     * places the rows after the first queued track, as the first test shows.
     */
    private void queue(PlaylistManager.AddTypes type, long id, int positionOffset) {
        PlaylistManager.AddPlaylistParameter param = new PlaylistManager.AddPlaylistParameter();
        param.addType = type;
        param.id = id;
        param.positionOffset = positionOffset;
        Bundle extras = new Bundle();
        extras.putParcelable("AddPlaylistParameter", param);
        // The parameters reach the provider as a Parcelable under the "AddPlaylistParameter" key
        // of the call() extras.
        cr.call(CrossMediaStore.AutomixQueue.CONTENT_URI, CrossContentProvider.INSERT_AUTOMIX_TRACKS_METHOD, null, extras);
    }

    private long songId(String title) {
        // Titles are unique in the fixture, so the first row is the song.
        try (Cursor c = cr.query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_id"}, "title=?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void queueAppendsInsertsAfterAPositionMovesAndRenumbersOnRemove() {
        queue(PlaylistManager.AddTypes.MEDIA, songId("Delta"), -1);
        queue(PlaylistManager.AddTypes.MEDIA, songId("Charlie"), -1);
        // the album 7 (Alpha, Bravo, by track number) after the first queued track
        queue(PlaylistManager.AddTypes.ALBUM, 7, 0);
        assertEquals(List.of("Delta", "Alpha", "Bravo", "Charlie"), titles(CrossMediaStore.AutomixQueue.CONTENT_URI, null));

        // drag the last row to the top
        ContentValues to = new ContentValues();
        to.put("play_order", 0);
        // The path segment "3" is a position, not a row _id. The queue _ids in insert order are
        // Delta 1, Charlie 2, Alpha 3, Bravo 4, yet the row that moves is Charlie, the fourth row.
        // With move=true, play_order 0 is the target position.
        cr.update(CrossMediaStore.AutomixQueue.CONTENT_URI.buildUpon().appendPath("3").appendQueryParameter("move", "true").build(), to, null, null);
        assertEquals(List.of("Charlie", "Delta", "Alpha", "Bravo"), titles(CrossMediaStore.AutomixQueue.CONTENT_URI, null));

        // swipe "Delta" away: the rows after it move up one place
        long deltaRow;
        try (Cursor c = cr.query(CrossMediaStore.AutomixQueue.CONTENT_URI, null, null, null, null)) {
            // After the move, position 1 holds Delta, and its _id is read for deleting by id.
            c.moveToPosition(1);
            deltaRow = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        cr.delete(ContentUris.withAppendedId(CrossMediaStore.AutomixQueue.CONTENT_URI, deltaRow), null, null);
        List<Integer> orders = new ArrayList<>();
        // The simple-query URI reads the stored play_order values directly.
        try (Cursor c = cr.query(CrossMediaStore.AutomixQueue.CONTENT_URI_SIMPLE_QUERY, new String[]{"play_order"}, null, null, "play_order")) {
            while (c.moveToNext()) {
                orders.add(c.getInt(0));
            }
        }
        // The three remaining rows carry play_order 1, 2 and 3, with no gap left where Delta was.
        assertEquals(List.of(1, 2, 3), orders);
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), titles(CrossMediaStore.AutomixQueue.CONTENT_URI, null));
    }

    @Test
    public void playlistKeepsItsOrderThroughRemoveMoveAndQueueing() {
        ContentValues pl = new ContentValues();
        pl.put("name", "Warm up");
        // parseId takes the new playlist's id from the URI that insert returns.
        long playlistId = ContentUris.parseId(cr.insert(CrossMediaStore.Playlists.CONTENT_URI, pl));
        Uri tracks = ContentUris.withAppendedId(CrossMediaStore.PlaylistTracks.CONTENT_URI, playlistId);
        String[] order = {"Charlie", "Alpha", "Delta", "Bravo"};
        for (int i = 0; i < order.length; i++) {
            ContentValues v = new ContentValues();
            // ref_table says which table ref_id points into.
            v.put("ref_table", "collection");
            v.put("ref_id", songId(order[i]));
            v.put("play_order", i);
            cr.insert(tracks, v);
        }
        assertEquals(List.of(order), titles(tracks, null));

        long alphaEntry;
        try (Cursor c = cr.query(tracks, CrossContentProvider.defaultSongColumns, "title=?", new String[]{"Alpha"}, null)) {
            c.moveToFirst();
            alphaEntry = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        // The entry's own _id, read from the joined playlist cursor, is what the delete matches.
        cr.delete(tracks, "_id=?", new String[]{String.valueOf(alphaEntry)});
        assertEquals(List.of("Charlie", "Delta", "Bravo"), titles(tracks, null));

        ContentValues to = new ContentValues();
        to.put("play_order", 0);
        // After the delete the order is Charlie, Delta, Bravo, so position 2 is Bravo, and it
        // moves to the top.
        cr.update(tracks.buildUpon().appendPath("2").appendQueryParameter("move", "true").build(), to, null, null);
        assertEquals(List.of("Bravo", "Charlie", "Delta"), titles(tracks, null));

        // Queueing a playlist appends its tracks in the playlist's current order.
        queue(PlaylistManager.AddTypes.PLAYLIST, playlistId, -1);
        assertEquals(List.of("Bravo", "Charlie", "Delta"), titles(CrossMediaStore.AutomixQueue.CONTENT_URI, null));
    }

    @Test
    public void historyListsTheSessionTracksInPlayOrderAndFindsATrackByItsId() {
        ContentValues session = new ContentValues();
        session.put("name", "Friday");
        session.put("creation_time", 1000L);
        long historyId = ContentUris.parseId(cr.insert(CrossMediaStore.History.CONTENT_URI, session));
        // Passing the collection URI ties each inserted ref_id to a collection row.
        Uri insertUri = CrossMediaStore.HistoryTracks.getContentUri(historyId, CrossMediaStore.Collection.CONTENT_URI.toString());
        String[] played = {"Bravo", "Delta"};
        for (int i = 0; i < played.length; i++) {
            ContentValues v = new ContentValues();
            v.put("ref_id", songId(played[i]));
            // start_time is 10 for Bravo and 20 for Delta.
            v.put("start_time", 10L * (i + 1));
            cr.insert(insertUri, v);
        }
        Uri sessionTracks = CrossMediaStore.HistoryTracks.getContentUri(historyId);
        assertEquals(List.of("Bravo", "Delta"), titles(sessionTracks, null));

        // Filtering by Delta's ref_id should give exactly one row, carrying its start_time of 20.
        try (Cursor c = cr.query(sessionTracks, new String[]{"start_time"}, "ref_id=?", new String[]{String.valueOf(songId("Delta"))}, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals(20L, c.getLong(0));
        }
    }

    @Test
    public void syncDeleteRemovesGoneTracksAndClosesTheGapInModifiedPlaylists() {
        ContentValues pl = new ContentValues();
        pl.put("name", "Imported");
        // The playlist is marked as linked to a system playlist id and as modified.
        pl.put("android_playlist_id", 5);
        pl.put("isModified", 1);
        long playlistId = ContentUris.parseId(cr.insert(CrossMediaStore.Playlists.CONTENT_URI, pl));
        Uri tracks = ContentUris.withAppendedId(CrossMediaStore.PlaylistTracks.CONTENT_URI, playlistId);
        String[] order = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < order.length; i++) {
            ContentValues v = new ContentValues();
            v.put("ref_id", songId(order[i]));
            v.put("play_order", i);
            cr.insert(tracks, v);
        }
        Bundle extras = new Bundle();
        // "12" is Bravo's track_id (11 + 1), so the sync delete targets Bravo.
        extras.putString("android_ids_string", "12");
        cr.call(CrossMediaStore.Collection.CONTENT_URI, CrossContentProvider.MULTIPLE_DELETE_FROM_ANDROID_METHOD, null, extras);

        // Ordering by title makes the check independent of row order; Bravo is gone from the
        // collection.
        assertEquals(List.of("Alpha", "Charlie", "Delta"), titles(CrossMediaStore.Collection.CONTENT_URI, "title"));
        // The playlist entry for Bravo is removed as well, leaving Alpha and Charlie next to each
        // other.
        assertEquals(List.of("Alpha", "Charlie"), titles(tracks, null));
    }
}
