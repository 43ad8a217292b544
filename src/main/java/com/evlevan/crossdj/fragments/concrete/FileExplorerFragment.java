/*
 * Shows a folder browser over device storage: FileLoader lists the subfolders and audio files of
 * the folder path held in mContentUri, and the result goes to FileAdapter. Tapping a folder opens
 * a new instance of this fragment for that folder, with the current folder and this fragment's
 * saved state packed as its parent. Tapping a file hands it to CollectionActivity, along with a
 * collection query built from the current folder and search text. The options menu scans the
 * current folder on one background thread or switches the root to another mounted storage volume.
 * Item popup menus add files to playlists or the queue, or start automixing a folder; queue and
 * automix actions need the "automix" in-app purchase.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.view.fastscroller.AbsRecyclerViewFastScroller;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.FileLoader;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ScanFoldersTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FileExplorerFragment extends AbstractSongsFragment<FolderContainer> {

    /**
     * Back button; a click calls the activity's onBackPressed, which returns to the parent
     * folder's fragment.
     */
    private View mFABParentFolder;
    /**
     * Shows the current folder path. It is set in onViewCreated and refreshed after every load,
     * because the storage picker can change the root in place.
     */
    private TextView mFolderPathTextView;

    /**
     * A single thread runs scan tasks one after another, in the order they were submitted.
     * onDestroy casts this field to ExecutorService to shut it down, which works because
     * newSingleThreadExecutor returns one.
     */
    private Executor scanThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "File Scan Thread");
        }
    });


    /**
     * Index 0 of the dialog is the "create new playlist" entry that displayAddToPlaylist puts
     * first, so every other index is one past its playlist id. For example, item 2 reads
     * playlistsId.get(1), the second playlist returned by the query.
     */
    private void handlePlaylistChoice(MediaInfo mediaSelectedInfo, List<Long> playlistsId, DialogInterface dialog, int item) {
        if (item == 0) {
            //create new playlist
            CrossUtils.createNewPlaylistDialog(getActivity(), mediaSelectedInfo.Id);
        } else {
            //add to existing playlist
            final long playlistChosenId = playlistsId.get(item - 1);
            // Ids come from the playlist _id column; a non-positive value throws instead of
            // inserting into an invalid playlist uri.
            if (playlistChosenId <= 0) {
                throw new IllegalArgumentException("No id found for playlist Selected");
            }
            Uri playlistUri = ContentUris.withAppendedId(CrossMediaStore.PlaylistTracks.CONTENT_URI, playlistChosenId);
            CrossUtils.insertTrackToPlaylist(getActivity().getContentResolver(), mediaSelectedInfo.Id, playlistUri);
        }
        // Runs after both branches, so the dialog closes whether a playlist was created or a track
        // was added.
        dialog.dismiss();
    }

    /**
     * Builds two parallel lists from the visible playlists, sorted by name: names for the dialog
     * and ids for the handler.
     */
    private void displayAddToPlaylist(final MediaInfo currentMediaInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Cursor playlistCursor = getActivity().getContentResolver().query(CrossMediaStore.Playlists.CONTENT_URI, new String[]{
                        "_id", "name"},
                "isVisible = ?",
                new String[]{
                        "1"
                }, "name");
        List<String> playlistsName = new ArrayList<>();
        final List<Long> playlistsId = new ArrayList<>();
        // Because of this leading entry, names has one more element than ids; handlePlaylistChoice
        // relies on that offset.
        playlistsName.add(getString(R.string.create_new_playlist));

        // With a null or empty cursor, the dialog still opens, showing only the create entry.
        if (playlistCursor != null) {
            if (playlistCursor.getCount() > 0) {
                // The count check guarantees a first row, so the do-while loop reads it before
                // advancing.
                playlistCursor.moveToFirst();
                do {
                    // Column indexes follow the projection: 0 is _id and 1 is name.
                    String playlistName = playlistCursor.getString(1);
                    playlistsName.add(playlistName);
                    playlistsId.add(playlistCursor.getLong(0));
                } while (playlistCursor.moveToNext());
            }
            // The cursor is closed before the dialog appears; the ids were already copied into the
            // list, so the dialog never needs the cursor.
            playlistCursor.close();
        }

        builder.setItems(playlistsName.toArray(new CharSequence[0]), new PlaylistChoiceListener(this, currentMediaInfo, playlistsId));
        builder.show();
    }

    /**
     * Public entry point that forwards to the private handler, so code outside this class can
     * deliver a dialog choice.
     */
    public void onPlaylistChosen(MediaInfo currentMediaInfo, List<Long> playlistsId, DialogInterface dialog, int item){
        handlePlaylistChoice(currentMediaInfo, playlistsId, dialog, item);
    }

    /**
     * Targets the collection table instead of the file system. The filter comes from the current
     * folder and search text, and the sort uses getColumnSort, so the query's order matches the
     * list's order.
     */
    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo localQueryMediaInfo = new LocalQueryMediaInfo();
        localQueryMediaInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        String[] columnToGet = new String[]{
                "track_id",
                "_data",
                "title",
                "duration"
        };
        localQueryMediaInfo.columnNames = columnToGet;

        // mContentUri holds a plain file-system path parsed as a Uri, so toString yields the
        // folder path.
        CollectionUtils.generateFilterForDataPath(localQueryMediaInfo, new File(mContentUri.toString()), mFilterText);

        localQueryMediaInfo.sortOrder = getColumnSort();
        return localQueryMediaInfo;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.file_explorer_fragment, container, false);
    }

    /**
     * Falls back to "title" when no sort columns are loaded or the index is past the array's end,
     * then adds the direction. For example, index 3 with descending order gives "bpm DESC".
     */
    public String getColumnSort() {
        String columnSort = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            columnSort = mSortColumns[mSortColumnIndex].columnDBName;
        }

        columnSort += (mAscendantOrder ? " ASC" : " DESC");
        return columnSort;
    }

    /**
     * Uses the same column choice as getColumnSort, but with surrounding spaces. For example,
     * ascending title gives "title ASC ".
     */
    @Override
    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
        addPlaylistParameter.path = mContentUri.toString();
        addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_FOLDER;
        addPlaylistParameter.optionalOrder = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            addPlaylistParameter.optionalOrder = mSortColumns[mSortColumnIndex].columnDBName;
        }
        addPlaylistParameter.optionalOrder += (mAscendantOrder ? " ASC " : " DESC ");
        return addPlaylistParameter;
    }

    @Override
    protected Uri getDefaultContentUri() {
        // The primary external storage root is the first folder shown when no content uri is
        // supplied.
        return Uri.parse(Environment.getExternalStorageDirectory().getPath());
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_audio_files;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    /**
     * Array positions are the values mSortColumnIndex takes, so reordering these entries changes
     * which column a given index selects.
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

        // setHasOptionsMenu lets onCreateOptionsMenu add the scan and storage items.
        mTitle = getString(R.string.folder_explorer);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<FolderContainer> onCreateLoader(int id, Bundle bundle) {
        // The loader gets the folder, the filter, a sort string that already includes the
        // direction, and the direction flag on its own.
        FileLoader fileLoader = new FileLoader(getActivity(), mContentUri, mFilterText, getColumnSort(), mAscendantOrder);
        return fileLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scan_folder_menu, menu);
        // Only show the storage picker when more than one storage is available
        File[] externalStorages = ContextCompat.getExternalFilesDirs(getActivity(), null);
        // getExternalFilesDirs gives one app-specific directory per storage volume. With one entry
        // or none, there is nothing to pick, so the storage item is removed.
        if (externalStorages == null
                || externalStorages.length <= 1) {
            menu.removeItem(R.id.action_open_storage);
        }
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new FileAdapter(getActivity(), null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scroll listener is removed along with the view, because the fragment can outlive it,
        // for example on the back stack.
        if (getRecyclerView() != null) {
            getRecyclerView().removeOnScrollListener(onRecyclerScroll);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown stops new scans from being accepted; a scan that was already submitted still
        // runs to completion.
        super.onDestroy();
        ((ExecutorService) scanThreadExecutor).shutdown();
    }

    @Override
    public void onLoadFinished(Loader<FolderContainer> loader, FolderContainer folderCont) {
        super.onLoadFinished(loader, folderCont);
        // The fragment may already be detached when the load completes; resources and strings are
        // unavailable then.
        if (getActivity() == null) {
            return;
        }

        ((FileAdapter) mAdapter).changeData(folderCont);

        boolean showEmptyView = false;
        // A null container or zero entries shows the empty view and clears the subtitle.
        if (folderCont == null || folderCont.getCount() <= 0) {
            showEmptyView = true;
        }

        manageEmptyView(showEmptyView);
        if (!showEmptyView) {
            int numFolders = folderCont.getNumFolders();
            int numFiles = folderCont.getNumFiles();

            String subtitle;
            // The two parts are joined with no separator. For example, 2 folders and 5 files give
            // the subfolder plural followed directly by the audio-file plural, so any spacing
            // comes from the string resources.
            if (numFolders <= 0) {
                subtitle = getString(R.string.no_subfolder);
            } else {
                subtitle = getResources().getQuantityString(R.plurals.subfolder_quantity,
                        numFolders, numFolders);
            }

            if (numFiles <= 0) {
                subtitle += getString(R.string.no_audio_file);
            } else {
                subtitle += getResources().getQuantityString(R.plurals.audio_file_quantity,
                        numFiles, numFiles);
            }
            mSubtitle = subtitle;
        } else {
            mSubtitle = "";
        }

        // Kept in step after every load, because restartLoader from the storage picker changes
        // mContentUri without recreating the view.
        if (mContentUri != null && mFolderPathTextView != null) {
            mFolderPathTextView.setText(mContentUri.toString());
        }
        onActionBarTitleChanged();
    }

    /**
     * Drops the adapter's container so it holds no stale folder data; mAdapter is null if the view
     * was never created.
     */
    @Override
    public void onLoaderReset(Loader<FolderContainer> loader) {
        if (mAdapter == null) {
            return;
        }
        ((FileAdapter) mAdapter).changeData(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_scan_folder) {
            // Scans the current folder through the serial executor, so repeated taps queue up
            // instead of running in parallel.
            new ScanFoldersTask(getActivity()).executeOnExecutor(scanThreadExecutor, new File(mContentUri.toString()));
        } else if (itemId == R.id.action_open_storage) {
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getActivity(), null);
            List<String> names = new ArrayList<>();
            // Sized for every directory but filled from index 0 only for usable volumes.
            // rootPath[i] therefore matches names[i], and the trailing slots stay null.
            final String[] rootPath = new String[externalFilesDirs.length];
            String defaultMemory = Environment.getExternalStorageDirectory().getPath();
            // Numbers the non-primary volumes starting at 1 for their labels.
            int memoryCont = 1;
            int rootPathCounter = 0;
            for (File externalFile : externalFilesDirs) {
                if (externalFile != null) {
                    // Read-only volumes are accepted as well, since browsing only reads files.
                    if (TextUtils.equals(EnvironmentCompat.getStorageState(externalFile), Environment.MEDIA_MOUNTED)
                            || TextUtils.equals(EnvironmentCompat.getStorageState(externalFile), Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        // Walk up to the "Android" directory; its parent is the storage root
                        do {
                            // An app directory such as
                            // /storage/emulated/0/Android/data/<package>/files climbs to
                            // /storage/emulated/0/Android, and the next getParentFile gives
                            // /storage/emulated/0.
                            externalFile = externalFile.getParentFile();
                        } while (externalFile != null &&
                                !TextUtils.equals(externalFile.getName(), "Android"));
                        // If no ancestor is named "Android", the loop ends at null and the volume
                        // is skipped.
                        if (externalFile != null) {
                            externalFile = externalFile.getParentFile();
                            if (externalFile != null) {
                                rootPath[rootPathCounter] = externalFile.getPath();
                                String newName;
                                // The volume whose root equals the primary storage path gets the
                                // default label; every other volume gets a numbered one.
                                if (TextUtils.equals(externalFile.getPath(), defaultMemory)) {
                                    newName = getString(R.string.default_storage);
                                } else {
                                    // For example, with one removable card beside primary storage,
                                    // the card is labelled using other_storage formatted with 1.
                                    newName = getString(R.string.other_storage, memoryCont++);
                                }
                                names.add(newName);
                                rootPathCounter++;
                            }
                        }
                    }
                }
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, names);
            alertDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A blank root shows an error toast instead of loading an empty path.
                    if (TextUtils.isEmpty(rootPath[which])) {
                        Toast.makeText(getActivity(), getString(R.string.error_access_storage), Toast.LENGTH_SHORT).show();
                    } else {
                        // Changes the root in this same fragment and reloads it, instead of
                        // pushing a new fragment as a folder tap does.
                        mContentUri = Uri.parse(rootPath[which]);
                        getLoaderManager().restartLoader(R.id.loader_content, null, FileExplorerFragment.this);
                    }

                }
            });
            // A null listener means the cancel button only dismisses the dialog.
            alertDialogBuilder.setNegativeButton(R.string.cancel, null);

            alertDialogBuilder.show();
        } else {
            // Items not handled here go to the base class; the branches above all report the event
            // as handled.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Populate the menu for the current RecyclerView Item
     *
     * @param menuInflater inflater to us to inflate menu resource
     * @param popupMenu    the menu to inflate
     * @param holder       the current RecyclerView ViewHolder to Inflate the Popup Menu
     * @param position     the current RecyclerView holder Adapter position
     */
    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu popupMenu, RecyclerView.ViewHolder holder, int position) {
        // With no entry at this position, no menu is inflated.
        FileDesc fileDescAtAdapterPosition = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);
        if (fileDescAtAdapterPosition == null) {
            return;
        }
        // Folders get the queue and automix menu; files get the song menu.
        if (fileDescAtAdapterPosition.isDirectory()) {
            menuInflater.inflate(R.menu.add_and_start_queue_menu, popupMenu);
        } else {
            menuInflater.inflate(R.menu.songs_menu, popupMenu);
        }
    }


    /**
     * Execute the selected menu action
     *
     * @param item     the selected item
     * @param holder   the current  RecyclerView ViewHolder Where the Popup Menu was Inflated
     * @param position the current RecyclerView holder Adapter position
     */
    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder holder, int position) {
        // Returns false when detached, because every action below needs the activity.
        if (getActivity() == null) {
            return false;
        }
        int id = item.getItemId();
        FileDesc fileDesc = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);
        // A missing entry is reported as handled, so the selection is consumed with no action.
        if (fileDesc == null) {
            return true;
        }
        CrossBillingController controller = CrossBillingController.Companion.getInstance();
        if (id == R.id.action_add_to_playlist) {
            // Folders cannot be added to a playlist from here; returning false leaves the event
            // unhandled.
            if (fileDesc.isDirectory()) {
                return false;
            } else {
                displayAddToPlaylist(fileDesc.mediaInfo);
                return true;
            }
        }
        if (id == R.id.action_add_to_queue) {
            // If "automix" was not purchased, the purchase flow starts and the queue action is not
            // performed; after buying, the item has to be chosen again.
            if(!controller.isInappPurchased("automix")){
                controller.buySkuItem("automix", getActivity(), SkuType.Inapp);
                return true;
            }else{
                PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
                // A folder is queued by path, using the song order from SongsFragment; a file is
                // queued by its media id.
                if (fileDesc.isDirectory()) {
                    addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_FOLDER;
                    addPlaylistParameter.path = fileDesc.getAbsolutePath();
                    addPlaylistParameter.optionalOrder = SongsFragment.currentSongOrder(getActivity());
                } else {
                    addPlaylistParameter.addType = PlaylistManager.AddTypes.MEDIA;
                    addPlaylistParameter.id = fileDesc.mediaInfo.Id;
                }
                MediaQueue.getInstance().add(addPlaylistParameter);
            }

        } else if (id == R.id.action_start_automixing) {
            if(!controller.isInappPurchased("automix")){
                controller.buySkuItem("automix", getActivity(), SkuType.Inapp);
                return true;
            }else {
                // Shares the purchase check with the queue action, then restarts the application's
                // automix engine with the item's path as a local folder.
                PlaylistManager.AddPlaylistParameter addPlaylistParameter =
                        new PlaylistManager.AddPlaylistParameter();
                addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_FOLDER;
                addPlaylistParameter.path = fileDesc.getAbsolutePath();
                addPlaylistParameter.optionalOrder = SongsFragment.currentSongOrder(getActivity());
                ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine
                        .restartAutomixWithListParameter(addPlaylistParameter);
            }
        }

        // Any id that reaches this point, matched or not, is reported as handled.
        return true;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        super.onRecyclerItemClick(holder, position, view);
        FileDesc fileDesc = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);
        // The holder's view type, not fileDesc, picks the branch; only the file branch checks
        // fileDesc for null.
        switch (holder.getItemViewType()) {
            case R.id.media_folder:
                Bundle args = new Bundle();
                // The child receives its own folder, this folder, this fragment's saved state and
                // this class name under fixed keys.
                args.putParcelable("content_uri", Uri.parse(fileDesc.getAbsolutePath()));
                args.putParcelable("parent_content_uri", mContentUri);
                args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
                args.putString("parent_class_name", FileExplorerFragment.class.getName());
                FileExplorerFragment fileFragment = new FileExplorerFragment();
                fileFragment.setArguments(args);
                // Navigation happens only when a change-fragment listener is set; otherwise the
                // tap has no visible effect.
                if (mChangeFragmentListener != null) {
                    mChangeFragmentListener.onNeedToChangeFragment(FileExplorerFragment.this, fileFragment, null);
                }
                break;

            case R.id.media_file:
                if (fileDesc == null) {
                    return;
                }
                LocalQueryMediaInfo localQueryMediaInfo = computeAnalysisQuery();
                // The position is converted with getPositionForContent before it is stored on the
                // selected media.
                fileDesc.mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);

                // The playlist name is built from the folder name plus the folders string in
                // brackets; for example, folder /storage/emulated/0/Music gives "Music(" + folders
                // + ")" inside the automixing string.
                String autoMixingPlaylistName = getString(R.string.automixing,
                        new File(mContentUri.toString()).getName() + "(" + getString(R.string.folders) + ")");

                ((CollectionActivity) getActivity()).onMediaSelected(this, fileDesc.mediaInfo, localQueryMediaInfo, autoMixingPlaylistName);
                break;
        }
    }

    /**
     * Registers the scroll and fast scroll listeners that pause tag retrieval while scrolling
     *
     * @param mainRecyclerView the recyclerView above the current Adapter
     */
    @Override
    protected void onRecyclerViewCreated(RecyclerView mainRecyclerView) {
        super.onRecyclerViewCreated(mainRecyclerView);
        mainRecyclerView.addOnScrollListener(onRecyclerScroll);
        // While the fast scroller is dragged, tag retrieval is turned off; it is turned back on
        // when dragging stops.
        if (mFastScroller != null) {
            mFastScroller.setFastScrollListener(new AbsRecyclerViewFastScroller.OnFastScrollListener() {
                @Override
                public void onFastScrolling(boolean isScrolling) {
                    if (mAdapter == null) {
                        return;
                    }
                    ((FileAdapter) mAdapter).setAllowTagRetrievalTask(!isScrolling);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mEmptyView is cast to TextView here, so the empty view in the layout has to be one.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_files_found);

        mFolderPathTextView = (TextView) view.findViewById(R.id.current_path_text_view);
        // Shows the path right away when it is known; onLoadFinished keeps it current after that.
        if (mContentUri != null) {
            mFolderPathTextView.setText(mContentUri.toString());
        }
        mFABParentFolder = view.findViewById(R.id.FAB_back_btn);
        mFABParentFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).onBackPressed();
            }
        });
        // Before Lollipop, the button is tinted by resolving the theme's colorAccent and adding it
        // to the background with PorterDuff ADD.
        if (!Utils.hasLollipop()) {
            TypedValue typedValue = new TypedValue();
            int accentColor;
            getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            accentColor = typedValue.data;
            mFABParentFolder.getBackground().setColorFilter(accentColor, PorterDuff.Mode.ADD);
        }
        // Logged on each view creation, so moving back to a parent folder logs it again.
        MobileServices.Analytics.INSTANCE.logEvent(getContext(),"open_FolderExplorer",null);
    }

    /**
     * Only the settling state, as after a fling, blocks tag retrieval. For example, a fling moves
     * to SETTLING and passes false, then IDLE passes true; dragging keeps retrieval on.
     */
    private RecyclerView.OnScrollListener onRecyclerScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (mAdapter == null) {
                return;
            }
            ((FileAdapter) mAdapter).setAllowTagRetrievalTask(newState != RecyclerView.SCROLL_STATE_SETTLING);
        }
    };
}
