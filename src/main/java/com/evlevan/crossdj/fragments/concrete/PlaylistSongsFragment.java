/*
 * Shows the tracks of one playlist as a song list, loaded by a CursorLoader on mContentUri with
 * the base class's filter and sort applied. onCreate reads the playlist name from the fragment
 * arguments, and the add-tracks and edit-playlist screens receive it. Removing a track runs on the
 * disk IO executor: it deletes the row, then flags the parent playlist as modified. Editing first
 * copies the playlist's track references into a fresh temporary playlist on a background task, and
 * it opens the edit screen with both the copy and the original URI only when that copy returns a
 * URI.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.AddPlaylistSongsActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditPlaylistSongsActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

public class PlaylistSongsFragment extends SongsFragment {

    /**
     * Playlist display name from the arguments; it stays null when no arguments were set and is
     * then passed on as a null extra.
     */
    private String mPlaylistName;

    /**
     * Called on the disk IO executor by removeSongFromPlaylist. idToDelete is a row _id within
     * mContentUri. When nothing was deleted it returns without touching the playlist row.
     */
    private void deleteSongFromPlaylist(final ContentResolver cr, final long idToDelete) {
        int result = cr.delete(mContentUri, "_id = ?", new String[]{String.valueOf(idToDelete)});
        if (result <= 0) {
            return;
        }
        //if the database is a playlist, flag the playlist as modified
        if (TextUtils.isDigitsOnly(mContentUri.getLastPathSegment())) {

            // The playlist id is the URI's last segment; for a tracks URI ending in 42, the
            // Playlists row with _id 42 gets isModified = 1.
            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("isModified", 1);

            cr.update(CrossMediaStore.Playlists.CONTENT_URI, valuesToUpdate, "_id = ?"
                    , new String[]{mContentUri.getLastPathSegment()});
        }

    }

    // Builds the playlist tracks sort clause from the saved sort preferences.
    public static String currentSongOrder(final Context context) {
        // The stored preference index picks an entry from this array directly, so the index must
        // lie in 0..6 and this order must match getSortColumns; index 0 is play_order and index 4
        // is bpm.
        final String[] sortColums = new String[]{"play_order"
                , "title"
                , "artist"
                , "album"
                , "bpm"
                , "duration"
                , "harmonic_key"};

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // These keys are the same ones returned by getSortColumnIndexPrefName and
        // getSortOrientationPrefName, so callers without an instance get the order this screen
        // uses.
        int sortColumnIndex = preferences.getInt("playlist_sort_column_index", 0);

        String ascString = preferences.getString("playlist_sort_orientation_order", "ASC");

        // Any stored value other than exactly "ASC" gives descending. For example, index 4 with
        // "DESC" returns "bpm DESC " with a trailing space.
        boolean mAscendantOrder = "ASC".equals(ascString);

        return sortColums[sortColumnIndex] + (mAscendantOrder ? " ASC " : " DESC ");
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
        localQueryMediaInfo.contentMediaUri = mContentUri;
        // The analysis query reads only these four columns of the playlist URI, with no filter or
        // sort set here.
        localQueryMediaInfo.columnNames = new String[]{"track_id", "_data", "title", "duration"};
        return localQueryMediaInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPlaylistName = bundle.getString(PlaylistsFragment.PLAYLIST_NAME_KEY);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Null column names request every column; the two helpers fill in the selection, its
        // arguments and the sort order from the base class state.
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
        localQueryMediaInfo.contentMediaUri = mContentUri;
        localQueryMediaInfo.columnNames = null;
        computeFilterToLocalQuery(localQueryMediaInfo);
        computeColumnSortToLocalQuery(localQueryMediaInfo);
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), localQueryMediaInfo.contentMediaUri, localQueryMediaInfo.columnNames, localQueryMediaInfo.selectionAndFilterStr
                , localQueryMediaInfo.selectionAndFilterArgs, localQueryMediaInfo.sortOrder);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.playlist_songs_menu, menu);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adding tracks hands the target playlist's name and URI to the add screen. Editing runs
        // the temporary copy on the disk IO executor rather than the task's default executor.
        int itemId = item.getItemId();
        if (itemId == R.id.action_add_to_playlist) {
            Intent addPlaylistSongsIntent = new Intent(getActivity(), AddPlaylistSongsActivity.class);
            addPlaylistSongsIntent.putExtra(PlaylistsFragment.PLAYLIST_NAME_KEY, mPlaylistName);
            addPlaylistSongsIntent.putExtra(PlaylistsFragment.PLAYLIST_URI_KEY, mContentUri);
            startActivity(addPlaylistSongsIntent);
            return true;
        } else if (itemId == R.id.action_edit_playlist) {
            CreateTempPlaylistTask createTempPlaylistTask = new CreateTempPlaylistTask(getActivity(), mContentUri);
            createTempPlaylistTask.executeOnExecutor(CrossDJApplication.appExecutors.diskIO());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder holder, int position) {
        menuInflater.inflate(R.menu.playlist_songs_popup_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder holder, int position) {
        if (item.getItemId() == R.id.action_remove_from_playlist) {
            // The adapter's item id, not the position, is what gets deleted, although the
            // parameter is named itemPosition.
            this.removeSongFromPlaylist(mAdapter.getItemId(position));
            return true;
        } else {
            return super.onPopupMenuItemSelected(item, holder, position);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.this_playlist_does_not_contain_any_tracks_n_add_tracks_by_clicking_add_button);

    }

    protected void removeSongFromPlaylist(long itemPosition) {
        // Skips the removal when the fragment is below STARTED or detached. The resolver is
        // fetched here on the main thread because getActivity may return null by the time the
        // executor runs.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || getActivity() == null)
            return;
        ContentResolver cr = getActivity().getContentResolver();
        CrossDJApplication.appExecutors.diskIO().execute(() -> deleteSongFromPlaylist(cr, itemPosition));
    }

    @Override
    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        // A URI under PlaylistTracks is passed as a playlist path together with the current sort
        // order. Any other URI is passed as the whole local query instead.
        LocalQueryMediaInfo localQueryMediaInfo = computeAutomixQueryInfo();
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
        if (localQueryMediaInfo.contentMediaUri.toString().contains(CrossMediaStore.PlaylistTracks.CONTENT_URI.toString())) {
            addPlaylistParameter.path = localQueryMediaInfo.contentMediaUri.toString();
            addPlaylistParameter.addType = PlaylistManager.AddTypes.PLAYLIST;
            addPlaylistParameter.optionalOrder = localQueryMediaInfo.sortOrder;
        } else {
            addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
            addPlaylistParameter.localQueryMediaInfo = localQueryMediaInfo;
        }
        return addPlaylistParameter;
    }

    /**
     * Built on the main thread from the activity. onPreExecute shows the progress dialog and
     * onPostExecute dismisses it. The result is the tracks URI of the new copy, or null when the
     * copy could not be created.
     */
    private class CreateTempPlaylistTask extends AsyncTask<Void, Void, Uri> {

        final ContentResolver contentResolver;
        final Uri originalPlaylistUri;
        ProgressDialog progress = null;

        public CreateTempPlaylistTask(Context context, @NonNull Uri originalPlaylistUri) {
            contentResolver = context.getContentResolver();
            progress = new ProgressDialog(context);
            progress.setMessage(getString(R.string.loading));
            progress.setCanceledOnTouchOutside(false);
            this.originalPlaylistUri = originalPlaylistUri;
        }

        @Override
        protected Uri doInBackground(Void... nothing) {

            // A null resolver yields null, so onPostExecute opens nothing.
            if (contentResolver == null) {
                return null;
            }

            ContentValues cv = new ContentValues();
            //Remove all possible temp playlists, if they exist.
            Cursor cursor = contentResolver.query(CrossMediaStore.Playlists.CONTENT_URI
                    , new String[]{"_id"}, "name = ?", new String[]{"Cross_Temp_Playlist"}, null);

            // Every existing playlist named Cross_Temp_Playlist is deleted before one new playlist
            // with that name is inserted.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    contentResolver.delete(CrossMediaStore.Playlists.CONTENT_URI
                            , "name = ?", new String[]{"Cross_Temp_Playlist"});
                }
                cursor.close();
                cursor = null;
            }

            cv.put("name", "Cross_Temp_Playlist");
            // The copy is created already flagged as modified.
            cv.put("isModified", 1);
            Uri createdPlaylistUri = contentResolver.insert(CrossMediaStore.Playlists.CONTENT_URI, cv);

            // Null means the insert failed. Getting back the bare collection URI, compared by
            // reference, also gives no usable id.
            if (createdPlaylistUri == null || createdPlaylistUri == CrossMediaStore.Playlists.CONTENT_URI) {
                return null;
            }

            // The id is the inserted URI's last segment; for a URI ending in 17, the copy's tracks
            // live at PlaylistTracks/17.
            long playlistId = Long.parseLong(createdPlaylistUri.getLastPathSegment());

            Uri playlistMembers = ContentUris.withAppendedId(CrossMediaStore.PlaylistTracks.CONTENT_URI, playlistId);

            // Only the reference columns and play_order of the original are read, with the
            // simple_query flag appended to its URI.
            cursor = contentResolver.query(originalPlaylistUri.buildUpon().appendQueryParameter("simple_query", "true").build()
                    , new String[]{"ref_id", "ref_table", "play_order"}, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // One ContentValues per row, sized to the row count. play_order is copied so
                    // the copy keeps the original sequence, and everything goes in one bulkInsert
                    // call.
                    ContentValues[] tabValues = new ContentValues[cursor.getCount()];
                    int actualCount = 0;
                    do {
                        tabValues[actualCount] = new ContentValues();
                        tabValues[actualCount].put("ref_id", cursor.getLong(0));
                        tabValues[actualCount].put("ref_table", cursor.getString(1));
                        tabValues[actualCount].put("play_order", cursor.getInt(2));

                        actualCount++;
                    } while (cursor.moveToNext());
                    contentResolver.bulkInsert(playlistMembers, tabValues);
                }
                cursor.close();
            }

            // An empty original skips the insert but still returns this URI, so the edit screen
            // opens on an empty copy.
            return playlistMembers;
        }

        @Override
        protected void onPostExecute(Uri result) {

            if (progress != null) {
                progress.dismiss();
            }

            // A null result means no copy was made, so only the dialog is dismissed.
            if (result != null) {
                openEditPlaylistActivity(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progress != null) {
                progress.show();
            }
        }
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Same key that currentSongOrder reads.
        return "playlist_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "playlist_sort_orientation_order";
    }

    @Override
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {

        // Seven entries in the same order as the column array in currentSongOrder, so one stored
        // index means the same column in both.
        AbstractSongsFragment.SortColumnItem[] sortColumnItems = new AbstractSongsFragment.SortColumnItem[]{
                new AbstractSongsFragment.SortColumnItem()
                , new AbstractSongsFragment.SortColumnItem()
                , new AbstractSongsFragment.SortColumnItem()
                , new AbstractSongsFragment.SortColumnItem()
                , new AbstractSongsFragment.SortColumnItem()
                , new AbstractSongsFragment.SortColumnItem()
                , new AbstractSongsFragment.SortColumnItem()};

        sortColumnItems[0].columnPresentableNameIndex = getString(R.string.play_order);
        sortColumnItems[0].columnDBName = "play_order";
        sortColumnItems[1].columnPresentableNameIndex = getString(R.string.title);
        sortColumnItems[1].columnDBName = "title";
        sortColumnItems[2].columnPresentableNameIndex = getString(R.string.artists);
        sortColumnItems[2].columnDBName = "artist";
        sortColumnItems[3].columnPresentableNameIndex = getString(R.string.albums);
        sortColumnItems[3].columnDBName = "album";
        sortColumnItems[4].columnPresentableNameIndex = getString(R.string.bpm);
        sortColumnItems[4].columnDBName = "bpm";
        sortColumnItems[5].columnPresentableNameIndex = getString(R.string.duration);
        sortColumnItems[5].columnDBName = "duration";
        sortColumnItems[6].columnPresentableNameIndex = getString(R.string.key);
        sortColumnItems[6].columnDBName = "harmonic_key";

        return sortColumnItems;
    }

    private void openEditPlaylistActivity(Uri duplicatedPlaylistUri) {
        // The task can finish after the fragment has detached, in which case nothing is started.
        if (getActivity() == null) {
            return;
        }

        if (duplicatedPlaylistUri == null) {
            return;
        }

        Intent editPlaylistIntent = new Intent(getActivity(), EditPlaylistSongsActivity.class);
        // Both URIs travel to the edit screen, the temporary copy to edit and the original it came
        // from.
        editPlaylistIntent.putExtra("temp_playlist_uri", duplicatedPlaylistUri);
        editPlaylistIntent.putExtra("original_playlist_uri", mContentUri);
        editPlaylistIntent.putExtra(PlaylistsFragment.PLAYLIST_NAME_KEY, mPlaylistName);
        startActivity(editPlaylistIntent);

        return;
    }
}
