/*
 * Shows the automix queue as draggable rows and reorders the list visually while a drag is in
 * progress. During a drag, setElementsAreFloating records the start position and
 * updateFloatingElements moves the target and redraws. getPositionForContent then maps each shown
 * position to the cursor row it should display, so rows appear shifted without touching the
 * cursor. Binding picks artwork from one of several cover sources, marks the track the
 * AutomixEngine is playing, and fills BPM, key and duration.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.image.AsyncTask;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.AutomixEngine;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.db.MediaMetadataRetrieverTools;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class AutomixQueueAdapter extends SongsAdapter {

    /**
     * While true, getPositionForContent remaps positions; both position fields hold -1 when no
     * drag is active.
     */
    private boolean mElementsAreFloating = false;
    private int mCurrentToPosition = -1;
    private int mOriginalFromPosition = -1;

    public AutomixQueueAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        // Stable ids let RecyclerView keep each view tied to its track across the full
        // notifyDataSetChanged redraws done while dragging.
        setHasStableIds(true);
    }

    @Override
    public int getPositionForContent(int position) {
        int newPos = super.getPositionForContent(position);
        // The dragged row shows at the target and the rows in between shift one step. Dragging
        // from 2 to 5, positions 2, 3 and 4 show content 3, 4 and 5, and position 5 shows content
        // 2. Dragging from 5 to 2, position 2 shows content 5, and positions 3, 4 and 5 show
        // content 2, 3 and 4. Positions outside the range keep the base mapping.
        if (mElementsAreFloating) {
            if (position == mCurrentToPosition) {
                newPos = mOriginalFromPosition;
            } else if ((position > mCurrentToPosition && position < mOriginalFromPosition)
                    || (position == mOriginalFromPosition && mCurrentToPosition <= mOriginalFromPosition)) {
                newPos = position - 1;
            } else if ((position < mCurrentToPosition && position > mOriginalFromPosition)
                    || (position == mOriginalFromPosition && mCurrentToPosition > mOriginalFromPosition)) {
                newPos = position + 1;
            }
        }
        return newPos;
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder holder, int position) {
        AutomixQueueViewHolder viewHolder = (AutomixQueueViewHolder) holder;
        String title = mCursor.getString(mCursor.getColumnIndex("title"));
        String cover = mCursor.getString(mCursor.getColumnIndexOrThrow("cover"));
        String refTable = mCursor.getString(mCursor.getColumnIndexOrThrow("ref_table"));
        long ref_id = mCursor.getLong(mCursor.getColumnIndexOrThrow("ref_id"));
        long albumId = mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id"));
        String url = mCursor.getString(mCursor.getColumnIndexOrThrow("_data"));
        // Cancels the artwork lookup started for the track this holder showed before.
        if (viewHolder.mediaMetaDataAsyncTask != null) {
            viewHolder.mediaMetaDataAsyncTask.cancel(true);
        }
        if (TextUtils.isEmpty(cover)) {
            Picasso.get().cancelRequest(viewHolder.artworkSong);
            viewHolder.artworkSong.setImageResource(R.drawable.artwork_default);
            if (TextUtils.equals(refTable, "collection")) {
                viewHolder.mediaMetaDataAsyncTask = new MediaMetadataRetrieverTools.MediaMetaDataRetrieverTask(ref_id, albumId, url, holder.itemView.getContext(), viewHolder.artworkSong);
                viewHolder.mediaMetaDataAsyncTask.execute();
            }
        } else if (TextUtils.isDigitsOnly(cover)) {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(cover));
            Picasso.get()
                    .load(uri)
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop()
                    .placeholder(R.drawable.artwork_default)
                    .into(viewHolder.artworkSong);
        } else {
            if (URLUtil.isValidUrl(cover)) {
                Picasso.get()
                        .load(Uri.parse(cover))
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(viewHolder.artworkSong);
            } else {
                Picasso.get()
                        .load(new File(cover))
                        .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                        .centerCrop()
                        .placeholder(R.drawable.artwork_default)
                        .into(viewHolder.artworkSong);
            }
        }
        AutomixEngine engine = ((CrossDJApplication) mContext.getApplicationContext()).automixEngine;

        // The row whose _id equals the engine's current automix track gets the fixed tint; every
        // other row is white.
        if (mCursor.getLong(mCursor.getColumnIndex("_id")) == engine.getCurrentAutomixTrackId()) {
            viewHolder.tintTitleSong(0xFFA4C739);
        } else {
            viewHolder.tintTitleSong(Color.WHITE);
        }
        viewHolder.artistAlbumSong.setText(mCursor.getString(mCursor.getColumnIndex("artist")));
        viewHolder.titleSong.setText(title);
        viewHolder.debugPlayOrder.setText(mCursor.getString(mCursor.getColumnIndex("play_order")));

        viewHolder.bpmSong.setText(mCursor.getString(mCursor.getColumnIndex("bpm")));
        String duration = mCursor.getString(mCursor.getColumnIndex("duration"));
        // Only an all-digit duration is parsed; null or any other text shows a zero time.
        if (duration != null && duration.matches("\\d+")) {
            viewHolder.durationSong.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(duration), true));
        } else {
            viewHolder.durationSong.setText(CollectionUtils.convertTimeToPresentableString(0, true));
        }

        // A NumberFormatException from the key lookup blanks the key text instead of failing the
        // bind.
        try {
            viewHolder.keySong.setText(KeyUtils.getKeyFromIndex(mCursor.getInt(mCursor.getColumnIndex("harmonic_key"))));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            viewHolder.keySong.setText("");
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup oneInflatedLine = (ViewGroup) mInflater.inflate(R.layout.row_automix_queue_item, parent, false);
        final AutomixQueueViewHolder automixVH = new AutomixQueueViewHolder(oneInflatedLine, this);
        // The parent is cast to DragAndDropRecyclerView, so this adapter only works inside one.
        final DragAndDropRecyclerView rv = (DragAndDropRecyclerView) parent;
        automixVH.moveItemButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing the move handle starts the drag with the row view and the handle's top
                // offset, and lifting ends it. Both events are consumed; other actions fall
                // through.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rv.manageMoveFromTouch(event, automixVH.itemView, v.getTop());
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rv.touchEventsEnded();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return automixVH;
    }

    /**
     * Starting a drag sets origin and target to the same position, so the mapping stays unchanged
     * until the first move; stopping resets both to -1.
     */
    public void setElementsAreFloating(boolean floating, int floatingPosition) {
        mElementsAreFloating = floating;
        mOriginalFromPosition = floatingPosition;
        mCurrentToPosition = floatingPosition;
        if (!floating) {
            mCurrentToPosition = -1;
            mOriginalFromPosition = -1;
        }
    }

    /**
     * draggedPosition is not used. An unchanged target returns early to skip a full redraw; a new
     * one rebinds every row through the new mapping.
     */
    public void updateFloatingElements(int draggedPosition, int newPosition) {
        if (newPosition == mCurrentToPosition) return;
        mCurrentToPosition = newPosition;
        notifyDataSetChanged();
    }

    public static class AutomixQueueViewHolder extends ClickableViewHolder {
        private TextView titleSong;
        private ImageView artworkSong;
        private ImageView moveItemButton;
        private TextView debugPlayOrder;
        private TextView bpmSong;
        private TextView keySong;
        private TextView artistAlbumSong;
        private TextView fromLabelSong;
        private TextView durationSong;

        /**
         * Public so binding can cancel the lookup left over from the holder's previous row.
         */
        public AsyncTask mediaMetaDataAsyncTask;

        // Constructor
        AutomixQueueViewHolder(View itemView, ClickableViewHolder.OnViewHolderClickListener itemClickListener) {
            super(itemView, itemClickListener);
            titleSong = itemView.findViewById(R.id.song_title_text_view);
            artworkSong = itemView.findViewById(R.id.song_artwork_image_view);
            moveItemButton = itemView.findViewById(R.id.move_item_image_button);
            debugPlayOrder = itemView.findViewById(R.id.debug_playOrder);
            bpmSong = itemView.findViewById(R.id.song_bpm_text_view);
            keySong = itemView.findViewById(R.id.song_key_text_view);
            artistAlbumSong = itemView.findViewById(R.id.song_artist_and_album_text_view);
            fromLabelSong = itemView.findViewById(R.id.song_label_text_view);
            durationSong = itemView.findViewById(R.id.song_duration_text_view);
        }

        public void tintTitleSong(int color) {
            titleSong.setTextColor(color);
        }
    }
}
