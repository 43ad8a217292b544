package com.evlevan.common.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evlevan.common.db.PlaylistManager;

/**
 * A playlist stored by the content provider at mPlaylistUri: its tracks in play order, read and
 * changed through PlaylistManager and the provider.
 */
public class MediaPlaylist {

    protected Context mContext;
    protected Uri mPlaylistUri;
    /** Number of tracks, and of those streamed from a remote service, as last read. */
    protected int mNumTracks = 0;
    protected int mNumOnlineTracks = 0;

    public MediaPlaylist(Context context, Uri playlistUri) {
        mContext = context;
        mPlaylistUri = playlistUri;
    }

    protected void updateNumTracksFromDB() {
        PlaylistManager playlistManager = PlaylistManager.getInstance(mContext);
        mNumTracks = playlistManager.getNumTracks(mPlaylistUri);
        mNumOnlineTracks = playlistManager.getNumTracks(mPlaylistUri, MediaInfo.srcType_Soundcloud);
    }

    public boolean add(PlaylistManager.AddPlaylistParameter addPlaylistParameter) {
        boolean added = PlaylistManager.getInstance(mContext).addTo(mPlaylistUri, addPlaylistParameter);
        updateNumTracksFromDB();
        return added;
    }

    public int getCount() {
        return mNumTracks;
    }

    /**
     * The track at a 0-based index of the play order, or null.
     */
    public MediaInfo getMediaInfo(int index) {
        if (index < 0) {
            return null;
        }
        return PlaylistManager.getInstance(mContext).getTrackFromPlaylist(mPlaylistUri, index + 1);
    }

    /**
     * The 1-based play order of the playlist row with the given id, or a negative value.
     */
    public int getPlayerOrderByPlaylistMediaId(long id) {
        return PlaylistManager.getInstance(mContext).getPlayOrderByPlaylistMediaId(mPlaylistUri, id);
    }

    /**
     * Moves the track at indexFrom to indexTo, shifting the tracks between them by one.
     */
    public void move(int indexFrom, int indexTo) {
        if (indexFrom == indexTo) {
            return;
        }
        String playOrder = "play_order";
        Cursor cursor = mContext.getContentResolver().query(mPlaylistUri, new String[]{BaseColumns._ID}, null, null, playOrder);
        if (cursor == null) {
            return;
        }
        long[] ids = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getLong(0);
        }
        cursor.close();
        if (indexFrom < 0 || indexTo < 0 || indexFrom >= ids.length || indexTo >= ids.length) {
            return;
        }
        // the provider moves the row at indexFrom to indexTo and shifts the rows in between
        ContentValues values = new ContentValues();
        values.put(playOrder, indexTo);
        mContext.getContentResolver().update(mPlaylistUri.buildUpon().appendPath(String.valueOf(indexFrom))
                .appendQueryParameter("move", "true").build(), values, null, null);
    }

    public boolean removeMedia(long id) {
        boolean removed = mContext.getContentResolver().delete(mPlaylistUri, BaseColumns._ID + "=?", new String[]{String.valueOf(id)}) > 0;
        updateNumTracksFromDB();
        return removed;
    }
}
