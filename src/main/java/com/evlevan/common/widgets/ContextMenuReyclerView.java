/*
 * Keeps a key- or controller-driven row index in the view itself, and records the adapter position
 * and id of the row whose context menu opens, so getContextMenuInfo reports that row. The index
 * starts unset and is clamped to the adapter on each move; the menu info is replaced each time a
 * row's menu is shown.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose rows can be selected by keys or a controller (moveControlledSelection) and
 * that hands the long-pressed row to the context menu.
 */
public class ContextMenuReyclerView extends RecyclerView {

    private int mControlledPosition = NO_POSITION;
    private RecyclerContextMenuInfo mContextMenuInfo;

    public ContextMenuReyclerView(Context context) {
        super(context);
    }

    public ContextMenuReyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuReyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Moves the controlled selection one row down (forward) or up, and shows the row. */
    public void moveControlledSelection(boolean forward) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // The first move from no selection lands on row 0 in either direction. Later moves are
        // clamped, so up from row 0 stays at 0 and down from the last row stays there.
        int next = mControlledPosition == NO_POSITION ? 0 : mControlledPosition + (forward ? 1 : -1);
        next = Math.max(0, Math.min(adapter.getItemCount() - 1, next));
        mControlledPosition = next;
        scrollToPosition(next);
        final int position = next;
        // This is posted because the scrolled-to row may have no view holder until the next layout
        // pass; if it still has none, focus does not move.
        post(new Runnable() {
            @Override
            public void run() {
                ViewHolder holder = findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        // A view without an adapter position opens no menu and leaves the previous info in place.
        if (position >= 0) {
            mContextMenuInfo = new RecyclerContextMenuInfo(position, getAdapter().getItemId(position));
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;
        public final long id;

        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }
    }
}
