/*
 * Wires one list row so that taps on the row and on its optional menu button both call the same
 * listener. The listener gets the view that was tapped, so it can tell the two apart.
 */
package com.evlevan.common.adapters.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.mvlib.R;

/**
 * A row whose clicks (on the row or on its menu button) go to the listener it was made with.
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public View contextMenuImageButton;
    protected OnViewHolderClickListener mOnViewHolderClickListener;

    public ClickableViewHolder(View itemView, OnViewHolderClickListener listener) {
        super(itemView);
        mOnViewHolderClickListener = listener;
        itemView.setOnClickListener(this);
        // The button is looked up by id and stays null when the row's layout has no view with that
        // id. In that case only whole-row taps are reported.
        contextMenuImageButton = itemView.findViewById(R.id.item_menu_image_button);
        if (contextMenuImageButton != null) {
            contextMenuImageButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // A holder made without a listener ignores taps.
        if (mOnViewHolderClickListener != null) {
            mOnViewHolderClickListener.onViewHolderClick(this, view);
        }
    }

    public interface OnViewHolderClickListener {
        void onViewHolderClick(ClickableViewHolder viewHolder, View view);
    }
}
