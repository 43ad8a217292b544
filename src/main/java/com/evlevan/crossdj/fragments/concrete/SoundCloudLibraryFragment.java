/*
 * Browses SoundCloud content through remote-track URIs, loading RemoteMediaDesc items with
 * RemoteMediaLoader into a RemoteMediaAdapter and opening a new instance of itself for each folder
 * the user enters. The content loader fills the list. Where the URI allows paging, the adapter
 * asks for more through mOnPaginationListener, which restarts a second loader whose results are
 * appended. A track picked by tap or popup menu first goes through
 * manageRemoteMediaInfoInDatabase: a background task resolves its stream URL and inserts or
 * updates a row in the cloud collection table, then a callback plays or queues the MediaInfo with
 * its row id. Listening for MixSession mode changes between onStart and onStop keeps the options
 * menu in step with login state.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.loaders.RemoteMediaLoader;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.List;

public class SoundCloudLibraryFragment extends AbstractSongsFragment<List<RemoteMediaDesc>> implements MixSession.ModeListener {
    /**
     * Static, so every instance of this class and its subclass shares one free-track allowance.
     * manageRemoteMediaInfoInDatabase changes it only for users who are not both authenticated and
     * premium, and resets it to zero when the allowance runs out.
     */
    private static int currentFreeTracksLoaded = 0;

    /**
     * The adapter calls this when it wants more rows. It restarts the pagination loader from the
     * adapter's forward index, so results reach the loader_pagination branch of onLoadFinished and
     * are appended rather than replacing the list.
     */
    protected RemoteMediaAdapter.OnPaginationListener mOnPaginationListener = new RemoteMediaAdapter.OnPaginationListener() {
        @Override
        public void onPaginationRequested() {
            Bundle args = new Bundle();
            args.putInt("indexOffset", ((RemoteMediaAdapter) mAdapter).getPaginationForwardIndex());
            args.putBoolean("loadForward", true);
            getLoaderManager().restartLoader(R.id.loader_pagination, args, SoundCloudLibraryFragment.this);
        }
    };

    private boolean enablePagination() {
        String contentUriStr = mContentUri.toString();
        return !(
                contentUriStr.startsWith("remote-track://SoundCloud Go+/streams")
                        || contentUriStr.equals("remote-track://SoundCloud Go+/explore")
                        || contentUriStr.equals("remote-track://SoundCloud Go+/")
                        || contentUriStr.startsWith("remote-track://SoundCloud Go+/reposts/sets")
        );
    }

    /**
     * Resolves a track's stream URL and metadata, records the track in the cloud collection table,
     * then calls the listener on the main thread with the completed MediaInfo. mediaInfo must
     * already carry mvUniqueId, because that value is the lookup key.
     */
    private void manageRemoteMediaInfoInDatabase(final MediaInfo mediaInfo,
                                                 final RemoteMediaDesc remoteMedia,
                                                 @NonNull final RemoteMediaDatabaseListener remoteMediaDatabaseListener) {

        DjMixRemoteMedia djMixRemoteMedia = MixSession.getDjMixInstance().remoteMedia();
        // && binds tighter than ||, so the counter is incremented only when the user is not an
        // authenticated premium subscriber. Free example: the counter goes 0 to 1, then 1 to 2,
        // and both picks pass. The third pick makes it 3, fails the test, resets it to 0 and opens
        // the welcome screen instead.
        if (djMixRemoteMedia.hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD) && isSoundCloudPremium()
                || ++currentFreeTracksLoaded < 3) {
            final ContentResolver cv = getActivity().getContentResolver();
            // An indeterminate dialog shown before the task starts and dismissed in onPostExecute.
            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);

            new AsyncTask<MediaInfo, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(MediaInfo... mediaInfos) {
                    // Runs on a worker thread, so the URL lookup and the content resolver calls
                    // below stay off the main thread.
                    MediaInfo mediaInfo = mediaInfos[0];
                    mediaInfo.filePath = MixSession.getInstance().remoteMedia().getUrl(
                            DjMixRemoteMedia.RemoteServices.SOUNDCLOUD,
                            remoteMedia.getDownloadID()
                    );
                    String durationStr = remoteMedia.getProperty("duration");
                    // Only a pure-digit duration is parsed; for example, "245000" becomes
                    // 245000.0. A value such as "245.5", or an empty one, leaves durationMs
                    // unchanged.
                    if (!TextUtils.isEmpty(durationStr) && TextUtils.isDigitsOnly(durationStr))
                        mediaInfo.durationMs = Double.parseDouble(durationStr);
                    mediaInfo.title = remoteMedia.getName();
                    mediaInfo.artist = remoteMedia.getProperty("artist");
                    mediaInfo.artworkPath = remoteMedia.getProperty("artworkUrl");
                    mediaInfo.sourceType = MediaInfo.srcType_Soundcloud;

                    boolean trackInDb = false;

                    // Looks up an existing row by the sanitized unique id. A match supplies the
                    // local row id and the stored title; that title replaces the remote name and
                    // is written back by the update below.
                    Cursor remoteTrackCursor = cv.query(
                            CrossMediaStore.CollectionCloud.CONTENT_URI,
                            new String[]{"_id", android.provider.MediaStore.Audio.Media.TITLE},
                            "track_code_id=?",
                            new String[]{mediaInfo.mvUniqueId},
                            null
                    );
                    if (remoteTrackCursor != null) {
                        if (remoteTrackCursor.moveToFirst()) {
                            trackInDb = true;
                            // Column 0 is _id and column 1 is the title, following the projection
                            // above.
                            mediaInfo.Id = remoteTrackCursor.getLong(0);
                            mediaInfo.title = remoteTrackCursor.getString(1);
                        }
                        remoteTrackCursor.close();
                    }

                    // Insert and update write the same columns. _data holds the download id, not
                    // the resolved URL.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(android.provider.MediaStore.Audio.Media.TITLE, mediaInfo.title);
                    contentValues.put(android.provider.MediaStore.Audio.Media.ARTIST, mediaInfo.artist);
                    contentValues.put(android.provider.MediaStore.Audio.Media.DURATION, mediaInfo.durationMs);
                    contentValues.put("cover_art", mediaInfo.artworkPath);
                    contentValues.put("_data", remoteMedia.getDownloadID());

                    // For an existing row, the row is updated in place and success is reported
                    // only if at least one row changed. Otherwise a new row is inserted.
                    if (trackInDb) {
                        int updateTracks = cv.update(
                                CrossMediaStore.CollectionCloud.CONTENT_URI,
                                contentValues,
                                "track_code_id = ?",
                                new String[]{mediaInfo.mvUniqueId}
                        );
                        return updateTracks > 0;
                    } else {
                        // track_code_id is written only on insert; updates match on it and leave
                        // it as it is.
                        contentValues.put("track_code_id", mediaInfo.mvUniqueId);
                        Uri insertedTrack = cv.insert(
                                CrossMediaStore.CollectionCloud.CONTENT_URI,
                                contentValues
                        );
                        // The row id comes from the last path segment of the returned URI. If that
                        // segment is not all digits, Id stays unset, yet the insert still counts
                        // as success.
                        if (insertedTrack != null && insertedTrack != CrossMediaStore.CollectionCloud.CONTENT_URI) {
                            final String idAsString = insertedTrack.getLastPathSegment();
                            if (TextUtils.isDigitsOnly(idAsString)) {
                                final long trackId = Long.parseLong(idAsString);
                                mediaInfo.Id = trackId;
                            }
                            return true;
                        } else return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // If the fragment has lost its activity while the task ran, nothing else
                    // happens, and that includes the listener call.
                    if (getActivity() == null)
                        return;
                    if (progress != null)
                        progress.dismiss();
                    // The listener runs whether or not the database write succeeded; result is not
                    // consulted.
                    remoteMediaDatabaseListener.onRemoteMediaInDatabaseChecked(mediaInfo);
                }
            }.execute(mediaInfo);
        } else {
            // Allowance used up: the counter starts again from zero, so after this prompt the next
            // two picks pass again.
            currentFreeTracksLoaded = 0;
            startSoundCloudGoWelcomeFragment();
        }
    }

    /**
     * Replaces this fragment with the Go+ welcome screen, passing this fragment's URI, saved state
     * and class name as parent_* arguments. It does nothing when the host is not a
     * CollectionActivity or when there is no remote media handler.
     */
    private void startSoundCloudGoWelcomeFragment() {
        DjMixRemoteMedia djMixRemoteMedia = MixSession.getDjMixInstance().remoteMedia();
        if (requireActivity() instanceof CollectionActivity) {
            if (djMixRemoteMedia == null)
                return;
            Bundle args = new Bundle();
            args.putParcelable("parent_content_uri", mContentUri);
            args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
            args.putString("parent_class_name", getClass().getName());
            final Fragment fragment = new SoundCloudGoPlusWelcomeFragment();
            fragment.setArguments(args);
            if (mChangeFragmentListener != null)
                mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        }
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        // The root of the remote-track scheme; it is also one of the URIs for which
        // enablePagination returns false.
        return Uri.parse("remote-track://SoundCloud Go+/");
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_online_tracks;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // This list offers no sorting: all three sort hooks return null, and onCreate turns sort
        // order options off.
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

    /**
     * Premium means the user property content_high_tier is exactly "true" or "1". A missing (null)
     * value or anything else counts as free.
     */
    public boolean isSoundCloudPremium() {
        String highTier = MixSession.getDjMixInstance().remoteMedia().getRemoteMediaUserProperty(
                DjMixRemoteMedia.RemoteServices.SOUNDCLOUD,
                "content_high_tier"
        );
        return TextUtils.equals(highTier, "true") || TextUtils.equals(highTier, "1");
    }

    @Override
    public void modeHasChanged() {
        // Rebuilding the menu runs onCreateOptionsMenu again, so search and login/logout
        // visibility follow the new session state.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void modeWillChange() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remote lists have no sort, analysis or automix actions. A title that is already set is
        // kept; otherwise SoundCloud is used.
        setHasSortOrderOptions(false);
        setHasOptionsMenu(true);
        setHasAnalysisOptions(false);
        setHasAutomixOptions(false);
        if (TextUtils.isEmpty(mTitle))
            mTitle = "SoundCloud";
    }

    @NonNull
    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {
        // Picks the empty-view text before loading. Offline, the no-internet text shows at once.
        // On the search URI with no filter, a search prompt is set but the empty view stays
        // hidden. Otherwise, no-results stays hidden until onLoadFinished decides.
        if (!Connectivity.isConnected(getActivity())) {
            ((TextView) mEmptyView).setText(R.string.no_internet_connect_and_try_again);
            manageEmptyView(true);
            setRecyclerViewShown(true);
        } else if (TextUtils.equals("remote-track://SoundCloud Go+/search", mContentUri.toString())
                && TextUtils.isEmpty(mFilterText)) {
            ((TextView) mEmptyView).setText(R.string.search_your_favorite_tracks_in_soundcloud);
            manageEmptyView(false);
        } else {
            ((TextView) mEmptyView).setText(R.string.no_results);
            manageEmptyView(false);
        }

        // The first load gets null args and starts at offset 0, moving forward. Pagination passes
        // the adapter's forward index instead.
        int indexOffset = 0;
        boolean loadForward = true;
        if (args != null) {
            indexOffset = args.getInt("indexOffset");
            loadForward = args.getBoolean("loadForward");
        }

        String contentUriStr = mContentUri.toString();
        // A non-empty filter turns any browse URI into a search, so the loader queries the search
        // endpoint with mFilterText whatever the current folder is.
        if (!TextUtils.isEmpty(mFilterText)) {
            contentUriStr = "remote-track://SoundCloud Go+/search";
        }

        // Only a full content load hides the list; pagination leaves the current rows visible
        // while more arrive.
        if (id == R.id.loader_content) {
            setRecyclerViewShownNoAnimation(false);
        }

        return new RemoteMediaLoader(
                getActivity(),
                DjMixRemoteMedia.RemoteServices.SOUNDCLOUD,
                contentUriStr,
                mFilterText,
                indexOffset,
                loadForward
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.cloud_action_menu, menu);

        MenuItem cloudLoginItem = menu.findItem(R.id.cloud_login);
        MenuItem cloudLogoutItem = menu.findItem(R.id.cloud_logout);

        // Search is removed for users who are not premium. If the session or its remote media is
        // null, the item is kept.
        if (MixSession.getDjMixInstance() != null
                && MixSession.getDjMixInstance().remoteMedia() != null
                && !isSoundCloudPremium()) {
            menu.removeItem(R.id.action_search);
        }

        final String contentUrisStr = mContentUri.toString();
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // On the search URI, the search field opens straight away.
        if (searchItem != null && TextUtils.equals("remote-track://SoundCloud Go+/search", contentUrisStr)) {
            searchItem.expandActionView();
        }

        // Logout shows only when SoundCloud auth info exists and login only when it does not; with
        // no session, only login remains.
        if (MixSession.getDjMixInstance() == null)
            cloudLogoutItem.setVisible(false);
        else {
            if (MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD)) {
                cloudLoginItem.setVisible(false);
            } else {
                cloudLogoutItem.setVisible(false);
            }
        }
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new RemoteMediaAdapter(getActivity(), null);
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter's reference to mOnPaginationListener, which restarts loaders through
        // this fragment.
        if (mAdapter != null)
            ((RemoteMediaAdapter) mAdapter).setOnPaginationListener(null);
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RemoteMediaDesc>> loader, List<RemoteMediaDesc> data) {
        // The parent handles the result first. The rest is skipped once the fragment has no
        // activity or has been detached.
        super.onLoadFinished(loader, data);
        if (getActivity() == null)
            return;
        if (isDetached())
            return;

        switch (loader.getId()) {
            // Full load: the adapter's list is replaced, pagination is wired up when the URI
            // allows it, and the empty view follows the data size.
            case R.id.loader_content: {
                final RemoteMediaAdapter adapter = (RemoteMediaAdapter) mAdapter;
                adapter.changeRemoteMediaDescList(data);

                setRecyclerViewShown(true);

                if (enablePagination()) {
                    adapter.setOnPaginationListener(mOnPaginationListener);
                    adapter.setPaginationActive(true);
                }

                // data must be non-null here. An empty list shows the list area together with the
                // empty view.
                boolean empty = data.size() <= 0;
                if (empty)
                    setRecyclerViewShown(true);
                manageEmptyView(empty);
                break;
            }
            case R.id.loader_pagination: {
                // Pagination results are appended at the loader's offset plus 100.
                int indexOffset = ((RemoteMediaLoader) loader).getIndexOffset() + 100;
                ((RemoteMediaAdapter) mAdapter).addRemoteMediaDescList(data, indexOffset);
                break;
            }
        }

        ((RemoteMediaAdapter) mAdapter).setSearchQuery(mFilterText);

        // The subtitle counts the adapter's media_content items, so after paging it includes the
        // appended pages too.
        mSubtitle = getResources().getQuantityString(R.plurals.number_of_items,
                mAdapter.getItemCountFor(R.id.media_content), mAdapter.getItemCountFor(R.id.media_content));
        onActionBarTitleChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RemoteMediaDesc>> loader) {
        // Clears the list so the adapter no longer holds the reset loader's data.
        if (mAdapter == null)
            return;
        ((RemoteMediaAdapter) mAdapter).changeRemoteMediaDescList(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Login and logout both lead to the welcome screen. Logout first ends the SoundCloud
        // session, a step skipped when there is no DJ mix instance.
        if (id == R.id.cloud_login || id == R.id.cloud_logout) {
            if (id == R.id.cloud_logout && MixSession.getDjMixInstance() != null) {
                MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
            }
            startSoundCloudGoWelcomeFragment();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu,
                                       RecyclerView.ViewHolder viewHolder, int position) {
        // Only leaf tracks get the add-to-queue menu. Items that may hold folders or sub-items get
        // only what the parent adds.
        super.onPopulatePopupMenu(inflater, menu, viewHolder, position);
        RemoteMediaDesc remoteMedia = ((RemoteMediaAdapter) mAdapter).getRemoteMediaAtAdapterPosition(position);
        if (remoteMedia == null)
            return;
        if (!(remoteMedia.mightContainSubFolders()) && !remoteMedia.mightContainSubItems())
            inflater.inflate(R.menu.add_to_queue_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item,
                                              RecyclerView.ViewHolder viewHolder, int position) {
        // Every popup action needs the automix in-app purchase. Without it, the purchase flow
        // starts and the click is consumed without queueing anything.
        if (!CrossBillingController.Companion.getInstance().isInappPurchased("automix")) {
            CrossBillingController.Companion.getInstance().buySkuItem("automix", getActivity(), SkuType.Inapp);
            return true;
        }
        RemoteMediaDesc remoteMedia = ((RemoteMediaAdapter) mAdapter).getRemoteMediaAtAdapterPosition(position);
        MediaInfo mediaInfo = new MediaInfo();
        // Each of @ : \ / becomes '-', so an id like a:b/c@d is stored as a-b-c-d and serves as
        // the track_code_id key.
        mediaInfo.mvUniqueId = remoteMedia
                .getTrackUniqueID()
                .replace("@", "-")
                .replace(":", "-")
                .replace("\\", "-")
                .replace("/", "-");
        mediaInfo.downloadId = remoteMedia.getDownloadID();
        manageRemoteMediaInfoInDatabase(mediaInfo, remoteMedia, new RemoteMediaDatabaseListener() {
            @Override
            public void onRemoteMediaInDatabaseChecked(MediaInfo mediaInfo) {
                PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
                addPlaylistParameter.addType = PlaylistManager.AddTypes.REMOTE_MEDIA;
                // Queues by the database row id that manageRemoteMediaInfoInDatabase set, and runs
                // only after that task has finished.
                addPlaylistParameter.id = mediaInfo.Id;
                MediaQueue.getInstance().add(addPlaylistParameter);
            }
        });
        return true;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View clickedView) {
        RemoteMediaDesc remoteMedia = ((RemoteMediaAdapter) mAdapter).getRemoteMediaAtAdapterPosition(position);

        if (remoteMedia == null)
            return;

        // A container opens a new instance of this fragment on the item's full path, carrying the
        // current URI and saved state as parent arguments. A leaf track is recorded first, then
        // passed to the host activity's onMediaSelected.
        if (remoteMedia.mightContainSubFolders() || remoteMedia.mightContainSubItems()) {
            Bundle args = new Bundle();
            args.putString("titleName", remoteMedia.getName());
            args.putParcelable("content_uri", Uri.parse(remoteMedia.getFullpath()));
            args.putParcelable("parent_content_uri", mContentUri);
            final Parcelable savedState = getFragmentManager().saveFragmentInstanceState(this);
            args.putParcelable("parent_saved_state", savedState);
            args.putString("parent_class_name", getClass().getName());
            final Fragment fragment = new SoundCloudLibraryFragment();
            fragment.setArguments(args);
            if (mChangeFragmentListener != null)
                mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
        } else {
            MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.mvUniqueId = remoteMedia
                    .getTrackUniqueID()
                    .replace("@", "-")
                    .replace(":", "-")
                    .replace("\\", "-")
                    .replace("/", "-");
            mediaInfo.downloadId = remoteMedia.getDownloadID();
            manageRemoteMediaInfoInDatabase(mediaInfo, remoteMedia, new RemoteMediaDatabaseListener() {
                @Override
                public void onRemoteMediaInDatabaseChecked(MediaInfo mediaInfo) {
                    ((CollectionActivity) getActivity()).onMediaSelected(SoundCloudLibraryFragment.this, mediaInfo, null, null);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Mode changes arrive only while the fragment is started, matching the unregister call in
        // onStop.
        MixSession.registerModeListener(this);
    }

    @Override
    public void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    /**
     * Callback from manageRemoteMediaInfoInDatabase, invoked on the main thread with the MediaInfo
     * once its database row has been resolved.
     */
    private interface RemoteMediaDatabaseListener {
        void onRemoteMediaInDatabaseChecked(MediaInfo mediaInfo);
    }
}
