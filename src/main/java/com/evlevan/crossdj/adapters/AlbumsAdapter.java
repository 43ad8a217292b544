/*
 * Binds album rows from a cursor to cells that show artwork and text. changeCursor picks which
 * column holds the album id before the base adapter takes the cursor. That same column then feeds
 * both getRowIdColumnName and the artwork URI built at bind time.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.squareup.picasso.Picasso;

public class AlbumsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    /**
     * Starts as _ID; changeCursor switches it to album_id and nothing switches it back, so later
     * cursors are checked against album_id.
     */
    private String columnIdName = BaseColumns._ID;

	/*
     * CONSTRUCTORS
	 */

    public AlbumsAdapter(Context mContext, Cursor cursor) {
        super(mContext, cursor);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public AlbumsAdapter(Context context, Cursor c, int[] is) {
        super(context, c, is);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void changeCursor(Cursor cursor, Uri contentUri) {
        // A null cursor skips the check and keeps the current column name.
        if (cursor != null && cursor.getColumnIndex(getRowIdColumnName()) < 0) {
            columnIdName = "album_id";
        }
        super.changeCursor(cursor, contentUri);
    }

    @Override
    public String getRowIdColumnName() {
        return columnIdName;
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder holder, int offseted_position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // load optimized image
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, mCursor.getLong(mCursor.getColumnIndex(getRowIdColumnName())));

        Picasso.get()
                .load(uri)
                .placeholder(R.drawable.artwork_default)
                .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big)
                .centerCrop()
                .into(itemHolder.artworkImageView, null);

        // A missing album or artist column makes getColumnIndex return -1 and the read throw. The
        // exception is only logged, so the text views keep what the holder last showed.
        try {
            String albumName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
            String artistName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
            itemHolder.titleTextView.setText(albumName);
            itemHolder.subtitleTextView.setText(artistName);
        } catch (Exception e) {
            Log.e("AlbumParser", "Cannot retrieve Album data");
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup oneInflatedLine;
        oneInflatedLine = (ViewGroup) mInflater.inflate(R.layout.case_media_item, parent, false);
        //init viewHolder : depends on desired layout
        return new ItemViewHolder(oneInflatedLine, this);
    }

}
