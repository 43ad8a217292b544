/*
 * Binds song rows from a database cursor: title, artist and album, duration, BPM, key and artwork.
 * A numeric cover_art value is loaded as an Android album-art content URI when the preference
 * allows it, and any other value is loaded as a file path. When the cover is missing, a metadata
 * retriever task may be started and the default artwork is shown. The key is shown only when the
 * cursor has a harmonic_key column.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.db.MediaMetadataRetrieverTools;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    /**
     * True by default; setAllowTagRetrievalTask turns the missing-cover retriever task on or off
     * for rows bound afterwards.
     */
    protected boolean allowTagRetrieverTask = true;
    protected boolean shouldDisplayCoverFromAndroid;

    public SongsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once in the constructor, so a later change to the preference only takes effect in a
        // new adapter.
        shouldDisplayCoverFromAndroid = sp.getBoolean("cover_from_android", true);
    }

    @Override
    public void onBindCursorToViewHolder(final ClickableViewHolder viewHolder, int adapterPosition) {

        final SongViewHolder songViewHolder = (SongViewHolder) viewHolder;
        String title = mCursor.getString(mCursor.getColumnIndex("title"));
        String artist = mCursor.getString(mCursor.getColumnIndex("artist"));
        String bpm = mCursor.getString(mCursor.getColumnIndex("bpm"));
        mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id"));
        String album = mCursor.getString(mCursor.getColumnIndex("album"));
        String coverArtPath = mCursor.getString(mCursor.getColumnIndexOrThrow("cover_art"));

        songViewHolder.songTitleTextView.setText(title);
        songViewHolder.songArtistAlbumTextView.setText(artist + " - " + album);
        long duration = mCursor.getLong(mCursor.getColumnIndexOrThrow("duration"));
        songViewHolder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(duration, true));
        CrossUtils.computeTextColor(songViewHolder, mCursor.getString(mCursor.getColumnIndex("track_id")));

        // A recycled holder may still have a retriever task from its previous song; cancelling it
        // with interruption keeps that task from working for the old row.
        if (songViewHolder.mediaMetaDataAsyncTask != null) {
            songViewHolder.mediaMetaDataAsyncTask.cancel(true);
        }

        if (coverArtPath != null) {

            if(TextUtils.isDigitsOnly(coverArtPath) && shouldDisplayCoverFromAndroid){
                Uri uriCoverMp3 = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(coverArtPath));
                Picasso.get().load(uriCoverMp3).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop().placeholder(R.drawable.artwork_default).into(songViewHolder.songArtworkImageView);
            }else {
                Picasso.get().load(new File(coverArtPath)).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop().placeholder(R.drawable.artwork_default).into(songViewHolder.songArtworkImageView);
            }
        }
        else {
            // The retriever gets the song id, album id and file path so it can work with this
            // row's artwork view.
            if (allowTagRetrieverTask) {
                songViewHolder.mediaMetaDataAsyncTask = new MediaMetadataRetrieverTools.MediaMetaDataRetrieverTask(
                        mCursor.getLong(mCursor.getColumnIndex("_id")),
                        mCursor.getLong(mCursor.getColumnIndex("album_id")),
                        mCursor.getString(mCursor.getColumnIndexOrThrow("_data")),
                        songViewHolder.itemView.getContext(), songViewHolder.songArtworkImageView);

                songViewHolder.mediaMetaDataAsyncTask.execute();
            }
            // Cancels any pending Picasso load for this image view so a request from the row's
            // previous song cannot replace the default artwork.
            Picasso.get().cancelRequest(songViewHolder.songArtworkImageView);
            songViewHolder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        }

        if (TextUtils.isEmpty(bpm)) {
            songViewHolder.songBpmTextView.setText("");
        } else {
            songViewHolder.songBpmTextView.setText(bpm);
        }

        // Without a harmonic_key column at a positive index, binding stops here and the key label
        // is not changed.
        int keyColumn = mCursor.getColumnIndex("harmonic_key");
        if (keyColumn <= 0)
            return;
        try {
            int keyIndex = mCursor.getInt(keyColumn);
            String keyString = KeyUtils.getKeyFromIndex(keyIndex);
            // An index that KeyUtils cannot name clears the label; a named key is shown after a
            // musical-note character.
            if (TextUtils.isEmpty(keyString))
                songViewHolder.songKeyTextView.setText("");
            else {
                songViewHolder.songKeyTextView.setText("\u266A" + keyString);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager lm) {
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false);
        return new SongViewHolder(view, this);
    }

    /**
     * Only rows bound after this call are affected; tasks that are already running are left alone.
     */
    public void setAllowTagRetrievalTask(boolean allow) {
        allowTagRetrieverTask = allow;
    }
}
