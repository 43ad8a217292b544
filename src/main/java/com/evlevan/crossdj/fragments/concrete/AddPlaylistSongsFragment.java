/*
 * Lists the track collection so the user can pick songs to add to a playlist, with search and
 * sortable columns. When the loader is created, the current filter text and sort choice are turned
 * into a selection, its arguments and an ORDER BY string, and a CursorLoader queries the
 * collection URI with them. Each finished cursor is passed to the cursor adapter, and a reset
 * clears it. Row clicks go to the adapter's checkPosition. The chosen track IDs are read back from
 * that same adapter through retrieveTrackIdsAdded.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AddPlaylistSongsAdapter;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

public final class AddPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Builds the ORDER BY text from the column picked in the sort menu, falling back to title when
     * no columns are set or the stored index is past the end, then appends the direction. For
     * example, index 3 with descending order gives "bpm DESC ".
     */
    private void computeColumnSortToLocalQuery(LocalQueryMediaInfo localQueryMediaInfo) {
        localQueryMediaInfo.sortOrder = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            localQueryMediaInfo.sortOrder = mSortColumns[mSortColumnIndex].columnDBName;
        }
        localQueryMediaInfo.sortOrder = localQueryMediaInfo.sortOrder + (mAscendantOrder ? " ASC " : " DESC ");
    }

    /**
     * Writes a selection only when there is filter text; otherwise both selection fields stay
     * unset and the loader returns every row. The text is decomposed to NFD and its combining
     * marks are removed, so "Café" becomes "Cafe".
     */
    private void computeFilterToLocalQuery(LocalQueryMediaInfo localQueryMediaInfo) {
        //take care of null values !
        if (!TextUtils.isEmpty(mFilterText)) {
            String filterStr = Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            // Each column is tested twice, so a row matches whether its stored value has accents
            // or not; the six placeholders are bound in the order filled below.
            localQueryMediaInfo.selectionAndFilterStr = "(title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";

            int argsIndex = 0;
            localQueryMediaInfo.selectionAndFilterArgs = new String[6];
            // Arguments alternate between the stripped text and the original text, each wrapped in
            // % so that LIKE matches anywhere. For "Café" this gives "%Cafe%" then "%Café%", for
            // title, then album, then artist.
            localQueryMediaInfo.selectionAndFilterArgs[argsIndex++] = "%" + filterStr + "%";
            localQueryMediaInfo.selectionAndFilterArgs[argsIndex++] = "%" + mFilterText + "%";
            localQueryMediaInfo.selectionAndFilterArgs[argsIndex++] = "%" + filterStr + "%";
            localQueryMediaInfo.selectionAndFilterArgs[argsIndex++] = "%" + mFilterText + "%";
            localQueryMediaInfo.selectionAndFilterArgs[argsIndex++] = "%" + filterStr + "%";
            localQueryMediaInfo.selectionAndFilterArgs[argsIndex++] = "%" + mFilterText + "%";
        }
    }

    @Override
    protected View createMainView(LayoutInflater inflater, @Nullable ViewGroup viewGroup) {
        return inflater.inflate(R.layout.songs_fragment, viewGroup, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Nullable
    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    @Nullable
    @Override
    protected SortColumnItem[] getSortColumns() {
        // The order of entries matters: the sort index stored under sort_column_index points into
        // this array, and computeColumnSortToLocalQuery reads columnDBName from the chosen entry.
        SortColumnItem[] result = new SortColumnItem[6];
        result[0] = new SortColumnItem();
        result[0].columnPresentableNameIndex = getString(R.string.title);
        result[0].columnDBName = "title";
        result[1] = new SortColumnItem();
        result[1].columnPresentableNameIndex = getString(R.string.artists);
        result[1].columnDBName = "artist";

        result[2] = new SortColumnItem();
        result[2].columnPresentableNameIndex = getString(R.string.albums);
        result[2].columnDBName = "album";

        result[3] = new SortColumnItem();
        result[3].columnPresentableNameIndex = getString(R.string.bpm);
        result[3].columnDBName = "bpm";
        result[4] = new SortColumnItem();
        result[4].columnPresentableNameIndex = getString(R.string.duration);
        result[4].columnDBName = "duration";
        result[5] = new SortColumnItem();
        result[5].columnPresentableNameIndex = getString(R.string.key);
        result[5].columnDBName = "harmonic_key";

        return result;
    }

    @Nullable
    @Override
    protected String getSortOrientationPrefName() {
        return "sort_orientation_order";
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This list turns on the search and sort menu options and turns off analysis and automix.
        setHasAnalysisOptions(false);
        setHasSearchOptions(true);
        setHasSortOrderOptions(true);
        setHasAutomixOptions(false);
    }

    /**
     * The filter is computed before the sort; each call writes its own fields of the same
     * LocalQueryMediaInfo, and those fields are passed straight to the CursorLoader.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LocalQueryMediaInfo infoToQuery = new LocalQueryMediaInfo();
        infoToQuery.contentMediaUri = mContentUri;
        infoToQuery.columnNames = CrossContentProvider.defaultSongColumns;
        computeFilterToLocalQuery(infoToQuery);
        computeColumnSortToLocalQuery(infoToQuery);

        return new CursorLoader(getActivity(), infoToQuery.contentMediaUri, infoToQuery.columnNames,
                infoToQuery.selectionAndFilterStr, infoToQuery.selectionAndFilterArgs, infoToQuery.sortOrder);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // The adapter starts without a cursor; onLoadFinished supplies one after each query
        // completes.
        return new AddPlaylistSongsAdapter(getActivity(), null);
    }

    /**
     * The cast requires AddPlaylistSongsAdapter to be a RecyclerViewCursorAdapter, since the same
     * mAdapter is cast to both types in this class.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A reset can arrive after the adapter is gone, so that case returns early; otherwise the
        // adapter is given null so it stops using the old cursor.
        if (mAdapter == null)
            return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, View view) {
        // The selection state is kept in the adapter, not in this fragment, which is why
        // retrieveTrackIdsAdded asks the adapter for the chosen IDs.
        super.onRecyclerItemClick(viewHolder, adapterPosition, view);
        ((AddPlaylistSongsAdapter) mAdapter).checkPosition((AddPlaylistSongsViewHolder) viewHolder, adapterPosition);
    }

    /**
     * Returns a new empty set when no adapter has been created yet; otherwise it returns whatever
     * set the adapter holds.
     */
    public Set<Long> retrieveTrackIdsAdded() {
        return mAdapter == null ? new HashSet<Long>() : ((AddPlaylistSongsAdapter) mAdapter).getTrackIdsAddedSet();
    }
}
