/*
 * Lists the tracks recorded in the play history and hands a tapped track to the hosting
 * CollectionActivity. A CursorLoader queries the history content URI, and each finished load swaps
 * the cursor into a HistorySongsAdapter, shows or hides the empty view and sets the track count as
 * the action bar subtitle. A tap builds a MediaInfo from the history row, then uses the row's
 * ref_table to look up a source-specific id in the matching table before selection. SoundCloud
 * remote tracks first resolve a playable URL on a background task behind a progress dialog. The
 * list has no sort choices, ads, automix or fast scroller.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.utils.CrossUtils;

public class HistorySongsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        // History is always read from content URI index 0 of the history tracks table.
        return CrossMediaStore.HistoryTracks.getContentUri(0);
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Null sort preference names and columns go with setHasSortOrderOptions(false) in
        // onCreate, so this list has no sort order to save or apply.
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are set right after super.onCreate, so the shared fragment code sees them
        // before it builds its options.
        setHasSortOrderOptions(false);
        setHasAutomixOptions(false);
        setHasFastScrollerOptions(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort order load every column and row in the provider's
        // default order; the click handler relies on columns such as ref_table and cover being
        // present.
        return new CursorLoader(getActivity(), mContentUri, null,
                null, null, null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new HistorySongsAdapter(getActivity(), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        final Activity activity = getActivity();
        // A load can finish after the fragment is detached; without an activity there are no
        // resources or action bar to update, so the cursor is not applied.
        if (activity == null) return;

        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        boolean isEmpty = true;
        // A null cursor counts as empty, the same as a cursor with zero rows.
        if (data != null && data.getCount() > 0) {
            isEmpty = false;
        }

        manageEmptyView(isEmpty);

        if (!isEmpty) {
            // For example, 12 rows give the plural string for 12 tracks, which is passed in as the
            // format argument.
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_tracks, data.getCount(),
                    data.getCount());
            onActionBarTitleChanged();
        } else {
            // The subtitle is cleared rather than left at the old count, so an emptied history
            // does not keep showing the previous number.
            mSubtitle = "";
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Reset can arrive before the adapter exists; otherwise the adapter drops the old cursor
        // so it no longer reads a closed one.
        if (mAdapter == null) return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        super.onRecyclerItemClick(holder, position, view);

        // The adapter returns the cursor already moved to the row for this position, so the column
        // reads below take that track's values.
        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        MediaInfo info = new MediaInfo();
        info.Id = cursor.getLong(cursor.getColumnIndex("_id"));
        info.title = cursor.getString(cursor.getColumnIndex("title"));
        info.artist = cursor.getString(cursor.getColumnIndex("artist"));
        info.filePath = cursor.getString(cursor.getColumnIndex("_data"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to true when the preference has never been set.
        boolean coverAndroid = prefs.getBoolean("cover_from_android", true);

        info.artworkPath = CrossUtils.computeArtworkUriFromCoverArt(cursor.getString(cursor.getColumnIndex("cover")), coverAndroid);
        String duration = cursor.getString(cursor.getColumnIndex("duration"));
        // Only an all-digit string is parsed, for example "215000" becomes 215000 ms; null, empty
        // or formatted values such as "3:35" leave durationMs unset.
        if (duration != null && duration.matches("\\d+"))
            info.durationMs = Long.parseLong(duration);

        String refTable = cursor.getString(cursor.getColumnIndex("ref_table"));
        if (TextUtils.equals(refTable, "collectionCloud")) {
            info.sourceType = MediaInfo.srcType_Soundcloud;
            Uri cloudContentUri = CrossMediaStore.CollectionCloud.CONTENT_URI;
            // Reads track_code_id from the cloud collection row with the same _id as the history
            // row.
            Cursor cloudCursor = getActivity().getContentResolver().query(cloudContentUri, new String[]{"track_code_id"}, "_id =?", new String[]{String.valueOf(info.Id)}, null);
            // When the query or lookup fails, the method returns and no track is selected.
            if (cloudCursor == null) return;
            if (cloudCursor.moveToFirst()) {
                info.mvUniqueId = cloudCursor.getString(0);
                cloudCursor.close();

                if (info.filePath.contains("remote-track://SoundCloud")) {
                    // The queue index is set here because the early return below skips the shared
                    // assignment at the end of the method.
                    info.tmpQueueIndex = mAdapter.getPositionForContent(position);
                    final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
                    new AsyncTask<MediaInfo, Void, MediaInfo>() {
                        @Override
                        protected MediaInfo doInBackground(MediaInfo... mediaInfos) {
                            MediaInfo mi = mediaInfos[0];
                            // Runs off the main thread and replaces the remote-track path with the
                            // URL returned by the remote media service for SoundCloud.
                            mi.filePath = MixSession.getDjMixInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, mi.filePath);
                            return mi;
                        }

                        @Override
                        protected void onPostExecute(MediaInfo mediaInfo) {
                            if (progress != null)
                                progress.dismiss();

                            // The task can finish after the fragment has left its activity;
                            // selection is then dropped but the dialog is still dismissed.
                            if (getActivity() == null) return;
                            ((CollectionActivity) getActivity()).onMediaSelected(HistorySongsFragment.this, mediaInfo, null, null);
                        }
                    }.execute(info);
                    return;
                }
            } else {
                cloudCursor.close();
                return;
            }
        } else if (TextUtils.equals(refTable, "myMixes")) {
            info.sourceType = MediaInfo.srcType_MyMix;
            Uri localContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A mix is matched to the device media store by its file path, and the media store _ID
            // becomes its unique id.
            Cursor localCursor = getActivity().getContentResolver().query(localContentUri, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " =?", new String[]{info.filePath}, null);
            if (localCursor == null) return;
            if (localCursor.moveToFirst()) {
                info.mvUniqueId = localCursor.getString(0);
                localCursor.close();
            } else {
                localCursor.close();
                return;
            }
        } else {
            // Any other table refers to the local collection
            info.sourceType = MediaInfo.srcType_Local;
            // The local collection row with the same _id supplies track_id as the unique id.
            Cursor collectionCursor = getActivity().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"track_id"}, "_id =?", new String[]{String.valueOf(info.Id)}, null);
            if (collectionCursor == null) return;
            if (collectionCursor.moveToFirst()) {
                info.mvUniqueId = collectionCursor.getString(0);
                collectionCursor.close();
            } else {
                collectionCursor.close();
                return;
            }
        }
        // Local, mix and non-streaming cloud tracks reach here after their lookup has filled
        // mvUniqueId.
        info.tmpQueueIndex = mAdapter.getPositionForContent(position);
        ((CollectionActivity) getActivity()).onMediaSelected(this, info, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) mEmptyView).setText(R.string.no_tracks_found);
    }
}
