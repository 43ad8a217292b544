/*
 * Shows songs as checkable rows and keeps which track ids the user picked, whatever views get
 * recycled. checkPosition flips an id in the set and the row's checkbox together. Binding
 * re-applies the checkbox from the set for whichever row a holder now shows. Callers read the
 * picks through getTrackIdsAddedSet.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;

import java.util.HashSet;
import java.util.Set;

public class AddPlaylistSongsAdapter extends SongsAdapter {

    /**
     * Toggled by getItemId(position) and read at bind time through the same row id column.
     */
    private Set<Long> mTrackIdsAddedSet = new HashSet<>();

    public AddPlaylistSongsAdapter(Context mContext, Cursor cursor) {
        super(mContext, cursor);
    }

    public void checkPosition(AddPlaylistSongsViewHolder holder, int position) {
        long id = getItemId(position);
        if (mTrackIdsAddedSet.contains(id)) {
            mTrackIdsAddedSet.remove(id);
            holder.songToAddCheckBox.setChecked(false);
        } else {
            mTrackIdsAddedSet.add(id);
            holder.songToAddCheckBox.setChecked(true);
        }
    }

    /**
     * Returns the live set rather than a copy, so changes a caller makes to it show on the next
     * bind.
     */
    public Set<Long> getTrackIdsAddedSet() {
        return mTrackIdsAddedSet;
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder holder, int offseted_position) {
        // The base class binds the usual song fields first; mCursor is then read as positioned on
        // the row being bound.
        super.onBindCursorToViewHolder(holder, offseted_position);
        AddPlaylistSongsViewHolder viewHolder = (AddPlaylistSongsViewHolder) holder;
        long id = mCursor.getLong(mCursor.getColumnIndexOrThrow(getRowIdColumnName()));
        viewHolder.songToAddCheckBox.setChecked(mTrackIdsAddedSet.contains(id));
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup oneInflatedLine;
        oneInflatedLine = (ViewGroup) mInflater.inflate(R.layout.row_add_song_item, parent, false);
        //init viewHolder : depends on desired layout
        return new AddPlaylistSongsViewHolder(oneInflatedLine, this);
    }
}
