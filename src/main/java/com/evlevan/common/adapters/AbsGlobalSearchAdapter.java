/*
 * Base RecyclerView adapter for global media search results that keeps one Cursor per result view
 * type in a SparseArray keyed by that type's id. Each type's item count comes straight from its
 * cursor's row count. Binding for the four search types goes to subclasses through
 * getCursorAtAdapterPosition and onBindCursorsToViewHolder. One shared DataSetObserver is
 * registered on every held cursor, so a change or an invalidation flips mDataValid and refreshes
 * the adapter. Replacing cursors, one at a time or as a whole set, unregisters and closes the
 * outgoing ones.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;

import java.util.List;

public abstract class AbsGlobalSearchAdapter<VH extends ClickableViewHolder> extends RecyclerViewAdapter<VH> {

    /**
     * Keyed by view type id; a null map or a missing key gives that type a count of zero.
     */
    protected SparseArray<Cursor> mSearchCursors;
    /**
     * A single observer shared by all held cursors, registered and unregistered as cursors are
     * swapped.
     */
    protected DataSetObserver mDataSetObserver = new MyDataSetObserver();
    protected boolean mDataValid;

    public AbsGlobalSearchAdapter(Context context, SparseArray<Cursor> cursors) {
        // The default types are songs, albums, artists and playlists, handed in that order to the
        // base adapter.
        this(context, cursors, new int[]{
                R.id.media_search_songs, R.id.media_search_albums, R.id.media_search_artists, R.id.media_search_playlists});
    }

    public AbsGlobalSearchAdapter(Context context, SparseArray<Cursor> cursors, int[] dataTypes) {
        super(context, dataTypes);
        mDataValid = cursors != null;
        // mSearchCursors is still null here, so nothing is closed; this only registers the
        // observer on each non-null cursor and notifies.
        changeSearchCursors(cursors);
    }

    private void registerDataSetObservers() {
        if (mSearchCursors == null) return;
        for (int i=0; i<mSearchCursors.size(); i++) {
            Cursor c = mSearchCursors.valueAt(i);
            if (c != null && mDataSetObserver != null)
                c.registerDataSetObserver(mDataSetObserver);
        }
    }

    private void unRegisterDataSetObservers() {
        if (mSearchCursors == null) return;
        for (int i=0; i<mSearchCursors.size(); i++) {
            Cursor c = mSearchCursors.valueAt(i);
            if (c != null) {
                if (mDataSetObserver != null)
                    c.unregisterDataSetObserver(mDataSetObserver);
                // Outgoing cursors are closed, so a caller cannot keep using a cursor once it has
                // been replaced.
                c.close();
            }
        }
    }

    public void changeCursor(Cursor cursor, int cursorKey) {
        if (mSearchCursors == null) mSearchCursors = new SparseArray<>();
        Cursor old = mSearchCursors.get(cursorKey);
        // Passing the same instance is a no-op, which avoids closing the cursor that is being
        // kept.
        if (old == cursor) return;

        if (old != null) {
            if (mDataSetObserver != null) {
                old.unregisterDataSetObserver(mDataSetObserver);
            }
            old.close();
        }

        if (cursor != null) {
            if (mDataSetObserver != null) {
                cursor.registerDataSetObserver(mDataSetObserver);
            }
            // Only a non-null cursor sets mDataValid; removing a key leaves the flag unchanged.
            mDataValid = true;
            mSearchCursors.put(cursorKey, cursor);
        } else {
            mSearchCursors.remove(cursorKey);
        }

        notifyDataSetChanged();
    }

    public void changeSearchCursors(SparseArray<Cursor> cursors) {
        // This must run before the field is reassigned so that the old set is the one unregistered
        // and closed.
        unRegisterDataSetObservers();
        mSearchCursors = cursors;
        mDataValid = cursors != null;
        registerDataSetObservers();
        notifyDataSetChanged();
    }

    public abstract Cursor getCursorAtAdapterPosition(int position);

    public void onBindOtherTypeToViewHolder(ClickableViewHolder holder, int position, int viewType) {    }

    public abstract void onBindCursorsToViewHolder(ClickableViewHolder holder, Cursor cursor, int viewType);

    /**
     * /!\ DO NOT OVERRIDE. unless you know very well what you are doing!
     * override {@link #onBindOtherTypeToViewHolder(ClickableViewHolder, int, int)} and
     * {@link #onBindCursorsToViewHolder(ClickableViewHolder, Cursor, int)} instead
     *
     * @param holder    the ViewHolder to bind data to
     * @param position  adapter position
     * @param viewType  the type of data that is bind
     * @param payloads  the collection of payloads see {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int, List)}
     */
    @Override
    public final void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
        if (viewType == R.id.media_search_songs
                || viewType == R.id.media_search_albums
                || viewType == R.id.media_search_artists
                || viewType == R.id.media_search_playlists) {
            // After the observer reports invalidation, binding any search type throws instead of
            // reading a dead cursor.
            boolean valid = mDataValid;
            if (valid) {
                Cursor cursor = getCursorAtAdapterPosition(position);
                onBindCursorsToViewHolder(holder, cursor, viewType);
            } else
                throw new IllegalStateException(
                        "this should only be called when search cursors are valid");
        } else {
            onBindOtherTypeToViewHolder(holder, position, viewType);
        }
    }

    @Override
    public long getItemIdForViewType(int position, int viewType) {
        long itemId = 0;
        Cursor cursor = getCursorAtAdapterPosition(position);
        // Reads _ID from the cursor's current row, so the cursor returned for this position should
        // already be moved to its row; a null cursor gives id 0.
        if (cursor != null) itemId =  cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        return itemId;
    }

    @Override
    public final int getItemCountFor(int viewType) {
        if (mSearchCursors == null)
            return 0;
        Cursor cursor = mSearchCursors.get(viewType);
        if (cursor == null) return 0;
        return cursor.getCount();
    }

    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // A change makes the data usable again, even after an earlier invalidation.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
