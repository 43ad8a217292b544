/*
 * The adapter relies on stable ids and a position remap so the rows can show a drag in progress
 * without the data changing. setElementsAreFloating starts or ends a drag at one position, and
 * updateFloatingElements moves its target. getPositionForContent then redirects each row to the
 * content it should show, and each change redraws the whole list. A touch on a row's handle hands
 * the row to the DragAndDropRecyclerView, which begins and ends the move.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;

/**
 * The songs of a playlist being edited: each row has a handle that drags it within a
 * DragAndDropRecyclerView; while a row floats, the rows between its origin and target show shifted.
 */
public final class EditPlaylistSongsAdapter extends SongsAdapter {

    /**
     * Drag state. While nothing floats, both positions are -1 and getPositionForContent keeps the
     * base mapping.
     */
    private boolean mElementsAreFloating = false;
    private int mCurrentToPosition = -1;
    private int mOriginalFromPosition = -1;

    public EditPlaylistSongsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        setHasStableIds(true);
    }

    /**
     * Example, dragging down from 2 to 5: row 5 shows content 2, and rows 2 to 4 show 3 to 5.
     * Dragging up from 5 to 2: row 2 shows content 5, and rows 3 to 5 show 2 to 4. The other rows
     * keep the base mapping.
     */
    @Override
    public int getPositionForContent(int position) {
        int newPos = super.getPositionForContent(position);
        if (mElementsAreFloating) {
            if (position == mCurrentToPosition) {
                newPos = mOriginalFromPosition;
            } else if (position > mCurrentToPosition && position <= mOriginalFromPosition) {
                newPos = position - 1;
            } else if (position < mCurrentToPosition && position >= mOriginalFromPosition) {
                newPos = position + 1;
            }
        }
        return newPos;
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup row = (ViewGroup) mInflater.inflate(R.layout.row_edit_playlist_song_item, parent, false);
        final SongViewHolder holder = new SongViewHolder(row, this);
        // The cast assumes the adapter is attached only to a DragAndDropRecyclerView.
        final DragAndDropRecyclerView recyclerView = (DragAndDropRecyclerView) parent;
        row.findViewById(R.id.move_item_image_button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and up are consumed and passed to the recycler view. Other actions,
                // including moves, return false here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recyclerView.manageMoveFromTouch(event, holder.itemView, v.getTop());
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    recyclerView.touchEventsEnded();
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    public void setElementsAreFloating(boolean floating, int floatingPosition) {
        mElementsAreFloating = floating;
        // Origin and target start at the same position, so until the first update the remap
        // changes no row.
        mOriginalFromPosition = floating ? floatingPosition : -1;
        mCurrentToPosition = floating ? floatingPosition : -1;
        notifyDataSetChanged();
    }

    public void updateFloatingElements(int draggedPosition, int newPosition) {
        // A target that has not changed skips the full redraw, which would otherwise repeat on
        // every move event over the same row.
        if (newPosition == mCurrentToPosition) {
            return;
        }
        mCurrentToPosition = newPosition;
        notifyDataSetChanged();
    }
}
