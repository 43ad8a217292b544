/*
 * Lists the device's audio genres from the MediaStore genres table and lets the user open one or
 * act on it. onCreateLoader builds a query over genre id and name, optionally filtered by the
 * search text. onLoadFinished hands the resulting cursor to the GenresAdapter, toggles the empty
 * view and shows the genre count as the action bar subtitle. Tapping a row opens a
 * GenreSongsFragment for that genre's members. The row popup menu either queues the genre or
 * restarts automix from it, and both actions sit behind an in-app purchase check.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.GenresAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.GenresLoader;

import java.text.Normalizer;

public final class GenresFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the fast scroller is kept among the list options. Because sorting is off, the sort
        // preference and sort column hooks below return null.
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(true);
        setHasAnalysisOptions(false);
        setHasAutomixOptions(false);

        mTitle = getString(R.string.genres);

    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.songs_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // The base setup runs first. The empty view is then cast to TextView and given the
        // genre-specific message.
        super.onViewCreated(rootView, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_genres_found);

    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_genres;
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new GenresAdapter(getActivity(), null);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String selection = null;
        String[] selectionArgs = null;
        // With a filter, the name is matched twice: once against the text with accents stripped
        // and once against the text as typed. NFD splits each accented letter into a base letter
        // plus combining marks, and the regex removes those marks. For example, the filter
        // "Électro" gives the args "%Electro%" and "%Électro%", so either spelling stored in the
        // table matches.
        if (!TextUtils.isEmpty(mFilterText)) {
            selection = "(name LIKE ? OR name LIKE ?)";

            String normalizedFilterText = Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            selectionArgs = new String[]{'%' + normalizedFilterText + '%', '%' + mFilterText + '%'};
        }

        // Only _ID and NAME are projected, ordered by name. The click and popup handlers read rows
        // by these two column names.
        return new GenresLoader(getActivity(), mContentUri, new String[]{
                BaseColumns._ID,
                MediaStore.Audio.Genres.NAME
        }, selection, selectionArgs, MediaStore.Audio.Genres.NAME);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // The base class handles the load first. When the fragment has no activity, the adapter,
        // empty view and subtitle are left as they were.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // A null cursor counts as empty. A nonempty cursor sets the subtitle to the genre-count
        // plural for its row count; otherwise the subtitle is cleared.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);
        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_genres, data.getCount(), data.getCount());
            getActionBar().setSubtitle(mSubtitle);
        } else {
            mSubtitle = "";
            getActionBar().setSubtitle(mSubtitle);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter == null) {
            return;
        }
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu, RecyclerView.ViewHolder vh, int adapterPosition) {
        super.onPopulatePopupMenu(inflater, menu, vh, adapterPosition);

        inflater.inflate(R.menu.add_and_start_queue_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder vh, int adapterPosition) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // Both popup actions need the "automix" in-app item. If it is not purchased, the purchase
        // flow starts for this activity and the click is reported as handled without queueing or
        // automixing.
        CrossBillingController billController = CrossBillingController.Companion.getInstance();
        if (!billController.isInappPurchased("automix")) {
            billController.buySkuItem("automix", activity, SkuType.Inapp);
            return true;
        }
        int id = item.getItemId();

        RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) mAdapter;
        Cursor cursor = adapter.getCursorAtAdapterPosition(adapterPosition);

        // The parameter names this row's genre id, type GENRE and the current song order from
        // SongsFragment. The same parameter is used for both the queue and the automix engine.
        long genreId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

        PlaylistManager.AddPlaylistParameter parameter = new PlaylistManager.AddPlaylistParameter();
        parameter.id = genreId;
        parameter.addType = PlaylistManager.AddTypes.GENRE;
        parameter.optionalOrder = SongsFragment.currentSongOrder(activity);

        if (id == R.id.action_add_to_queue) {
            // Add genre to queue.
            MediaQueue.getInstance().add(parameter);
        } else if (id == R.id.action_start_automixing) {
            // Start Automix from this genre.
            CrossDJApplication application = (CrossDJApplication) activity.getApplicationContext();
            application.automixEngine.restartAutomixWithListParameter(parameter);
        }
        return true;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int adapterPosition, View view) {
        RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) getRecyclerViewAdapter();
        Cursor cursor = adapter.getCursorAtAdapterPosition(adapterPosition);

        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
        // The genre's songs come from the MediaStore members URI on the "external" volume for this
        // row's id.
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

        Bundle args = new Bundle();
        args.putString("titleName", name);
        args.putParcelable("content_uri", uri);
        args.putParcelable("parent_content_uri", mContentUri);
        // The arguments also carry this fragment's content URI, saved instance state and class
        // name under the parent keys. Without a change-fragment listener, the tap does nothing.
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        args.putString("parent_class_name", GenresFragment.class.getName());

        Fragment fragment = new GenreSongsFragment();
        fragment.setArguments(args);
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        }
    }
}
