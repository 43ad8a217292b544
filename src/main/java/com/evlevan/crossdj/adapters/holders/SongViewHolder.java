/*
 * Holds the views of one song row (title, artist and album, duration, BPM, key and artwork),
 * looked up once when the row is created. It also keeps two slots for background work tied to the
 * row: one of the app's own image AsyncTask type and one of the platform's. It extends
 * ClickableViewHolder, taking its click listener, and serves as the base for the add-to-playlist,
 * history and mix row holders.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.image.AsyncTask;
import com.evlevan.crossdj.R;

public class SongViewHolder extends ClickableViewHolder {

    public TextView songTitleTextView;
    public TextView songArtistAlbumTextView;
    public TextView songDurationTextView;
    public TextView songBpmTextView;
    public TextView songKeyTextView;
    public ImageView songArtworkImageView;
    /** the cover lookup started for the row this holder last showed */
    public AsyncTask mediaMetaDataAsyncTask;
    /** the remote track's details lookup started for the row this holder last showed */
    public android.os.AsyncTask currentTask;

    /**
     * A lookup gives null when the layout lacks that id; subclasses call this first and then find
     * their own extra views.
     */
    public SongViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);
        songTitleTextView = itemView.findViewById(R.id.song_title_text_view);
        songArtistAlbumTextView = itemView.findViewById(R.id.song_artist_and_album_text_view);
        songDurationTextView = itemView.findViewById(R.id.song_duration_text_view);
        songBpmTextView = itemView.findViewById(R.id.song_bpm_text_view);
        songKeyTextView = itemView.findViewById(R.id.song_key_text_view);
        songArtworkImageView = itemView.findViewById(R.id.song_artwork_image_view);
    }
}
