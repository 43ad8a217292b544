/*
 * Binds artist rows: the name plus an album count as text, and artwork taken from the first album
 * found for that artist. The album lookup is a content-provider query, so each bind starts an
 * AsyncTask stored on the holder. A rebind cancels the previous task, so a recycled cell does not
 * end up with another artist's cover.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.utils.CrossUtils;
import com.squareup.picasso.Picasso;

public class ArtistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

	/*
     * CONSTRUCTORS
	 */

    public ArtistsAdapter(Context mContext, Cursor cursor) {
        super(mContext, cursor);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArtistsAdapter(Context context, Cursor c, int[] is) {
        super(context, c, is);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder holder, int offseted_position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // cancel(false) lets a running query finish, but a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its result is never drawn.
        if (itemHolder.currentTask != null) {
            itemHolder.currentTask.cancel(false);
        }
        itemHolder.currentTask = new AsyncTask<Long, Void, Long>() {

            @Override
            protected Long doInBackground(Long... params) {
                Long firstId = null;
                long artistId = params[0];
                // A negative artist id or a missing context skips the query and yields null, which
                // leaves the default artwork in place.
                if (mContext != null && artistId >= 0) {
                    Cursor cursor = mContext.getContentResolver().query(
                            MediaStore.Audio.Artists.Albums.getContentUri("external", artistId),
                            CrossUtils.hasAndroid10() ? new String[]{MediaStore.Audio.Artists.Albums.ALBUM_ID} : new String[]{MediaStore.Audio.Media._ID},
                            null, null, null);
                    if (cursor == null) return null;

                    // Checked after the query returns, so a task cancelled during the query closes
                    // the cursor and returns null rather than reading a row.
                    if (isCancelled()) {
                        cursor.close();
                        return null;
                    }
                    if (cursor.moveToFirst()) {
                        firstId = cursor.getLong(0);
                    }
                    cursor.close();
                }
                return firstId;


            }

            @Override
            protected void onPostExecute(Long piw) {
                if (piw != null && mContext != null) {
                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    Uri uri = ContentUris.withAppendedId(sArtworkUri, piw);
                    Picasso.get()
                            .load(uri)
                            .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big)
                            .centerCrop()
                            .placeholder(R.drawable.artwork_default)
                            .into(itemHolder.artworkImageView);

                }

            }
        };
        // The task runs with the artist's _ID. onPostExecute runs on the main thread only after
        // this bind returns, so the default image set just below shows first and cannot replace a
        // cover loaded by the task.
        itemHolder.currentTask.execute(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
        Picasso.get().cancelRequest(itemHolder.artworkImageView);
        itemHolder.artworkImageView.setImageResource(R.drawable.artwork_default);

        try {
            String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
            int numberTracks = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
            String tracksInfo;
            // Zero or negative counts use no_albums. Otherwise the count both picks the plural
            // form and fills it; for example, 3 fills number_of_albums with 3.
            if (numberTracks <= 0) {
                tracksInfo = mContext.getResources().getString(R.string.no_albums);
            } else {
                tracksInfo = mContext.getResources().getQuantityString(R.plurals.number_of_albums, numberTracks, numberTracks);
            }
            itemHolder.titleTextView.setText(name);
            itemHolder.subtitleTextView.setText(tracksInfo);
        } catch (Exception e) {
            Log.e("AlbumParser", "Cannot retrieve Album data");
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup oneInflatedLine = (ViewGroup) mInflater.inflate(R.layout.case_media_item, parent, false);
        //init viewHolder : depends on desired layout
        return new ItemViewHolder(oneInflatedLine, this);
    }


}
