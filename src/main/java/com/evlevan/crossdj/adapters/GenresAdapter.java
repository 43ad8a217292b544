/*
 * Lists genre names from a cursor as folder-style rows, showing the value of the "name" column
 * with a default artwork image and the subtitle hidden.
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

public class GenresAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {
    protected LayoutInflater mInflater;

    public GenresAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder clickableViewHolder, final int position) {
        ItemViewHolder holder = (ItemViewHolder) clickableViewHolder;
        // The default artwork is set on every bind, so a recycled holder never keeps an old image.
        holder.artworkImageView.setImageResource(R.drawable.artwork_default);

        // getColumnIndex gives -1 when the cursor has no "name" column, so that column must be
        // part of the cursor's projection.
        String title = mCursor.getString(mCursor.getColumnIndex("name"));
        holder.titleTextView.setText(title);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup viewHolder = (ViewGroup) mInflater.inflate(R.layout.row_folder_item, parent, false);
        ItemViewHolder ivh = new ItemViewHolder(viewHolder, this);
        // Hidden once when the holder is created, since genre rows bind only a title.
        ivh.subtitleTextView.setVisibility(View.GONE);
        return ivh;
    }


}
