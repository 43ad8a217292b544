/*
 * Lists history entries from a cursor by their "name" column and shows the artwork icon only for
 * entries whose "record_id" is not null.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

public class HistoryAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public HistoryAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder clickableViewHolder, final int position) {
        ItemViewHolder holder = (ItemViewHolder) clickableViewHolder;
        // The title is read from the current cursor row, which the base cursor adapter has
        // positioned for this bind.
        String title = mCursor.getString(mCursor.getColumnIndex("name"));

        // getColumnIndexOrThrow throws when the cursor has no "record_id" column; a null value
        // marks an entry with no record.
        if (mCursor.getString(mCursor.getColumnIndexOrThrow("record_id")) != null) {
            holder.artworkImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay lined up whether
            // or not the icon shows.
            holder.artworkImageView.setVisibility(View.INVISIBLE);
        }
        holder.titleTextView.setText(title);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup viewHolder = (ViewGroup) mInflater.inflate(R.layout.row_history_item, parent, false);
        return new ItemViewHolder(viewHolder, this);
    }

}
