/*
 * A song row holder for a history list: on top of the base song fields, it looks up the track
 * number and label text views from the row layout.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.R;

public class HistorySongViewHolder extends SongViewHolder {

    public TextView songTrackNumberTextView;
    public TextView songLabelTextView;

    public HistorySongViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);
        songTrackNumberTextView = itemView.findViewById(R.id.song_track_number_text_view);
        songLabelTextView = itemView.findViewById(R.id.song_label_text_view);
    }
}
