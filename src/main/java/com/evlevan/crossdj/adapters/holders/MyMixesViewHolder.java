/*
 * A song row holder for the user's mixes that adds play, edit and share buttons.
 */
package com.evlevan.crossdj.adapters.holders;

import android.view.View;

import com.evlevan.crossdj.R;

public class MyMixesViewHolder extends SongViewHolder {

    public View playMixBtn;

    public MyMixesViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);
        playMixBtn = itemView.findViewById(R.id.playMixButton);
        // Clicks on all three buttons go to this holder's own onClick, which also serves the row.
        playMixBtn.setOnClickListener(this);
        itemView.findViewById(R.id.editMixButton).setOnClickListener(this);
        itemView.findViewById(R.id.shareMixButton).setOnClickListener(this);
    }
}
