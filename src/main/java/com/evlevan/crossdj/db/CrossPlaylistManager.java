/*
 * Adapts the shared playlist manager to this app's automix queue. Appends go through a
 * content-provider call, and tracks are read back through content-resolver queries. getInstance
 * installs a factory before asking the base class for its instance, so the base class builds this
 * subclass. The static block sets column names that the inherited query code uses.
 * getTrackFromPlaylist sorts the playlist by play order and hands the chosen row to
 * getMediaInfoFromCursor, which builds a MediaInfo only for automix queue URIs.
 */
package com.evlevan.crossdj.db;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CrossUtils;

public class CrossPlaylistManager extends PlaylistManager {

    static {

        COLUMN_PLAY_ORDER = "play_order";
        COLUMN_PLAYLIST_NAME = "name";
        COLUMN_SOURCE_TYPE = "none";
        // A null projection asks the provider for every column, which getMediaInfoFromCursor
        // relies on for title, duration, cover, ref_table and the other fields it reads.
        MEDIA_INFO_COLUMNS = null;
    }


    protected CrossPlaylistManager(Context context) {
        super(context);
    }

    public static CrossPlaylistManager getInstance(Context context) {
        // The factory is set on each call, before the base lookup, so the cast on the next line
        // gets an instance built by CrossPlaylistManagerFactory.
        setFactory(new CrossPlaylistManagerFactory());
        return (CrossPlaylistManager) PlaylistManager.getInstance(context);
    }


    /**
     * @param toPlaylistId     uri of the playlist that will receive the tracks
     * @param addPlaylistParam parameters ruling the behavior of the append itself
     */
    @Override
    public boolean addTo(Uri toPlaylistId, AddPlaylistParameter addPlaylistParam) {
        Bundle callBundle = new Bundle();
        callBundle.putParcelable("AddPlaylistParameter", addPlaylistParam);

        // The provider does the insertion itself; a null result bundle counts as failure, and any
        // non-null bundle counts as success.
        Bundle result = mContext.getContentResolver().call(toPlaylistId, CrossContentProvider.INSERT_AUTOMIX_TRACKS_METHOD, null, callBundle);

        return result != null;
    }

    /**
     * Returns zero for every uri and source type.
     */
    @Override
    public int getNumTracks(Uri uri, int sourceType) {
        return 0;
    }

    @Override
    public int getNumTracks(Uri uri) {
        return 0;
    }

    @Override
    protected MediaInfo getMediaInfoFromCursor(@NonNull Uri uri, @NonNull Cursor cursor) {
        MediaInfo res = null;
        // This is a substring match, so any URI containing the queue's content URI qualifies;
        // every other URI yields null.
        if (uri.toString().contains(CrossMediaStore.AutomixQueue.CONTENT_URI.toString())) {
            MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.title = cursor.getString(cursor.getColumnIndex("title"));
            mediaInfo.durationMs = cursor.getLong(cursor.getColumnIndex("duration"));

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The preference is read once per row and defaults to true when unset.
            boolean isCoverFromAndroid = sp.getBoolean("cover_from_android", true);

            mediaInfo.artworkPath = CrossUtils.computeArtworkUriFromCoverArt(cursor.getString(cursor.getColumnIndex("cover")), isCoverFromAndroid);
            mediaInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));
            mediaInfo.Id = cursor.getLong(cursor.getColumnIndex("_id"));
            mediaInfo.mvUniqueId = cursor.getString(cursor.getColumnIndex("track_id"));
            mediaInfo.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));

            String refTable = cursor.getString(cursor.getColumnIndex("ref_table"));


            // TextUtils.equals tolerates a null ref_table, which falls through to the local source
            // type, as does any unrecognised value.
            if (TextUtils.equals("myMixes", refTable)) {
                mediaInfo.sourceType = MediaInfo.srcType_MyMix;
            } else if (TextUtils.equals("collectionCloud", refTable)) {
                // cloud tracks are streamed from their remote url
                mediaInfo.sourceType = MediaInfo.srcType_Soundcloud;
                // For cloud tracks the stored _data value is replaced by a remote URL for
                // SoundCloud, so filePath no longer holds a local path.
                mediaInfo.filePath = MixSession.getInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, mediaInfo.filePath);


            } else {
                mediaInfo.sourceType = MediaInfo.srcType_Local;
            }

            res = mediaInfo;
        }
        return res;
    }


    @Override
    public int getPlayOrderByPlaylistMediaId(@NonNull Uri playlistUri, long currentId) {
        // Stays -1 when the query returns no cursor or no row has that _id.
        int result = -1;
        // The same playlist URI is queried with simple_query=true appended, asking only for the
        // play order of one row.
        Uri altUri = playlistUri.buildUpon().appendQueryParameter("simple_query", "true").build();
        String[] projection = new String[]{COLUMN_PLAY_ORDER};
        String where = BaseColumns._ID + "=?";
        String[] selectArgs = new String[]{String.valueOf(currentId)};
        String sortOrder = null;
        final ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(altUri, projection, where, selectArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    @Override
    public MediaInfo getTrackFromPlaylist(@NonNull Uri playlistUri, int position) {
        MediaInfo result = null;
        String sortOrder = getColumnPlayOrder(playlistUri);
        String where = null;
        String[] selectArgs = null;
        Cursor cursor = mContext.getContentResolver().query(playlistUri, MEDIA_INFO_COLUMNS, where, selectArgs, sortOrder);
        if (cursor != null) {
            // Position is 1-based: position 1 reads the first row. Position 0, or one past the row
            // count, makes moveToPosition fail, and the method returns null.
            if (cursor.moveToPosition(position - 1))
                result = getMediaInfoFromCursor(playlistUri, cursor);
            cursor.close();
        }

        return result;
    }

    public static class CrossPlaylistManagerFactory implements PlaylistManagerFactory {
        @Override
        public PlaylistManager create(Context context) {
            return new CrossPlaylistManager(context);
        }
    }
}
