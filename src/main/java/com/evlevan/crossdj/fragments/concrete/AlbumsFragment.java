/*
 * Shows the device's albums from the platform media store in a grid, with search, a sort choice
 * between album name and artist, and a fast scroller. The loader's query combines an optional
 * accent-insensitive LIKE filter with a fixed clause that hides one album name, and sorts by the
 * chosen column. Finished cursors go to the adapter, and their row count sets the action bar
 * subtitle and the empty view. A row click opens a SongsFragment for that album. The popup menu
 * adds the album to the media queue or restarts automix with it, but only after the automix in-app
 * item has been bought.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AlbumsAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class AlbumsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * The same adapter object that onCreateRecyclerViewAdapter returns, kept with its concrete
     * type so getRowIdColumnName can be called when reading an album's ID.
     */
    private AlbumsAdapter albumsAdapter;
    @Override
    protected View createMainView(LayoutInflater inflater, @Nullable ViewGroup viewGroup) {
        return inflater.inflate(R.layout.songs_fragment, viewGroup, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_albums;
    }

    @Nullable
    @Override
    protected String getSortColumnIndexPrefName() {
        return "album_sort_column_index";
    }

    @Nullable
    @Override
    protected SortColumnItem[] getSortColumns() {
        // Index 0 is album and index 1 is artist; the stored album_sort_column_index selects one
        // of these in onCreateLoader.
        SortColumnItem[] result = new SortColumnItem[2];
        result[0] = new SortColumnItem();
        result[0].columnPresentableNameIndex = getString(R.string.name);
        result[0].columnDBName = "album";
        result[1] = new SortColumnItem();
        result[1].columnPresentableNameIndex = getString(R.string.artists);
        result[1].columnDBName = "artist";

        return result;
    }

    @Nullable
    @Override
    protected String getSortOrientationPrefName() {
        return "album_sort_orientation_order";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the track list, this screen does not turn on sort options here; it only enables
        // the fast scroller and disables analysis and automix.
        setHasAnalysisOptions(false);
        setHasFastScrollerOptions(true);
        setHasAutomixOptions(false);
        mTitle = getString(R.string.albums);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        String where = null, sortOrderStr, filterString[] = null;

        String sortColumnName;

        // Falls back to sorting by album when there are no sort columns or the stored index is
        // past the end. For example, index 1 with ascending order gives "artist ASC".
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            sortColumnName = mSortColumns[mSortColumnIndex].columnDBName;
        } else {
            sortColumnName = "album";
        }

        sortOrderStr = sortColumnName + (mAscendantOrder ? " ASC" : " DESC");

        // The filter text is matched twice per column, once with accents stripped by NFD
        // decomposition and once as typed, so "Beyoncé" yields "%Beyonce%" and "%Beyoncé%" for
        // album and then for artist.
        if (!TextUtils.isEmpty(mFilterText)) {
            String filterStr = Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            where = "(" + MediaStore.Audio.Albums.ALBUM + " LIKE ?" +
                    " OR " + MediaStore.Audio.Albums.ALBUM + " LIKE ?" +
                    " OR " + MediaStore.Audio.Albums.ARTIST + " LIKE ?" +
                    " OR " + MediaStore.Audio.Albums.ARTIST + " LIKE ?" +
                    ")";

            int argsIndex = 0;
            filterString = new String[4];
            filterString[argsIndex++] = "%" + filterStr + "%";
            filterString[argsIndex++] = "%" + mFilterText + "%";
            filterString[argsIndex++] = "%" + filterStr + "%";
            filterString[argsIndex++] = "%" + mFilterText + "%";

        }

        //don't show the fake album from CrossDJRecords
        where = DatabaseUtils.concatenateWhere(MediaStore.Audio.Albums.ALBUM + " IS NOT 'CrossDJRecords'", where);

        // A null projection asks for every column, which the click and popup handlers need, since
        // they read the album, the artist and the adapter's row ID column.
        return new CursorLoader(getActivity(), mContentUri, null, where, filterString, sortOrderStr);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return albumsAdapter = new AlbumsAdapter(getActivity(), null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(cursor);
        // A null cursor and a cursor with no rows are treated the same: the empty view is shown
        // and the subtitle is cleared. Otherwise the plural resource formats the count, for
        // example 12 albums.
        boolean isEmpty = cursor == null || cursor.getCount() <= 0;
        manageEmptyView(isEmpty);
        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_albums, cursor.getCount(), cursor.getCount());
            onActionBarTitleChanged();
        } else {
            mSubtitle = "";
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Nothing to clear if the adapter was never created; otherwise the adapter is given a null
        // cursor.
        if (mAdapter == null)
            return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onPopulatePopupMenu(@NonNull MenuInflater menuInflater, @NonNull Menu popup, @NonNull RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        super.onPopulatePopupMenu(menuInflater, popup, viewHolder, adapterPosition);
        menuInflater.inflate(R.menu.add_and_start_queue_menu, popup);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem menuItem, RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        if (getActivity() == null)
            return false;

        // Both menu actions are gated on the automix purchase: without it, the purchase flow is
        // started and the selection counts as handled, so the queue and automix code below is not
        // reached.
        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        if (!billingController.isInappPurchased("automix")) {
            billingController.buySkuItem("automix", getActivity(), SkuType.Inapp);
            return true;
        }

        int itemId = menuItem.getItemId();

        Cursor albumCursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(adapterPosition);

        // The album ID comes from the adapter's row ID column, and the song order is taken from
        // SongsFragment's current setting, so queued or automixed tracks follow that order.
        PlaylistManager.AddPlaylistParameter parameter = new PlaylistManager.AddPlaylistParameter();
        parameter.optionalOrder = SongsFragment.currentSongOrder(getActivity());
        parameter.addType = PlaylistManager.AddTypes.ALBUM;
        parameter.id = albumCursor.getLong(albumCursor.getColumnIndex(albumsAdapter.getRowIdColumnName()));
        if (itemId == R.id.action_add_to_queue) {
            MediaQueue.getInstance().add(parameter);
            return true;
        } else if (itemId == R.id.action_start_automixing) {
            ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine.restartAutomixWithListParameter(parameter);
            return true;
        }
        // Items other than the two actions handled here are passed to the base class.
        return super.onPopupMenuItemSelected(menuItem, viewHolder, adapterPosition);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, View view) {
        super.onRecyclerItemClick(viewHolder, adapterPosition, view);
        // The album's name and artist become the new screen's title and subtitle, and its ID
        // selects the album URI that the SongsFragment receives as content_uri.
        Cursor albumCursor = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(adapterPosition);
        final String titleName = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        final String subtitleName = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        final Uri currentAlbumUri = CrossMediaStore.Collection.getAlbumUri(albumCursor.getLong(albumCursor.getColumnIndex(albumsAdapter.getRowIdColumnName())));

        Bundle args = new Bundle();

        args.putString("titleName", titleName);
        args.putString("subtitleName", subtitleName);
        args.putParcelable("content_uri", currentAlbumUri);
        // The parent URI, the saved state of this fragment and its class name go into the
        // arguments along with the album's own data; nothing happens if no change-fragment
        // listener is set.
        args.putParcelable("parent_content_uri", mContentUri);
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        args.putString("parent_class_name", AlbumsFragment.class.getName());

        Fragment fragment = new SongsFragment();

        fragment.setArguments(args);

        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        }
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        if (getActivity() == null)
            return;

        // The section indexer is set up before the grid layout manager is installed; the column
        // count comes from the numCoverInCollection integer resource.
        handleSectionIndexer(recyclerView);

        GridLayoutManager manager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.numCoverInCollection));
        recyclerView.setLayoutManager(manager);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mEmptyView must be a TextView for this cast to succeed.
        TextView emptyText = (TextView) mEmptyView;
        emptyText.setText(R.string.no_albums);
    }
}
