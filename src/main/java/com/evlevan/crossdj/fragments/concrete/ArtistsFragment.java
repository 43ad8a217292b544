/*
 * Shows the device's artists from the platform media store in a grid with a fast scroller. The
 * list is always sorted by artist name, and sort preferences and sort columns are turned off. When
 * the loader is created, optional filter text becomes an accent-insensitive LIKE test on the
 * artist column. Finished cursors update the adapter, the empty view and a count subtitle. A row
 * click opens an AlbumsFragment for that artist's albums. The popup menu queues or automixes the
 * artist's songs once the automix in-app item has been bought.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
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
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.ArtistsAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class ArtistsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    protected View createMainView(LayoutInflater inflater, @Nullable ViewGroup viewGroup) {
        return inflater.inflate(R.layout.songs_fragment, viewGroup, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_artists;
    }

    @Nullable
    @Override
    protected String getSortColumnIndexPrefName() {
        // No sort preference keys and no sort columns are given, which matches the sort menu being
        // disabled in onCreate.
        return null;
    }

    @Nullable
    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Nullable
    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu, sort order and analysis options are turned off; only the fast scroller
        // stays on.
        setHasOptionsMenu(false);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasFastScrollerOptions(true);
        setHasAutomixOptions(false);
        mTitle = getString(R.string.artists);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        String where = null, sortOrderStr, filterString[] = null;

        // The sort column is fixed, with no direction appended, so the list keeps the provider's
        // default direction.
        sortOrderStr = MediaStore.Audio.Artists.ARTIST;

        // Two placeholders test the artist name: one with accents stripped after NFD decomposition
        // and one as typed, both wrapped in %. For "Motörhead" this gives "%Motorhead%" and
        // "%Motörhead%".
        if (!TextUtils.isEmpty(mFilterText)) {
            String filterStr = Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            where = "(" + MediaStore.Audio.Artists.ARTIST + " LIKE ?" +
                    " OR " + MediaStore.Audio.Artists.ARTIST + " LIKE ?" +
                    ")";

            int argsIndex = 0;
            filterString = new String[2];
            filterString[argsIndex++] = "%" + filterStr + "%";
            filterString[argsIndex++] = "%" + mFilterText + "%";

        }

        // Where and arguments stay null when there is no filter, so every artist is returned. A
        // null projection asks for all columns, including the album count that the click handler
        // reads.
        return new CursorLoader(getActivity(), mContentUri, null, where, filterString, sortOrderStr);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new ArtistsAdapter(getActivity(), null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(cursor);
        // A null cursor and a cursor with no rows both show the empty view and clear the subtitle;
        // otherwise the subtitle is the plural count, such as 3 artists.
        boolean isEmpty = cursor == null || cursor.getCount() <= 0;
        manageEmptyView(isEmpty);
        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_artists, cursor.getCount(), cursor.getCount());
            onActionBarTitleChanged();
        } else {
            mSubtitle = "";
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Skips the reset when the adapter does not exist; otherwise the adapter is cleared with a
        // null cursor.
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

        // If the automix item is not purchased, the purchase flow starts and true is returned
        // before any queue or automix action runs.
        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        if (!billingController.isInappPurchased("automix")) {
            billingController.buySkuItem("automix", getActivity(), SkuType.Inapp);
            return true;
        }

        int itemId = menuItem.getItemId();

        Cursor artistCursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(adapterPosition);

        // The parameter names the artist's row ID with the ARTIST add type and uses the song order
        // currently chosen in SongsFragment.
        PlaylistManager.AddPlaylistParameter parameter = new PlaylistManager.AddPlaylistParameter();
        parameter.id = artistCursor.getLong(artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID));
        parameter.addType = PlaylistManager.AddTypes.ARTIST;
        parameter.optionalOrder = SongsFragment.currentSongOrder(getActivity());
        if (itemId == R.id.action_add_to_queue) {
            MediaQueue.getInstance().add(parameter);
            return true;
        } else if (itemId == R.id.action_start_automixing) {
            ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine.restartAutomixWithListParameter(parameter);
        }
        // After the automix branch, control also reaches this base-class call, as it does for any
        // item not matched above.
        return super.onPopupMenuItemSelected(menuItem, viewHolder, adapterPosition);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, View view) {
        super.onRecyclerItemClick(viewHolder, adapterPosition, view);
        Cursor artistCursor = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(adapterPosition);
        // The subtitle shows the no_albums text when the artist's album count is zero or less;
        // otherwise it shows the plural count, for example 2 albums.
        int albumNumber = artistCursor.getInt(artistCursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
        final String subtitleName = albumNumber <= 0 ? getResources().getString(R.string.no_albums) : getResources().getQuantityString(R.plurals.number_of_albums, albumNumber, albumNumber);
        final String titleName = artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        // The artist's albums URI under the external volume becomes content_uri for the opened
        // AlbumsFragment, together with this screen's URI, its saved state and its class name.
        final Uri currentArtistUri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistCursor.getLong(artistCursor.getColumnIndex(MediaStore.Audio.Artists._ID)));

        Bundle args = new Bundle();
        args.putString("titleName", titleName);
        args.putString("subtitleName", subtitleName);
        args.putParcelable("content_uri", currentArtistUri);
        args.putParcelable("parent_content_uri", mContentUri);
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        args.putString("parent_class_name", ArtistsFragment.class.getName());

        Fragment fragment = new AlbumsFragment();

        fragment.setArguments(args);

        // The new fragment is shown only through the change-fragment listener; without one, the
        // click does nothing further.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        }
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        if (getActivity() == null)
            return;

        // The section indexer is set up first, then a grid whose column count comes from
        // numCoverInCollection; this is skipped when the fragment has no activity.
        handleSectionIndexer(recyclerView);

        GridLayoutManager manager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.numCoverInCollection));
        recyclerView.setLayoutManager(manager);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mEmptyView is cast to a TextView so its message can be set to the no-artists text.
        TextView emptyText = (TextView) mEmptyView;
        emptyText.setText(R.string.no_artists_found);
    }
}
