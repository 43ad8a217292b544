/*
 * Keeps one shared playlist store, made on first request by the factory the app registered, and
 * performs playlist edits as content-resolver calls on a playlist's uri. Rows are addressed by
 * their play-order value, read from the column getColumnPlayOrder names. Add requests travel as
 * AddPlaylistParameter, which can be parcelled. The higher-level operations (bulk add, suggested
 * tracks, mix settings, shuffling the queue) are built from addTo and the per-position update
 * methods.
 */
package com.evlevan.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Playlists and the automix queue, read and written through the content provider. One instance,
 * made by the factory the app sets; the concrete class says how rows become MediaInfo and how
 * tracks are added.
 */
public abstract class PlaylistManager {

    /**
     * Must be registered through setFactory before the first getInstance call that should return
     * an instance.
     */
    public interface PlaylistManagerFactory {
        PlaylistManager create(Context context);
    }

    /**
     * Called by applyMixLengthAndTransitionNearMediaId once the entry's mix values are stored.
     */
    public interface TransitionMixCallback {
        void onTransitionComputed(int mediaId, int transitionId, int transitionLength);
    }

    /**
     * What an add request names: one track, a whole album, artist, genre, playlist, folder, a
     * library query, all tracks, a mix or a remote track, or a recording (a mix by its record id).
     */
    public enum AddTypes {
        MEDIA,
        MY_MIXES,
        REMOTE_MEDIA,
        ALBUM,
        ARTIST,
        GENRE,
        PLAYLIST,
        LOCAL_FOLDER,
        LOCAL_QUERY,
        ALL,
        RECORDS
    }

    /**
     * Carries one add request between components. Defaults: positionOffset -1, no order, and the
     * user is notified about the insert.
     */
    public static class AddPlaylistParameter implements Parcelable {
        public AddTypes addType;
        public String path;
        public long id;
        public int positionOffset = -1;
        public String optionalOrder;
        public LocalQueryMediaInfo localQueryMediaInfo;
        public boolean isRandomlyAdded;
        public boolean shouldNotifyUserAboutInsert = true;

        public AddPlaylistParameter() {
        }

        protected AddPlaylistParameter(Parcel in) {
            int type = in.readInt();
            // The type travels as its ordinal, and -1 means null. Reordering the AddTypes
            // constants would change the meaning of parcels written before the change.
            addType = type >= 0 ? AddTypes.values()[type] : null;
            path = in.readString();
            id = in.readLong();
            positionOffset = in.readInt();
            optionalOrder = in.readString();
            // The fields are read in the exact order writeToParcel writes them; adding a field
            // means changing both places the same way.
            localQueryMediaInfo = in.readParcelable(LocalQueryMediaInfo.class.getClassLoader());
            isRandomlyAdded = in.readInt() != 0;
            shouldNotifyUserAboutInsert = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(addType != null ? addType.ordinal() : -1);
            dest.writeString(path);
            dest.writeLong(id);
            dest.writeInt(positionOffset);
            dest.writeString(optionalOrder);
            dest.writeParcelable(localQueryMediaInfo, flags);
            dest.writeInt(isRandomlyAdded ? 1 : 0);
            dest.writeInt(shouldNotifyUserAboutInsert ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<AddPlaylistParameter> CREATOR = new Creator<AddPlaylistParameter>() {
            @Override
            public AddPlaylistParameter createFromParcel(Parcel in) {
                return new AddPlaylistParameter(in);
            }

            @Override
            public AddPlaylistParameter[] newArray(int size) {
                return new AddPlaylistParameter[size];
            }
        };
    }

    /**
     * Column names of the playlist tables; the concrete class sets them.
     */
    protected static String COLUMN_PLAY_ORDER = "play_order";
    protected static String COLUMN_PLAYLIST_NAME = "name";
    protected static String COLUMN_SOURCE_TYPE = "source_type";
    /**
     * Stays null until the concrete class sets it.
     */
    protected static String[] MEDIA_INFO_COLUMNS = null;
    protected static String COLUMN_MIX_IN_POS = "mix_in_pos";
    protected static String COLUMN_MIX_OUT_POS = "mix_out_pos";
    protected static String COLUMN_TRANSITION_ID = "transition_id";
    protected static String COLUMN_TRANSITION_LENGTH = "transition_length";

    private static PlaylistManagerFactory sFactory;
    /**
     * Created at most once and kept for the rest of the process.
     */
    private static PlaylistManager sInstance;

    protected final Context mContext;

    protected PlaylistManager(Context context) {
        // The application context is kept when there is one, so the shared instance doesn't hold
        // on to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setFactory(PlaylistManagerFactory factory) {
        sFactory = factory;
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance. Without a factory
     * this returns null, and the context of the first successful call is the one the instance
     * keeps.
     */
    public static synchronized PlaylistManager getInstance(Context context) {
        if (sInstance == null && sFactory != null) {
            sInstance = sFactory.create(context);
        }
        return sInstance;
    }

    public abstract boolean addTo(Uri toPlaylistId, AddPlaylistParameter addPlaylistParam);

    public abstract int getNumTracks(Uri uri, int sourceType);

    public abstract int getNumTracks(Uri uri);

    protected abstract MediaInfo getMediaInfoFromCursor(@NonNull Uri uri, @NonNull Cursor cursor);

    public abstract int getPlayOrderByPlaylistMediaId(@NonNull Uri playlistUri, long currentId);

    public abstract MediaInfo getTrackFromPlaylist(@NonNull Uri playlistUri, int position);

    protected String getColumnPlayOrder(Uri playlistUri) {
        return COLUMN_PLAY_ORDER;
    }

    /**
     * Each id becomes its own single-track add with the user notice turned off, so a bulk add
     * raises no notice per track.
     */
    public void addSetOfTracks(Uri playlistUri, Set<Long> ids) {
        for (Long id : ids) {
            AddPlaylistParameter parameter = new AddPlaylistParameter();
            parameter.addType = AddTypes.MEDIA;
            parameter.id = id;
            parameter.shouldNotifyUserAboutInsert = false;
            addTo(playlistUri, parameter);
        }
    }

    /**
     * Adds tracks of the library that the playlist doesn't hold yet, in random order.
     */
    public void addSuggestedTracks(Uri playlistUri, int numberOfTracksToAdd) {
        AddPlaylistParameter parameter = new AddPlaylistParameter();
        parameter.addType = AddTypes.ALL;
        // The order clause also carries the limit: for 20 tracks it reads "RANDOM() LIMIT 20".
        parameter.optionalOrder = "RANDOM() LIMIT " + numberOfTracksToAdd;
        parameter.isRandomlyAdded = true;
        addTo(playlistUri, parameter);
    }

    /**
     * Stores the mix positions of the queue entry holding mediaId and tells the callback which
     * transition and length that entry uses.
     */
    public void applyMixLengthAndTransitionNearMediaId(Uri playlistUri, long mediaId, double mixInPos, double mixOutPos,
                                                       float transitionLengthInBeats, TransitionMixCallback callback) {
        // A negative play order means the media id isn't in the playlist, and nothing is written.
        int position = getPlayOrderByPlaylistMediaId(playlistUri, mediaId);
        if (position < 0) {
            return;
        }
        updateMixInPosAtPosition(playlistUri, position, mixInPos);
        updateMixOutPosAtPosition(playlistUri, position, mixOutPos);
        // The length in beats is rounded to whole beats before storing: 7.5 is stored as 8 and 7.4
        // as 7.
        updateTransitionLengthAtPosition(playlistUri, position, Math.round(transitionLengthInBeats));
        // The track is read back after the updates, so the callback gets the transition id stored
        // for that entry, or 0 if no track is found.
        MediaInfo mediaInfo = getTrackFromPlaylist(playlistUri, position);
        if (callback != null) {
            callback.onTransitionComputed(position, mediaInfo != null ? mediaInfo.transitionId : 0, Math.round(transitionLengthInBeats));
        }
    }

    private int updateAtPosition(Uri playlistUri, int position, ContentValues values) {
        // The selection matches on the play-order value, so every row holding that value is
        // updated; the row count returned is not used by the callers.
        return mContext.getContentResolver().update(playlistUri, values, getColumnPlayOrder(playlistUri) + "=?",
                new String[]{String.valueOf(position)});
    }

    public void updateMixInPosAtPosition(Uri playlistUri, int position, double mixInPos) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MIX_IN_POS, mixInPos);
        updateAtPosition(playlistUri, position, values);
    }

    public void updateMixOutPosAtPosition(Uri playlistUri, int position, double mixOutPos) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MIX_OUT_POS, mixOutPos);
        updateAtPosition(playlistUri, position, values);
    }

    public void updateTransitionIndexAtPosition(Uri playlistUri, int position, int transitionId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TRANSITION_ID, transitionId);
        updateAtPosition(playlistUri, position, values);
    }

    public void updateTransitionLengthAtPosition(Uri playlistUri, int position, int transitionLengthInBeats) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TRANSITION_LENGTH, transitionLengthInBeats);
        updateAtPosition(playlistUri, position, values);
    }

    public boolean removeFromPlaylistAtPosition(int position, Uri playlistUri) {
        // Returns true when at least one row was deleted.
        return mContext.getContentResolver().delete(playlistUri, getColumnPlayOrder(playlistUri) + "=?",
                new String[]{String.valueOf(position)}) > 0;
    }

    public void removeAll(Uri playlistUri) {
        // Passes no selection, so the provider is asked to delete every row under the uri.
        mContext.getContentResolver().delete(playlistUri, null, null);
    }

    /**
     * Renumbers the automix queue in a random order with the entry at fromIndex first, and
     * returns its new index; returns -1 when not shuffling, as nothing is reordered then.
     */
    public int setRandomOrderAndGiveNewIndex(boolean shuffle, int fromIndex) {
        Uri queueUri = MediaQueue.MEDIA_QUEUE_URI;
        // Also returns -1 when the queue has no uri.
        if (!shuffle || queueUri == null) {
            return -1;
        }
        String playOrder = getColumnPlayOrder(queueUri);
        List<Long> ids = new ArrayList<>();
        // The queue's row ids are read sorted by play order, so list index i matches the entry
        // currently playing at index i.
        Cursor cursor = mContext.getContentResolver().query(queueUri, new String[]{BaseColumns._ID}, null, null, playOrder);
        if (cursor == null) {
            return -1;
        }
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        // ids.remove(fromIndex) takes an int, so Java picks remove by index, not remove by value.
        // An out-of-range fromIndex leaves first null, and the whole queue is shuffled.
        Long first = fromIndex >= 0 && fromIndex < ids.size() ? ids.remove(fromIndex) : null;
        Collections.shuffle(ids);
        if (first != null) {
            ids.add(0, first);
        }
        // Writes play orders 0 to n-1 one row at a time. For ids [10, 11, 12, 13] with fromIndex
        // 2, id 12 gets 0 and the other three get 1 to 3 in random order.
        for (int i = 0; i < ids.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(playOrder, i);
            mContext.getContentResolver().update(queueUri, values, BaseColumns._ID + "=?", new String[]{String.valueOf(ids.get(i))});
        }
        return first != null ? 0 : -1;
    }
}
