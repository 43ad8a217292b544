/*
 * Binds rows of a history-songs cursor to song holders: title, track number, artist, cover, source
 * label, BPM, duration and harmonic key. The "cover" column can hold four kinds of value, and each
 * is loaded a different way. Malformed duration and key values fall back to zero and to an empty
 * text.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.HistorySongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class HistorySongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {


    protected LayoutInflater mInflater;

    public HistorySongsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder clickableViewHolder, int position) {
        HistorySongViewHolder holder = (HistorySongViewHolder) clickableViewHolder;
        holder.songTitleTextView.setText(mCursor.getString(mCursor.getColumnIndex("title")));
        holder.songTrackNumberTextView.setText(mCursor.getString(mCursor.getColumnIndex("track_number")));
        holder.songArtistAlbumTextView.setText(mCursor.getString(mCursor.getColumnIndex("artist")));
        // The cover value is sorted in order: empty goes to the default image, then digits only,
        // then a valid URL, and anything else is treated as a file path.
        String artwork = mCursor.getString(mCursor.getColumnIndex("cover"));
        if (TextUtils.isEmpty(artwork)) {
            Picasso.get().cancelRequest(holder.songArtworkImageView);
            holder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        }
        else if (TextUtils.isDigitsOnly(artwork)) {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    Long.parseLong(artwork));
            Picasso.get()
                    .load(uri)
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(holder.songArtworkImageView);
        }
        else if (URLUtil.isValidUrl(artwork)) {
            Picasso.get()
                    .load(Uri.parse(artwork))
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(holder.songArtworkImageView);
        }
        else {
            // Any other non-empty value is loaded as a local file path.
            Picasso.get()
                    .load(new File(artwork))
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(holder.songArtworkImageView);
        }

        // Only rows whose "ref_table" equals "collectionCloud" get the SoundCloud label; all
        // others clear it, so recycled rows do not keep a stale label.
        if (TextUtils.equals(mCursor.getString(mCursor.getColumnIndex("ref_table")),
                "collectionCloud")) {
            holder.songLabelTextView.setText("SoundCloud");
        }
        else {
            holder.songLabelTextView.setText("");
        }


        // BPM is shown as the raw column string, with no formatting.
        holder.songBpmTextView.setText(mCursor.getString(mCursor.getColumnIndex("bpm")));

        String duration = mCursor.getString(mCursor.getColumnIndex("duration"));
        // A null or non-numeric duration shows as zero time, which keeps Long.parseLong away from
        // text it cannot parse.
        if (duration == null || !duration.matches("\\d+")) {
            holder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(0L, true));
        }
        else {
            holder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(duration), true));
        }

        try {
            // The key column is read as an int index and mapped to key text; a
            // NumberFormatException from reading or mapping it only clears the key text.
            int harmonicKey = mCursor.getInt(mCursor.getColumnIndex("harmonic_key"));
            String key = KeyUtils.getKeyFromIndex(harmonicKey);
            holder.songKeyTextView.setText(key);
        }
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            holder.songKeyTextView.setText("");
        }

    }


    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.row_history_song_item, parent, false);
        return new HistorySongViewHolder(viewGroup, this);
    }


}
