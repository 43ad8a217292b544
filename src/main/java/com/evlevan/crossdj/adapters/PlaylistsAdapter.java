/*
 * Binds a cursor of playlists into rows showing each playlist's name over the default artwork,
 * with the subtitle hidden. The class is not final and its inflater is protected, so subclasses
 * can reuse both.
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

public class PlaylistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder>
{
	protected LayoutInflater mInflater;

	public PlaylistsAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {

		ItemViewHolder holder = (ItemViewHolder) viewHolder;

		// Get the cursor from the adapter
		Cursor cursor = mCursor;

		// Artwork is reset to the default on each bind, since no artwork column is read from the
		// cursor.
		holder.artworkImageView.setImageResource(R.drawable.artwork_default);

		// Extract properties from the cursor
		final String title = cursor.getString(cursor.getColumnIndex("name"));

		// The title comes from the name column; getColumnIndex returns -1 instead of throwing when
		// that column is absent.
		holder.titleTextView.setText(title);
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.row_playlist_item, parent, false);
		ItemViewHolder holder = new ItemViewHolder(root, this);
		// The subtitle is hidden once when the holder is made; binding never shows it, so recycled
		// holders stay hidden.
		holder.subtitleTextView.setVisibility(View.GONE);
		return holder;
	}
}
