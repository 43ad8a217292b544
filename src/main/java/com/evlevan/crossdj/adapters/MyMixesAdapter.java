/*
 * Binds the rows of a cursor of mixes into list rows that show artwork, title and a formatted
 * duration, and marks one row as playing. onCreateViewHolder inflates each row into a
 * MyMixesViewHolder, and onBindCursorToViewHolder fills it from the cursor row it is called on.
 * setCurrentMixIdPlaying moves the playing mark by storing a position and refreshing the old and
 * new rows.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.MyMixesViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class MyMixesAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder>
{
	private LayoutInflater mInflater;
	/**
	 * Adapter position of the row whose play button is shown selected; -1 at start means no row,
	 * and any negative value matches no row.
	 */
	private int mCurrentPositionPlaying = -1;

	public MyMixesAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {

		MyMixesViewHolder holder = (MyMixesViewHolder) viewHolder;

		// Get the cursor from the adapter
		Cursor cursor = mCursor;

		// Extract properties from the cursor
		final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the title,
		// cover_art or duration column, so the query behind the cursor must select all three.
		String cover_art = cursor.getString(cursor.getColumnIndexOrThrow("cover_art"));
		final long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));

		// cover_art holds either a URL or a local file path; when it is null or empty, the bundled
		// default artwork is shown and nothing is loaded.
		if (TextUtils.isEmpty(cover_art)) {
			holder.songArtworkImageView.setImageResource(R.drawable.artwork_default);
		} else {
			// Both branches resize to cover_size and center-crop with the same placeholder; only
			// the source differs, so a valid URL is loaded directly and any other text is treated
			// as a file path.
			if (URLUtil.isValidUrl(cover_art)) {
				// If cover_art contains a url, load image from it
				Picasso.get()
						.load(cover_art)
						.resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
						.centerCrop()
						.placeholder(R.drawable.artwork_default)
						.into(holder.songArtworkImageView);
			} else {
				// Try to load picture from cover_art path and resize to cover_size
				Picasso.get()
						.load(new File(cover_art))
						.resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
						.centerCrop()
						.placeholder(R.drawable.artwork_default)
						.into(holder.songArtworkImageView);
			}
		}

		holder.songTitleTextView.setText(title);
		holder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(duration, true));
		// Both branches are needed because holders are reused; without the else, a recycled row
		// would keep the selected state of a row that played earlier.
		if (position == mCurrentPositionPlaying) {
			holder.playMixBtn.setSelected(true);
		} else {
			holder.playMixBtn.setSelected(false);
		}
	}

	@Override
	public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
		ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.row_my_mix_item, parent, false);
		return new MyMixesViewHolder(root, this);
	}

	/**
	 * Takes an adapter position despite the name. Example: row 2 is playing and 5 is passed, so
	 * rows 5 and 2 are rebound, 5 becomes selected and 2 is cleared; passing -1 refreshes only the
	 * old row, which clears the mark.
	 */
	public void setCurrentMixIdPlaying(int currentMixPositionPlaying) {
		int oldMixPositionPlaying = mCurrentPositionPlaying;
		mCurrentPositionPlaying = currentMixPositionPlaying;
		if (currentMixPositionPlaying >= 0) {
			notifyItemChanged(currentMixPositionPlaying);
		}
		if (oldMixPositionPlaying >= 0) {
			notifyItemChanged(oldMixPositionPlaying);
		}
	}
}
