/*
 * Lists the visible playlists with text filtering and a name or creation-date sort. Tapping a row
 * replaces this fragment with a PlaylistSongsFragment for that playlist through the
 * change-fragment listener. The arguments passed along include the playlist name, its tracks URI
 * and this fragment's saved state. Popup actions delete a playlist and report the result in a
 * toast once its LiveData delivers it. The queue and automix actions first require the "automix"
 * in-app purchase, then act with the track order saved by PlaylistSongsFragment. The loader's
 * cursor goes to the adapter in onLoadFinished and is cleared in onLoaderReset.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.PlaylistsAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.utils.CrossUtils;

import java.text.Normalizer;

public final class PlaylistsFragment extends AbstractSongsFragment<Cursor> {
    /**
     * Argument and intent-extra keys shared with PlaylistSongsFragment.
     */
    public static final String PLAYLIST_NAME_KEY = "playlist_name";

    public static final String PLAYLIST_URI_KEY = "playlist_uri";

    private void showCreatePlaylistDialog(View view) {
        // Needs an attached activity; the dialog is opened with null as its second argument.
        if (getActivity() == null) {
            return;
        }

        CrossUtils.createNewPlaylistDialog(getActivity(), null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.playlists_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Playlists.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_playlists;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Preference keys differ from the track-sort keys, so the playlist list and the track list
        // keep separate sort settings.
        return "playlist_name_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "playlist_name_sort_orientation_order";
    }

    @Override
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {

        AbstractSongsFragment.SortColumnItem[] sortColumnItems = new AbstractSongsFragment.SortColumnItem[]{new AbstractSongsFragment.SortColumnItem(), new AbstractSongsFragment.SortColumnItem()};

        sortColumnItems[0].columnPresentableNameIndex = getString(R.string.name);
        sortColumnItems[0].columnDBName = "name";
        sortColumnItems[1].columnPresentableNameIndex = getString(R.string.creation_date);
        sortColumnItems[1].columnDBName = "date_added";

        return sortColumnItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analysis and automix options offered by the base class are turned off for this list.
        setHasAnalysisOptions(false);
        setHasAutomixOptions(false);
        mTitle = getString(R.string.playlists);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

        // Falls back to name when the sort columns are unset or the index is past their end; for
        // example, index 1 with descending order gives "date_added DESC".
        final String sortColName = (mSortColumns != null && mSortColumnIndex < mSortColumns.length) ? mSortColumns[mSortColumnIndex].columnDBName : "name";

        final String sortCriteria = sortColName + (mAscendantOrder ? " ASC" : " DESC");

        // Only playlists with isVisible = 1 are listed.
        String selection = "isVisible = ?";
        String[] selectionArgument = new String[]{"1"};

        if (!TextUtils.isEmpty(mFilterText)) {
            // NFD splits accented letters into a base letter plus combining marks, which are then
            // removed, so "Café" becomes "Cafe".
            String filter = Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            selection = DatabaseUtils.concatenateWhere(selection, "(name LIKE ? OR name LIKE ?)");
            // The first argument keeps isVisible = 1; the two LIKE patterns match either the
            // accent-stripped text or the raw text anywhere in the name.
            selectionArgument = new String[]{"1", "%" + filter + "%", "%" + mFilterText + "%"};
        }

        return new CursorLoader(getActivity(), mContentUri, null, selection, selectionArgument, sortCriteria);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new PlaylistsAdapter(getActivity(), null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // The base handling runs first; a detached fragment then skips the adapter and title
        // updates.
        if (getActivity() == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

        // A null or empty cursor shows the empty view and clears the subtitle. Otherwise, a count
        // of 3 becomes the plural playlist-count string for 3.
        final boolean isEmptyView = (data == null || data.getCount() <= 0);

        manageEmptyView(isEmptyView);

        mSubtitle = isEmptyView ? null : getResources().getQuantityString(R.plurals.number_of_playlists, data.getCount(), data.getCount());
        onActionBarTitleChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader is reset, provided an adapter exists.
        if (mAdapter == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder holder, int position) {
        super.onPopulatePopupMenu(menuInflater, menu, holder, position);
        menuInflater.inflate(R.menu.playlist_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder holder, int position) {

        if (getActivity() == null) {
            return false;
        }

        final int playlistPopupMenuItemId = item.getItemId();
        if (playlistPopupMenuItemId == R.id.action_remove_playlist) {
            //noinspection ConstantConditions
            Cursor cursor = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);

            // Id and name are read now, before the asynchronous delete, and the name is kept for
            // the toast.
            final long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String playlistName = cursor.getString(cursor.getColumnIndex("name"));

            final LiveData<Boolean> deleteOperationLiveData = CrossUtils.removePlaylist(getActivity().getContentResolver(), playlistId);

            Observer<Boolean> trashPlaylistObserver = new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable final Boolean isOperationSucceded) {

                    // Null values are ignored and keep the observer attached; the first non-null
                    // result removes it so only one toast appears.
                    if (isOperationSucceded == null) {
                        return;
                    }

                    deleteOperationLiveData.removeObserver(this);

                    if (getActivity() == null) {
                        return;
                    }

                    if (isOperationSucceded) {
                        Toast.makeText(getContext(), getString(R.string.playlist_deleted, playlistName),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.issue_delete_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                }
            };

            // Observation is tied to the view lifecycle, so it ends when the view is destroyed.
            deleteOperationLiveData.observe(getViewLifecycleOwner(), trashPlaylistObserver);

            return true;
        } else {

            // Every other popup action needs the "automix" purchase. Without it the purchase flow
            // starts and the click is reported as handled.
            CrossBillingController billingController = CrossBillingController.Companion.getInstance();
            if (!billingController.isInappPurchased("automix")) {
                billingController.buySkuItem("automix", getActivity(), SkuType.Inapp);
                return true;
            }

            Cursor cursor = ((PlaylistsAdapter) mAdapter).getCursorAtAdapterPosition(position);

            PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
            // The whole playlist is passed by id.
            addPlaylistParameter.addType = PlaylistManager.AddTypes.PLAYLIST;
            addPlaylistParameter.id = cursor.getLong(cursor.getColumnIndex("_id"));
            // Uses the track order saved by the tracks screen, so the queue and automix follow the
            // order shown there.
            addPlaylistParameter.optionalOrder = PlaylistSongsFragment.currentSongOrder(getActivity());

            if (playlistPopupMenuItemId == R.id.action_add_to_queue) {
                MediaQueue.getInstance().add(addPlaylistParameter);
            } else if (playlistPopupMenuItemId == R.id.action_start_automixing) {
                ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine.restartAutomixWithListParameter(addPlaylistParameter);
            }

            // After the queue or automix action, the base class still handles the item.
            return super.onPopupMenuItemSelected(item, holder, position);
        }
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        //noinspection ConstantConditions
        Cursor cursor = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);

        // Name and id come from the row tapped, and the id is appended to the PlaylistTracks URI
        // to address that playlist's tracks.
        final String currentPlaylistName = cursor.getString(cursor.getColumnIndex("name"));
        final long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
        Uri playlistUri = ContentUris.withAppendedId(CrossMediaStore.PlaylistTracks.CONTENT_URI, playlistId);
        FragmentManager fm = getFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putString("titleName", currentPlaylistName);
        bundle.putParcelable("content_uri", playlistUri);
        bundle.putParcelable("parent_content_uri", mContentUri);
        // This fragment's saved state and class name go along so the parent list can be restored.
        bundle.putParcelable("parent_saved_state", fm.saveFragmentInstanceState(this));
        bundle.putString("parent_class_name", PlaylistsFragment.class.getName());
        bundle.putString(PLAYLIST_NAME_KEY, currentPlaylistName);
        SongsFragment currentFragment = new PlaylistSongsFragment();
        currentFragment.setArguments(bundle);
        // Without a listener the tap does nothing.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, currentFragment, null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_playlists_found);

        View createPlaylistButton = view.findViewById(R.id.create_playlist_btn);
        // The create button opens the new-playlist dialog.
        createPlaylistButton.setOnClickListener(v -> showCreatePlaylistDialog(v));
    }

}
