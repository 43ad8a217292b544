/*
 * Shows local tracks from a content URI in a RecyclerView, loaded through a CursorLoader whose
 * selection and sort order come from the search text and the chosen sort column. Several helpers
 * fill a LocalQueryMediaInfo from the same fields (mContentUri, mFilterText, mSortColumns,
 * mSortColumnIndex, mAscendantOrder), and those query objects feed the loader, track analysis,
 * automix and playlist building. A tapped row is copied into a MediaInfo and handed to
 * CollectionActivity together with the automix query and a description. The row popup menu either
 * queues a track, which requires the "automix" in-app purchase, or opens a playlist chooser. A
 * scroll listener and the fast scroller switch the adapter's tag retrieval off while the list
 * moves quickly; the listener is added in onRecyclerViewCreated and removed in onDestroyView.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.view.fastscroller.AbsRecyclerViewFastScroller;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class SongsFragment extends AbstractSongsFragment<Cursor> {
    /**
     * Created on the first item click and holds the last clicked adapter position under the key
     * "cursorPosition".
     */
    private Bundle mDataToSave;

    /**
     * Tag retrieval is turned off only in SCROLL_STATE_SETTLING (a fling coasting) and turned back
     * on for idle or dragging, so rows flying past do not each start a tag lookup.
     */
    private RecyclerView.OnScrollListener onRecyclerScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Scroll callbacks can arrive before the adapter exists or after it is gone.
            if (mAdapter == null) {
                return;
            }
            ((SongsAdapter) mAdapter).setAllowTagRetrievalTask(newState != RecyclerView.SCROLL_STATE_SETTLING);
        }
    };

    /**
     * Index 0 of the dialog is the "create new playlist" entry that displayAddToPlaylist puts
     * first, so real playlists are shifted by one: which = 2 reads playlistIds.get(1), the second
     * playlist by name.
     */
    private void handlePlaylistChoice(final long songId, final List<Long> playlistIds, final DialogInterface d, final int which) {
        // With no activity the method returns early and the dialog is left open.
        if (getActivity() == null) {
            return;
        }
        if (which == 0) {
            CrossUtils.createNewPlaylistDialog(getActivity(), songId);
        } else {

            //subtract 1 because of add create new playlist option to dialog
            long playlistId = playlistIds.get(which - 1);

            // Playlist ids must be positive; a zero or negative id stops the insert with an
            // exception before the dialog is dismissed.
            if (playlistId <= 0) {
                throw new IllegalArgumentException("No id found for playlist Selected");
            }

            // Appends the id to the playlist-tracks URI, so the track is inserted into that
            // playlist's track rows.
            Uri uriPlaylist = ContentUris.withAppendedId(CrossMediaStore.PlaylistTracks.CONTENT_URI, playlistId);
            CrossUtils.insertTrackToPlaylist(getActivity().getContentResolver(), songId, uriPlaylist);
        }
        d.dismiss();
    }

    /**
     * Builds an ORDER BY clause from the same preference keys that getSortColumnIndexPrefName and
     * getSortOrientationPrefName return, with columns in the same order as getSortColumns.
     * Example: index 3 with "DESC" stored gives "bpm DESC "; any stored orientation other than
     * "ASC" gives DESC, and an index outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public static String currentSongOrder(Context context) {
        String[] columnNames = {"title", "artist", "album", "bpm", "duration", "harmonic_key"};
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int selectedIndex = sp.getInt("sort_column_index", 0);
        boolean orientationASC = ("ASC".equals(sp.getString("sort_orientation_order", "ASC")));
        return columnNames[selectedIndex] + (orientationASC ? " ASC " : " DESC ");
    }

    /**
     * Lists visible playlists sorted by name. The label list starts with the create entry, so it
     * is always one longer than playlistIds, which is the offset handlePlaylistChoice undoes.
     */
    private void displayAddToPlaylist(final long songId) {
        AlertDialog.Builder addPlaylistDialog = new AlertDialog.Builder(getActivity());


        Cursor c = getActivity().getContentResolver().query(CrossMediaStore.Playlists.CONTENT_URI,
                new String[]{"_id", "name"},
                "isVisible = ?",
                new String[]{"1"},
                "name");

        final List<String> playLists = new ArrayList<>();
        final List<Long> playlistIds = new ArrayList<>();

        String createPlaylist = getString(R.string.create_new_playlist);
        playLists.add(createPlaylist);

        // A null cursor or zero rows leaves only the create entry. The cursor is closed once its
        // rows are copied, and the lambda uses the copied lists.
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    String pName = c.getString(1);
                    long pId = c.getLong(0);
                    playLists.add(pName);
                    playlistIds.add(pId);
                } while (c.moveToNext());
            }
            c.close();
        }

        addPlaylistDialog.setItems(playLists.toArray(new CharSequence[playLists.size()]),
                (dialog, which) -> onPlaylistChoice(songId, playlistIds, dialog, which));

        addPlaylistDialog.show();
    }

    /**
     * @return The description based on the content uri
     */
    private String getAutomixDescription() {
        // Checked in order: the exact collection URI gives the all-tracks label, a URI containing
        // the collection's "/album" path is labelled as an album, one containing the
        // playlist-tracks URI as a playlist, and every other URI is labelled as a genre. The last
        // three use the action bar title as the name.
        return getString(R.string.automixing,
                mContentUri.equals(CrossMediaStore.Collection.CONTENT_URI) ? getString(R.string.all_tracks) : mContentUri.toString().contains(CrossMediaStore.Collection.CONTENT_URI.toString() + "/album") ? getActionBar().getTitle() + " ( " + getString(R.string.album) + " )" : mContentUri.toString().contains(CrossMediaStore.PlaylistTracks.CONTENT_URI.toString()) ? getActionBar().getTitle() + " ( " + getString(R.string.playlist) + " )" : getActionBar().getTitle() + " ( " + getString(R.string.genre) + " )"
        );
    }


    /**
     * Reads the cursor's current row, so the caller must position it first. Every column except
     * cover_art is looked up with getColumnIndex, so the projection must include them; cover_art
     * uses getColumnIndexOrThrow.
     */
    private MediaInfo getMediaInfoFromCursor(Cursor cursor) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.Id = cursor.getLong(cursor.getColumnIndex("_id"));
        mediaInfo.mvUniqueId = cursor.getString(cursor.getColumnIndex("track_id"));
        mediaInfo.title = cursor.getString(cursor.getColumnIndex("title"));
        mediaInfo.album = cursor.getString(cursor.getColumnIndex("album"));
        mediaInfo.albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        mediaInfo.artist = cursor.getString(cursor.getColumnIndex("artist"));
        mediaInfo.Bpm = cursor.getLong(cursor.getColumnIndex("bpm"));
        int key = cursor.getInt(cursor.getColumnIndex("harmonic_key"));
        // A negative harmonic_key leaves Key unset; otherwise the value is used as the index into
        // KeyUtils.CamelotKeys.
        if (key >= 0)
            mediaInfo.Key = KeyUtils.CamelotKeys.get(key);
        mediaInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));
        // Duration is read as text and parsed only when it is all digits: "215000" becomes
        // 215000.0 ms, while "215.5" fails isDigitsOnly because of the '.', and durationMs keeps
        // its default.
        String durationStr = cursor.getString(cursor.getColumnIndex("duration"));
        if (!TextUtils.isEmpty(durationStr)) {
            if (TextUtils.isDigitsOnly(durationStr)) {
                mediaInfo.durationMs = Double.parseDouble(durationStr);
            }
        }

        mediaInfo.sourceType = MediaInfo.srcType_Local;

        // The artwork path is built from cover_art and the "cover_from_android" preference, which
        // defaults to true.
        mediaInfo.artworkPath = CrossUtils.computeArtworkUriFromCoverArt(
                cursor.getString(cursor.getColumnIndexOrThrow("cover_art")),
                PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("cover_from_android", true));

        return mediaInfo;
    }

    /**
     * Public entry point used by the dialog's item listener; it passes straight through to
     * handlePlaylistChoice.
     */
    public void onPlaylistChoice(final long songId, final List<Long> playlistIds, DialogInterface d, int which) {
        handlePlaylistChoice(songId, playlistIds, d, which);
    }

    /**
     * Uses the same filter and sort as the visible list but fetches only four columns.
     */
    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();

        localQueryMediaInfo.contentMediaUri = mContentUri;
        localQueryMediaInfo.columnNames = new String[]{"track_id", "_data", "title", "duration"};

        computeFilterToLocalQuery(localQueryMediaInfo);
        computeColumnSortToLocalQuery(localQueryMediaInfo);

        return localQueryMediaInfo;
    }

    /**
     * Does not call computeFilterToLocalQuery, so the search text does not narrow this query; only
     * the content URI and the sort order are set.
     */
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();

        localQueryMediaInfo.contentMediaUri = mContentUri;
        computeColumnSortToLocalQuery(localQueryMediaInfo);

        return localQueryMediaInfo;
    }

    /**
     * Falls back to "title" when no sort columns are set or the index is past the end. Example:
     * index 3 with mAscendantOrder false gives "bpm DESC ".
     */
    protected void computeColumnSortToLocalQuery(LocalQueryMediaInfo localQueryMediaInfo) {
        localQueryMediaInfo.sortOrder = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            localQueryMediaInfo.sortOrder = mSortColumns[mSortColumnIndex].columnDBName;
        }

        localQueryMediaInfo.sortOrder += mAscendantOrder ? " ASC " : " DESC ";
    }

    /**
     * Same rule as computeColumnSortToLocalQuery, written into the playlist parameter's
     * optionalOrder.
     */
    protected void computeColumnSortToPlaylistParameter(PlaylistManager.AddPlaylistParameter addPlaylistParameter) {
        addPlaylistParameter.optionalOrder = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            addPlaylistParameter.optionalOrder = mSortColumns[mSortColumnIndex].columnDBName;
        }

        addPlaylistParameter.optionalOrder += mAscendantOrder ? " ASC " : " DESC ";
    }

    /**
     * An empty or null filter leaves the selection unset, so every row of the URI matches.
     */
    protected void computeFilterToLocalQuery(LocalQueryMediaInfo localQueryMediaInfo) {

        if (!TextUtils.isEmpty(mFilterText)) {

            // NFD splits accented letters into a base letter and combining marks, and the regex
            // then removes the marks: "Beyoncé" becomes "Beyonce".
            String filterTextWithoutAccent = Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

            // We manage the accents
            localQueryMediaInfo.selectionAndFilterStr = "(title LIKE ? OR "
                    + "title LIKE ? OR "
                    + "album LIKE ? OR "
                    + "album LIKE ? OR "
                    + "artist LIKE ? OR "
                    + "artist LIKE ?)";
            // The arguments pair up with the six placeholders in order, accent-free text first and
            // raw text second for title, album and artist, so rows stored with or without accents
            // both match.
            localQueryMediaInfo.selectionAndFilterArgs = new String[]{
                    "%" + filterTextWithoutAccent + "%", "%" + mFilterText + "%",
                    "%" + filterTextWithoutAccent + "%", "%" + mFilterText + "%",
                    "%" + filterTextWithoutAccent + "%", "%" + mFilterText + "%"};
        }
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        View localRootView = inflater.inflate(R.layout.songs_fragment, container, false);

        return localRootView;
    }

    @Override
    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        LocalQueryMediaInfo localQueryMediaInfo = computeAutomixQueryInfo();
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
        addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
        addPlaylistParameter.localQueryMediaInfo = localQueryMediaInfo;

        return addPlaylistParameter;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    /**
     * Array positions are the indexes saved under "sort_column_index" and must stay in the same
     * order as the columnNames array in currentSongOrder.
     */
    @Override
    protected SortColumnItem[] getSortColumns() {
        SortColumnItem[] sortColumns = new SortColumnItem[6];

        sortColumns[0] = new SortColumnItem();
        sortColumns[0].columnPresentableNameIndex = getString(R.string.title);
        sortColumns[0].columnDBName = "title";
        sortColumns[1] = new SortColumnItem();
        sortColumns[1].columnPresentableNameIndex = getString(R.string.artists);
        sortColumns[1].columnDBName = "artist";
        sortColumns[2] = new SortColumnItem();
        sortColumns[2].columnPresentableNameIndex = getString(R.string.albums);
        sortColumns[2].columnDBName = "album";
        sortColumns[3] = new SortColumnItem();
        sortColumns[3].columnPresentableNameIndex = getString(R.string.bpm);
        sortColumns[3].columnDBName = "bpm";
        sortColumns[4] = new SortColumnItem();
        sortColumns[4].columnPresentableNameIndex = getString(R.string.duration);
        sortColumns[4].columnDBName = "duration";
        sortColumns[5] = new SortColumnItem();
        sortColumns[5].columnPresentableNameIndex = getString(R.string.key);
        sortColumns[5].columnDBName = "harmonic_key";

        return sortColumns;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "sort_orientation_order";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title that is already set is kept; the generic songs label is used only when none is
        // set.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.songs);
        }
    }

    /**
     * The id and args are ignored; the query combines the default song columns with the current
     * filter and sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
        localQueryMediaInfo.contentMediaUri = mContentUri;
        localQueryMediaInfo.columnNames = CrossContentProvider.defaultSongColumns;
        computeFilterToLocalQuery(localQueryMediaInfo);
        computeColumnSortToLocalQuery(localQueryMediaInfo);

        return new CursorLoader(getActivity(), localQueryMediaInfo.contentMediaUri,
                localQueryMediaInfo.columnNames, localQueryMediaInfo.selectionAndFilterStr, localQueryMediaInfo.selectionAndFilterArgs, localQueryMediaInfo.sortOrder);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // The adapter starts without a cursor; onLoadFinished supplies one.
        return new SongsAdapter(getActivity(), null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view may already be gone, so a null RecyclerView is skipped instead of removing the
        // listener.
        RecyclerView recyclerView = getRecyclerViewUnsafe();
        if (recyclerView != null)
            recyclerView.removeOnScrollListener(onRecyclerScroll);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // A load that finishes after the fragment has left its activity is ignored and is not
        // given to the adapter.
        if (getActivity() == null || isDetached()) return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // A null cursor counts as empty. The subtitle shows the track count, for example "12
        // tracks" through the plural resource, and is cleared when empty; onActionBarTitleChanged
        // refreshes the bar.
        boolean empty = data == null || data.getCount() <= 0;
        manageEmptyView(empty);
        if (!empty)
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_tracks, data.getCount(), data.getCount());
        else {
            mSubtitle = "";
        }
        onActionBarTitleChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the loader's cursor from the adapter when the loader is reset; this is skipped
        // if the adapter is already gone.
        if(mAdapter == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu, RecyclerView.ViewHolder holder, int itemPosition) {
        inflater.inflate(R.menu.songs_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder holder, int itemPosition) {
        // Both handled items return true so the menu treats the event as consumed; unknown items
        // return false.
        switch (item.getItemId()) {
            case R.id.action_add_to_queue: {
                Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(itemPosition);
                // If no cursor is found for the row, the event is still consumed and nothing is
                // queued.
                if (c == null) {
                    return true;
                }
                final CrossBillingController bc = CrossBillingController.Companion.getInstance();
                // Without the "automix" purchase the purchase flow starts and the track is not
                // queued.
                if (!bc.isInappPurchased("automix")) {
                    bc.buySkuItem("automix", getActivity(), SkuType.Inapp);
                    return true;
                }
                // Queues the single track as a MEDIA entry identified by the row's _id.
                PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
                addPlaylistParameter.id = c.getLong(c.getColumnIndex("_id"));
                addPlaylistParameter.addType = PlaylistManager.AddTypes.MEDIA;
                MediaQueue.getInstance().add(addPlaylistParameter);
                return true;
            }
            case R.id.action_add_to_playlist:
                // The adapter's item id is passed as the song id for the playlist insert.
                displayAddToPlaylist(mAdapter.getItemId(itemPosition));
                return true;
        }
        return false;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, View view) {
        super.onRecyclerItemClick(viewHolder, adapterPosition, view);
        if (mDataToSave == null) {
            mDataToSave = new Bundle();
        }
        mDataToSave.putInt("cursorPosition", adapterPosition);

        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(adapterPosition);

        // A cursor positioned before the first row is moved to the first row, and an empty cursor
        // ends the click without selecting anything.
        if (cursor.getPosition() < 0)
            if (!cursor.moveToFirst()) {
                return;
            }

        MediaInfo media = getMediaInfoFromCursor(cursor);

        // tmpQueueIndex gets the content position that the adapter maps from the clicked adapter
        // position, not the raw adapter position.
        media.tmpQueueIndex = mAdapter.getPositionForContent(adapterPosition);
        // The automix query is not filtered, so automix covers the whole URI even when a search
        // has narrowed the list.
        LocalQueryMediaInfo localQueryMediaInfo = computeAutomixQueryInfo();

        ((CollectionActivity) getActivity()).onMediaSelected(this, media, localQueryMediaInfo, getAutomixDescription());
    }

    @Override
    public void performSelection(int index) {

    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        super.onRecyclerViewCreated(rv);
        // Paired with the removal in onDestroyView.
        rv.addOnScrollListener(onRecyclerScroll);
        if (mFastScroller != null) {
            // Tag retrieval is turned off while the fast scroller is being dragged and turned back
            // on when it is released.
            mFastScroller.setFastScrollListener(new AbsRecyclerViewFastScroller.OnFastScrollListener() {
                @Override
                public void onFastScrolling(boolean isScrolling) {
                    if (mAdapter == null) {
                        return;
                    }
                    ((SongsAdapter) mAdapter).setAllowTagRetrievalTask(!isScrolling);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After the base class sets up the view, the empty view gets its hint text; the cast
        // requires mEmptyView to be a TextView.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.use_usb_wire_to_copy_music_from_your_computer_to_your_device);
    }

    /**
     * Counts the rows returned for the URI with a full projection. A null cursor counts as 0, and
     * the cursor is closed before the count is returned.
     */
    protected int retrieveNumPlaylistTracks(Uri uri) {
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);

        if (cursor == null)
            return 0;

        int numSongs = cursor.getCount();

        cursor.close();
        return numSongs;
    }
}
