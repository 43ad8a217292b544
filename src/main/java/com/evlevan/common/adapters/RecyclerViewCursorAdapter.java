/*
 * Shows every row of a single cursor as a RecyclerViewAdapter. The default constructor uses one
 * view type, so adapter positions map straight to cursor rows through getPositionForContent. Each
 * id lookup and bind first moves the shared cursor to the row, and both reject a cursor that is
 * null or closed. changeCursor swaps in a new cursor, refreshes the list and closes the old
 * cursor.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;

import java.util.List;

/**
 * A RecyclerViewAdapter over the rows of one cursor: the cursor is moved to a row before
 * onBindCursorToViewHolder binds it.
 */
public abstract class RecyclerViewCursorAdapter<VH extends ClickableViewHolder> extends RecyclerViewAdapter<VH> {

    /**
     * The one view type used when the caller gives none.
     */
    private static final int CURSOR_ROWS = 0;

    protected Cursor mCursor;

    public RecyclerViewCursorAdapter(Context context, Cursor cursor) {
        this(context, cursor, new int[]{CURSOR_ROWS});
    }

    public RecyclerViewCursorAdapter(Context context, Cursor cursor, int[] viewTypes) {
        super(context, viewTypes);
        mCursor = cursor;
    }

    public abstract void onBindCursorToViewHolder(VH holder, int position);

    public String getRowIdColumnName() {
        return "_id";
    }

    public void changeCursor(Cursor cursor) {
        changeCursor(cursor, null);
    }

    public void changeCursor(Cursor cursor, Uri contentUri) {
        // Handing in the cursor already in use returns early; otherwise the code below would close
        // the cursor the adapter still shows.
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        // The old cursor is closed only after the adapter points at the new one and has been
        // notified, so no later lookup reaches a closed cursor through mCursor.
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }

    /** The cursor moved to the row shown at this adapter position, or null. */
    public Cursor getCursorAtAdapterPosition(int position) {
        // This moves the one cursor the adapter shares, so a caller must read the row before
        // anything else moves it.
        if (mCursor == null || mCursor.isClosed() || !mCursor.moveToPosition(getPositionForContent(position))) {
            return null;
        }
        return mCursor;
    }

    @Override
    public int getItemCountFor(int viewType) {
        // A closed cursor counts as empty, so the list shows nothing instead of reading from it.
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemIdForViewType(int position, int viewType) {
        Cursor cursor = getCursorAtAdapterPosition(position);
        if (cursor == null) {
            return RecyclerView.NO_ID;
        }
        // The row id comes from the column named by getRowIdColumnName, which is "_id" unless a
        // subclass overrides it.
        return cursor.getLong(cursor.getColumnIndex(getRowIdColumnName()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
        // Binding a row the cursor can't reach is treated as an error rather than leaving the
        // holder bound to the wrong data.
        if (getCursorAtAdapterPosition(position) == null) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // The cast holds because every holder here comes from this adapter's onCreateViewHolder,
        // which returns VH. Payloads are not passed on.
        onBindCursorToViewHolder((VH) holder, position);
    }
}
