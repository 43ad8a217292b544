/*
 * A song row holder that adds a checkbox, so a list of songs to add to a playlist can tick them
 * while keeping the base song fields.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;
import android.widget.CheckBox;

import com.evlevan.crossdj.R;

public class AddPlaylistSongsViewHolder extends SongViewHolder {

    public CheckBox songToAddCheckBox;

    public AddPlaylistSongsViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);
        songToAddCheckBox = itemView.findViewById(R.id.song_to_add_check_box);
    }
}
