/*
 * Shows a list of remote media entries in a RecyclerView, each bound as a folder row or a song
 * row, with an optional footer row that drives pagination. Song rows take title, artist, duration,
 * BPM and artwork from the entry, then start a background query against the local cloud collection
 * that may replace the BPM and fill in the harmonic key. Binding the footer asks the pagination
 * listener for more data; addRemoteMediaDescList then appends the page or, on an empty page, turns
 * the footer off. A search query set beforehand makes later binds colour its first match in the
 * title and artist labels.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RemoteMediaAdapter extends RecyclerViewAdapter<ClickableViewHolder> {

    /**
     * Obtained once from the constructor's context and reused for every row type inflated in
     * onCreateViewHolder.
     */
    protected LayoutInflater mInflater;

    private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<>();

    private String mSearchQuery = null;

    /**
     * Controls whether the footer row exists: getItemCountFor reports one footer item while this
     * is true and none otherwise.
     */
    private boolean mPaginationActive = false;
    /**
     * Stored from the last non-empty page passed to addRemoteMediaDescList and read back through
     * getPaginationForwardIndex; an empty page puts it back to 100.
     */
    private int paginationForwardIndex = 100;

    /**
     * Called each time the footer row is bound; if this is null, binding the footer switches
     * pagination off instead.
     */
    protected OnPaginationListener mOnPaginationListener;

    public interface OnPaginationListener {
        void onPaginationRequested();
    }

    public RemoteMediaAdapter(Context context, List<RemoteMediaDesc> mediaDescList) {
        this(context, mediaDescList, new int[]{R.id.media_content, R.id.media_footer});
    }

    /**
     * The view-type ids passed up decide which row kinds the base adapter counts; the two-argument
     * constructor passes content and footer.
     */
    public RemoteMediaAdapter(Context context, List<RemoteMediaDesc> remoteMediaDescList, int[] viewType) {
        super(context, viewType);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Copies the given entries into the adapter's own list, so a null list starts the adapter
        // empty.
        changeRemoteMediaDescList(remoteMediaDescList);
    }

    /**
     * Compares in lower case under the default locale, so only the first match is coloured,
     * whatever its case. For example, title "Deep House Mix" with query "house" gives index 5, and
     * characters 5 to 10 become orange. The caller must make sure mSearchQuery is non-null. When
     * there is no match, the label keeps its plain text.
     */
    private void computeSearchHighLight(TextView textView) {
        String s = textView.getText().toString();
        Spannable spannable = new SpannableString(s);
        int index = TextUtils.indexOf(s.toLowerCase(Locale.getDefault()), mSearchQuery.toLowerCase(Locale.getDefault()));
        if (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(0xFFF77811), index, index + mSearchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
    }

    private boolean isFolder(RemoteMediaDesc remoteMediaDesc) {
        return remoteMediaDesc.mightContainSubFolders() || remoteMediaDesc.mightContainSubItems();
    }

    private void onBindRemoteDescToViewHolder(final SongViewHolder viewHolder, final RemoteMediaDesc remoteMediaDesc) {
        viewHolder.songTitleTextView.setText(remoteMediaDesc.getProperty("title"));
        viewHolder.songArtistAlbumTextView.setText(remoteMediaDesc.getProperty("artist"));

        String duration = remoteMediaDesc.getProperty("duration");
        String bpm = remoteMediaDesc.getProperty("bpm");

        // Cleared before the background lookup starts so that a recycled row does not keep showing
        // the previous track's key.
        viewHolder.songKeyTextView.setText("");

        // Duration is shown only when the property is a plain digit string; anything else leaves
        // the label empty instead of failing in parseLong.
        if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
            viewHolder.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(duration), true));
        } else {
            viewHolder.songDurationTextView.setText("");
        }
        // The entry's own BPM is shown at first; onPostExecute replaces it only when the cloud
        // collection holds a non-empty value.
        viewHolder.songBpmTextView.setText(bpm);

        String artworkUrl = remoteMediaDesc.getProperty("artworkUrl");

        Picasso.get().load(artworkUrl == null ? null : Uri.parse(artworkUrl)).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop().placeholder(R.drawable.artwork_default).into(viewHolder.songArtworkImageView);

        // A recycled holder may still have a lookup running for its previous track. Cancelling it
        // means that AsyncTask skips onPostExecute for it, so the old result is never written into
        // this row.
        if (viewHolder.currentTask != null) {
            viewHolder.currentTask.cancel(false);
        }
        // Looks up BPM and key for the track in the cloud collection, keyed by the track id after
        // its separators are replaced. For example "a:b/c" becomes "a-b-c". The result array holds
        // BPM at index 0 and key name at index 1.
        viewHolder.currentTask = new AsyncTask<String, Void, String[]>() {

            @Override
            protected String[] doInBackground(String... params) {

                // A null result makes onPostExecute leave the row as bound.
                if (mContext == null)
                    return null;
                String id = params[0];

                if (isCancelled())
                    return null;

                String[] result = new String[2];

                // Only the first matching row is used, and the cursor is closed before the result
                // is returned.
                Cursor cursor = mContext.getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI, new String[]{"bpm", "key"}, "track_code_id =?", new String[]{id}, null);

                if (cursor == null)
                    return null;

                if (cursor.moveToFirst()) {

                    result[0] = cursor.getString(0);
                    String stringKeyIndex = cursor.getString(1);

                    // isDigitsOnly lets no minus sign through, so the key is converted only from a
                    // non-negative digit string; an empty or non-numeric column leaves result[1]
                    // null. For example, a stored "5" becomes KeyUtils.getKeyFromIndex(5).
                    if (!TextUtils.isEmpty(stringKeyIndex) && TextUtils.isDigitsOnly(stringKeyIndex)) {
                        int keyIndex = cursor.getInt(1);
                        if (keyIndex >= 0) {
                            result[1] = KeyUtils.getKeyFromIndex(keyIndex);
                        }
                    }

                }

                cursor.close();
                return result;
            }

            @Override
            protected void onPostExecute(String[] result) {
                super.onPostExecute(result);

                if (result == null || mContext == null)
                    return;

                String bpm = result[0];
                String harmonicKey = result[1];

                if (!TextUtils.isEmpty(bpm)) {
                    viewHolder.songBpmTextView.setText(bpm);
                }

                // A found key is shown after a musical-note character; otherwise the label is
                // cleared again.
                if(!TextUtils.isEmpty(harmonicKey)){
                    viewHolder.songKeyTextView.setText("\u266A" + harmonicKey);
                }else {
                    viewHolder.songKeyTextView.setText("");
                }

            }
        // The cloud collection keys tracks by their id with separator characters replaced by '-'
        }.execute(remoteMediaDesc.getTrackUniqueID().replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-"));

        // Receives the unmodified track id, unlike the cloud lookup above.
        CrossUtils.computeTextColor(viewHolder, remoteMediaDesc.getTrackUniqueID());

        // Highlighting runs after the labels hold their final text, because it rebuilds each label
        // from its current contents.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            computeSearchHighLight(viewHolder.songTitleTextView);
            computeSearchHighLight(viewHolder.songArtistAlbumTextView);
        }
        // Song rows show the context menu button, while folder rows hide it with INVISIBLE so it
        // still takes up space in the layout.
        viewHolder.contextMenuImageButton.setVisibility(View.VISIBLE);
    }

    private void onBindRemoteFolderToViewHolder(final ItemViewHolder viewHolder, final RemoteMediaDesc remoteMediaDesc) {

        // The icon depends only on the full path; the label shows the entry name.
        int resourceId = retrieveRessourceForUri(remoteMediaDesc.getFullpath());
        viewHolder.titleTextView.setText(remoteMediaDesc.getName());
        viewHolder.artworkImageView.setImageResource(resourceId);
        viewHolder.contextMenuImageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only an exact match with one of the five fixed paths gets a dedicated pictogram; any other
     * path, including null, falls back to the generic folder icon.
     */
    private int retrieveRessourceForUri(String fullpath) {
        if ("remote-track://SoundCloud Go+/explore".equals(fullpath)) {
            return R.drawable.picto_explore_grand;
        } else if ("remote-track://SoundCloud Go+/tracks".equals(fullpath)) {
            return R.drawable.picto_tracks_grand;
        } else if ("remote-track://SoundCloud Go+/streams".equals(fullpath)) {
            return R.drawable.picto_stream;
        } else if ("remote-track://SoundCloud Go+/sets".equals(fullpath)) {
            return R.drawable.picto_playlists;
        } else if ("remote-track://SoundCloud Go+/favorites".equals(fullpath)) {
            return R.drawable.picto_favorites_grand;
        }
        return R.drawable.picto_folder;
    }

    /**
     * A non-empty page is appended after the current entries and its forward index is recorded. A
     * null or empty page is taken as the end of the data: the footer goes away and the index
     * returns to 100. The list is refreshed in both cases.
     */
    public void addRemoteMediaDescList(List<RemoteMediaDesc> descList, int newForwardIndex) {
        if (descList != null && descList.size() > 0) {
            paginationForwardIndex = newForwardIndex;
            mRemoteMediaDescList.addAll(descList);
        } else {
            mPaginationActive = false;
            paginationForwardIndex = 100;
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list without touching pagination state or the forward index.
     */
    public void changeRemoteMediaDescList(List<RemoteMediaDesc> remoteMediaDescList) {
        mRemoteMediaDescList.clear();
        if (remoteMediaDescList != null)
            mRemoteMediaDescList.addAll(remoteMediaDescList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCountFor(int viewType) {
        switch (viewType) {
            case R.id.media_content:
                return mRemoteMediaDescList.size();
            case R.id.media_footer:
                return mPaginationActive ? 1 : 0;
            default:
                return 0;
        }
    }

    @Override
    public long getItemIdForViewType(int position, int viewType) {
        // Returns NO_ID only when the content position equals the list size plus one; every other
        // position uses the adapter position itself as its id.
        int contentPosition = getPositionForContent(position);
        if (contentPosition == mRemoteMediaDescList.size() + 1) {
            return RecyclerView.NO_ID;

        } else {
            return position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The slot just past the last entry is the footer. With 20 entries, position 20 is the
        // footer and positions 0 to 19 are entries.
        if (position == mRemoteMediaDescList.size())
            return R.id.media_footer;
        RemoteMediaDesc remoteMediaDesc = mRemoteMediaDescList.get(position);
        // Same test as isFolder: an entry that might contain sub-folders or sub-items is bound as
        // a folder row.
        return (remoteMediaDesc.mightContainSubFolders() || remoteMediaDesc.mightContainSubItems()) ?
                R.id.media_folder : R.id.media_content;
    }

    public int getPaginationForwardIndex() {
        return paginationForwardIndex;
    }

    public RemoteMediaDesc getRemoteMediaAtAdapterPosition(int position) {
        int contentPosition = getPositionForContent(position);
        // Returns null for the footer slot or any position past the entries.
        return contentPosition < mRemoteMediaDescList.size() ? mRemoteMediaDescList.get(contentPosition) : null;
    }

    public int getTotalRemoteMediaDesc() {
        return mRemoteMediaDescList.size();
    }

    /**
     * Binding the footer is what triggers pagination: when the footer scrolls into view, the
     * listener is asked for the next page.
     */
    public void onBindOtherTypeToViewHolder(ClickableViewHolder viewHolder, int position, int viewType) {

        if (mOnPaginationListener != null)
            mOnPaginationListener.onPaginationRequested();
        else mPaginationActive = false;

    }

    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder clickableViewHolder, int adapterPosition, int viewType, List<Object> payload) {
        // Adapter positions are turned into list indexes by the base adapter's
        // getPositionForContent before any list lookup.
        int contentPosition = getPositionForContent(adapterPosition);
        switch (viewType) {
            case R.id.media_folder:
                final ItemViewHolder listItemViewHolder = (ItemViewHolder) clickableViewHolder;
                onBindRemoteFolderToViewHolder(listItemViewHolder, mRemoteMediaDescList.get(contentPosition));
                break;
            case R.id.media_content:
                final SongViewHolder songViewHolder = (SongViewHolder) clickableViewHolder;
                onBindRemoteDescToViewHolder(songViewHolder, mRemoteMediaDescList.get(contentPosition));
                break;
            case R.id.media_footer:
                onBindOtherTypeToViewHolder(clickableViewHolder, contentPosition, viewType);
                break;
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager lm) {
        switch (viewType) {
            case R.id.media_folder:
                ViewGroup listItemView = (ViewGroup) mInflater.inflate(R.layout.row_folder_item, parent, false);
                final ItemViewHolder itemViewHolder = new ItemViewHolder(listItemView, this);
                // Folder rows have no subtitle, so it is hidden once here rather than on every
                // bind.
                itemViewHolder.subtitleTextView.setVisibility(View.GONE);

                return itemViewHolder;

            case R.id.media_content:
                ViewGroup songView = (ViewGroup) mInflater.inflate(R.layout.row_soundcloud_song_item, parent, false);

                return new SongViewHolder(songView, this);

            case R.id.media_footer:
                ViewGroup footerView = (ViewGroup) mInflater.inflate(R.layout.refresh_remote_list_footer, parent, false);
                // The footer reuses the plain item holder; nothing is bound into it.
                return new ItemViewHolder(footerView, this);

            default:
                return null;
        }
    }

    /**
     * Removing the listener also turns pagination off and refreshes the list, so the footer
     * disappears immediately.
     */
    public void setOnPaginationListener(OnPaginationListener listener) {
        mOnPaginationListener = listener;
        if (listener == null) {
            mPaginationActive = false;
            notifyDataSetChanged();
        }
    }

    public void setPaginationActive(boolean active) {
        // The refresh is needed because the footer count depends on this flag.
        mPaginationActive = active;
        notifyDataSetChanged();
    }

    /**
     * No refresh happens here; the new query only shows on rows bound afterwards.
     */
    public void setSearchQuery(String newQuery) {
        this.mSearchQuery = newQuery;
    }
}
