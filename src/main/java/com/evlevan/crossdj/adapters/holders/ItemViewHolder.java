/*
 * Holds a generic list row's title, subtitle and artwork views, together with
 * ClickableViewHolder's click handling.
 */
package com.evlevan.crossdj.adapters.holders;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;

public class ItemViewHolder extends ClickableViewHolder {

    public TextView titleTextView;
    public TextView subtitleTextView;
    public ImageView artworkImageView;
    /** the artwork lookup started for the row this holder last showed */
    public AsyncTask<Long, Void, Long> currentTask;

    /**
     * The views are looked up once here, so binding a recycled row only sets their content;
     * currentTask stays null until an adapter stores a lookup in it.
     */
    public ItemViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView, listener);
        titleTextView = itemView.findViewById(R.id.item_title_text_view);
        subtitleTextView = itemView.findViewById(R.id.item_subtitle_text_view);
        artworkImageView = itemView.findViewById(R.id.item_artwork_image_view);
    }
}
