/*
 * Lists the user's recorded mixes from the mixes content provider through a CursorLoader, filtered
 * by a title search and ordered by highest id first, and feeds each result cursor to a
 * cursor-backed adapter. Row buttons start or stop an in-place preview, open the edit or share
 * screen with the row packed in a Bundle, or, for a tap on the row itself, build a MediaInfo, look
 * up the system media id on a background task and hand the mix to the hosting activity. The
 * preview shares one MediaPlayer, a Handler and a Runnable: startPlay resets the player before
 * loading, updatePosition reschedules itself to move the seek bar, and stopPlay cancels that loop.
 * The player is released in onPause and onStop and recreated by startPlay when it is next needed.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.MyMixesActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.io.IOException;
import java.text.Normalizer;

/**
 * Fragment used to display a list of personnal mixes recorded by the user
 *
 */
public class MyMixesFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Keys of the Bundle built by retrieveBundleInfosAtPosition; the edit and share screens
     * receive that Bundle under MIX_INFOS_KEY and read the same keys.
     */
    public static final String MIX_COVER_KEY = "mix_cover";
    public static final String MIX_ID_KEY = "mix_id";
    public static final String MIX_TITLE_KEY = "mix_title";
    public static final String MIX_COMMENT_KEY = "mix_comment";
    public static final String MIX_PATH_KEY = "mix_path";

    public static final String MIX_INFOS_KEY = "mix_infos";

    /**
     * Duration of wait used to update the UI of the seek bar to indicate the position of the player
     */
    private static final int UPDATE_FREQUENCY = 500;
    /**
     * Created without an explicit Looper, so it posts to the thread that builds the fragment;
     * updatePosition touches views, so that has to be the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * At the end of a preview, resets the player, rewinds the bar and sets the adapter's playing
     * marker to -1 so no row shows as playing; the bottom bar stays visible.
     */
    private OnCompletionListener mOnCompletionlistener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlay();
            if (mMediaSeekBar != null)
                mMediaSeekBar.setProgress(0);
            if (mAdapter != null) {
                ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
            }
        }
    };
    /**
     * The player used to play the mix previews.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Runnable called in a {@link Handler} to continuously update the UI of the player.
     * Frequency determined by {@link #UPDATE_FREQUENCY}
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };
    /**
     * Bound in onViewCreated and filled with the row title by startPlay.
     */
    private TextView mTitleMixPlayTextView;

    /**
     * playMix is the inverse of the play button's selected state, so a click on an already
     * selected button stops playback and a click on any other row's button switches the preview to
     * that row.
     */
    private void playMixAtPosition(int positionInAdapter, boolean playMix) {
        if (!playMix) {
            stopPlay();
            ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
            // The visibility check keeps repeated stops from replaying the fade-out on an already
            // hidden bar.
            if (mBottomBar.getVisibility() != View.GONE) {
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out));
                mBottomBar.setVisibility(View.GONE);
            }
        } else {
            startPlay(positionInAdapter);
            ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(positionInAdapter);
            // Likewise the fade-in only runs when the bar is not yet shown, so switching from one
            // mix to another keeps the bar still.
            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_in));
                mBottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Retrieve the cursor information for the mix at the desired position and
     * package them in a {@link Bundle}
     *
     * @param positionInAdapter the position in the adapter
     * @return the bundle containing the mix information
     */
    private Bundle retrieveBundleInfosAtPosition(int positionInAdapter) {
        // The adapter returns its shared cursor moved to the row; "cover_art" and "comments" are
        // columns of the mixes provider, not of the system audio store.
        Cursor cursor;
        cursor = ((RecyclerViewCursorAdapter) mAdapter)
                .getCursorAtAdapterPosition(positionInAdapter);
        Bundle infos = new Bundle();
        infos.putLong(MIX_ID_KEY, cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        infos.putString(MIX_COVER_KEY,
                cursor.getString(cursor.getColumnIndex("cover_art")));
        infos.putString(MIX_TITLE_KEY,
                cursor.getString(cursor.getColumnIndex(Media.TITLE)));
        infos.putString(MIX_COMMENT_KEY,
                cursor.getString(cursor.getColumnIndex("comments")));
        infos.putString(MIX_PATH_KEY,
                cursor.getString(cursor.getColumnIndex(Media.DATA)));
        return infos;
    }

    /**
     * Shows a loading dialog, then finds the system media id off the UI thread and passes the mix
     * to the host activity once the id is known.
     */
    private void retrieveMediaIdAndSelectMix(final MediaInfo mixInfo) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null,
                getString(R.string.loading), true);
        final ContentResolver resolver = getActivity().getContentResolver();
        AsyncTask<Void, Void, Long> retrieveMediaIDTask = new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                // Matches the system audio store row whose file path equals the mix file path;
                // only the first row's _ID is used.
                Cursor cursor = resolver.query(
                        Media.EXTERNAL_CONTENT_URI,
                        new String[] { Media._ID, Media.TITLE, Media.ARTIST,
                                Media.DURATION },
                        Media.DATA + " = ?",
                        new String[] {
                                mixInfo.filePath
                        }, null);
                // Stays -1 when the query gives no cursor or no row, so mvUniqueId becomes "-1" in
                // that case.
                Long res = -1L;
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return res;
                    }
                    long id = cursor.getLong(cursor
                            .getColumnIndex(Media._ID));
                    res = Long.valueOf(id);
                    cursor.close();
                }
                return res;
            }

            @Override
            protected void onPostExecute(Long id) {
                // If the fragment is no longer attached there is no activity to notify, so the
                // result is dropped.
                if (getActivity() == null) {
                    return;
                }
                mixInfo.mvUniqueId = String.valueOf(id);
                if (progress != null) {
                    progress.dismiss();
                }
                // A CollectionActivity host also receives this fragment as the source; any other
                // host is cast to MyMixesActivity.
                if (getActivity() instanceof CollectionActivity)
                    ((CollectionActivity) getActivity()).onMediaSelected(
                            MyMixesFragment.this, mixInfo, null, null);
                else
                    ((MyMixesActivity) getActivity()).onMediaSelected(mixInfo);
            }
        };
        retrieveMediaIDTask.execute();
    }

    /**
     * Edit and share pass the same row Bundle under MIX_INFOS_KEY and differ only in the target
     * activity.
     */
    private void showEditDialog(int positionInAdapter) {
        Intent showEditDialogIntent = new Intent(getActivity(), EditMyMixActivity.class);
        showEditDialogIntent.putExtra(MIX_INFOS_KEY, retrieveBundleInfosAtPosition(positionInAdapter));
        startActivity(showEditDialogIntent);
    }

    private void showShareDialog(int positionInAdapter) {
        Intent shareMixIntent = new Intent(getActivity(), ShareActivity.class);
        shareMixIntent.putExtra(MIX_INFOS_KEY, retrieveBundleInfosAtPosition(positionInAdapter));
        startActivity(shareMixIntent);
    }

    /**
     * Calling stopPlay first resets the player, which puts a reused MediaPlayer back in the idle
     * state that setDataSource requires; prepare runs synchronously on this thread.
     */
    private void startPlay(int positionInAdapter) {
        stopPlay();
        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter)
                .getCursorAtAdapterPosition(positionInAdapter);
        String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
        final String title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
        mTitleMixPlayTextView.setText(title);
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The bar range is the duration in milliseconds, so bar progress and seekTo share units; a
        // 180000 ms mix gives a 0 to 180000 bar that moves about 500 per update.
        mMediaSeekBar.setMax(mPlayer.getDuration());
        mPlayer.setOnCompletionListener(mOnCompletionlistener);
        mPlayer.start();
        // Starts the refresh loop; the Runnable calls updatePosition again until stopPlay removes
        // it.
        updatePosition();
    }

    /**
     * Safe to call when the player is null (after onPause or onStop released it) or idle; pause
     * and stop only run while playing, and reset always returns the player to idle.
     */
    private void stopPlay() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mPlayer.stop();
            }
            mPlayer.reset();
        }
        if (mMediaSeekBar != null)
            mMediaSeekBar.setProgress(0);
        // Cancels any queued refresh so the loop ends with the preview.
        mHandler.removeCallbacks(updatePositionRunnable);
    }

    /**
     * Update the position of the progress bar in the UI as the player plays.
     * First removes the {@link #updatePositionRunnable} from the {@link #mHandler} queue and
     * then re-adds it to run again after {@link #UPDATE_FREQUENCY} milliseconds.
     */
    private void updatePosition() {
        // Removing first keeps at most one refresh queued, even when startPlay calls this while a
        // callback is still pending.
        mHandler.removeCallbacks(updatePositionRunnable);
        // Needs a live mPlayer, which holds as long as stopPlay cancels the loop before the player
        // is released, as onPause does.
        mMediaSeekBar.setProgress(mPlayer.getCurrentPosition());
        mHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }

    /**
     * Holds the seek bar and mix title; shown while a preview plays and hidden when it is stopped
     * from the play button.
     */
    private View mBottomBar;

    private SeekBar mMediaSeekBar;

    @Override
    protected View createMainView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.my_mixes_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.MyMixes.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_recorded_mixes;
    }

    /**
     * Sorting is not offered here: the sort preference names and columns are null and onCreate
     * turns the sort options off.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    /**
     * Disables the sort, fast-scroller and automix options of the base fragment and sets the
     * action bar title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(false);
        setHasAutomixOptions(false);
        mTitle = getString(R.string.my_mixes);
    }

    /**
     * Builds two LIKE patterns, one with accents removed after NFD decomposition and one raw,
     * joined with OR so titles stored either way match; "Café" gives "%Cafe%" and "%Café%". With
     * no filter text, both selection and arguments stay null and every mix is loaded.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String filterText = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(mFilterText)) {
            filterText = "%" + mFilterText + "%";
            filterText = Normalizer.normalize(filterText, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            selectionArgs = new String[] { filterText, "%" + mFilterText + "%" };
            // The same variable is reused, now holding the SQL selection with its two
            // placeholders.
            filterText = "(" + Media.TITLE + " LIKE ? OR "
                    + Media.TITLE + " LIKE ?)";
        }
        return new CursorLoader(getActivity(), CrossMediaStore.MyMixes.CONTENT_URI,
                null, filterText, selectionArgs, BaseColumns._ID + " DESC");
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // Starts with no cursor; onLoadFinished supplies it.
        return new MyMixesAdapter(getActivity(), null);
    }

    /**
     * Swaps the new cursor into the adapter, toggles the empty view, and sets the subtitle to the
     * plural record count, for example the "3" form for three mixes, or clears it when nothing was
     * found.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (getActivity() == null)
            return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        boolean isEmpty = true;
        if (data != null && data.getCount() > 0) {
            isEmpty = false;
        }
        manageEmptyView(isEmpty);
        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_records,
                    data.getCount(), data.getCount());
            onActionBarTitleChanged();
        } else {
            mSubtitle = null;
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor because the loader's data is being reset.
        if (mAdapter == null)
            return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    /**
     * Stops and releases the player on pause; mPlayer is null afterwards until startPlay builds a
     * new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlay();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Dispatches on the clicked child view; the play, edit and share buttons act on the row, and
     * any other view selects the mix for use by the host.
     */
    @Override
    protected void onRecyclerItemClick(@NonNull RecyclerView.ViewHolder viewHolder, int index, View clickedView) {
        switch (clickedView.getId()) {
            case R.id.playMixButton:
                playMixAtPosition(index, !clickedView.isSelected());
                break;
            case R.id.editMixButton:
                showEditDialog(index);
                break;
            case R.id.shareMixButton:
                showShareDialog(index);
                break;
            default: {
                Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(index);
                // Packs the row into a MediaInfo with the artist fixed to the personal-mix label,
                // the source type marked as a personal mix and the queue index converted by the
                // adapter's getPositionForContent.
                MediaInfo info = new MediaInfo();
                info.Id = cursor.getLong(cursor.getColumnIndex(Media._ID));
                info.title = cursor.getString(cursor
                        .getColumnIndex(Media.TITLE));
                info.artist = getActivity().getString(R.string.personal_mix);
                info.artworkPath = cursor.getString(cursor
                        .getColumnIndex("cover_art"));
                info.sourceType = MediaInfo.srcType_MyMix;
                info.filePath = cursor.getString(cursor
                        .getColumnIndex(Media.DATA));
                info.durationMs = cursor.getLong(cursor
                        .getColumnIndex(Media.DURATION));
                info.tmpQueueIndex = mAdapter.getPositionForContent(index);
                retrieveMediaIdAndSelectMix(info);
                break;
            }
        }
    }

    /**
     * Releases the player again if it is still held; after onPause it is already null and nothing
     * happens.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Logs the screen opening, sets the empty message and binds the bottom bar, seek bar and title
     * views that the preview methods use.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MobileServices.Analytics.INSTANCE.logEvent(getContext(), "open_MyMixes", null);
        ((TextView) mEmptyView).setText(R.string.you_haven_t_recorded_any_mixes_yet);
        mBottomBar = view.findViewById(R.id.myMixBottomLayout);
        mMediaSeekBar = view.findViewById(R.id.myMixSeekBar);
        mMediaSeekBar
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek; the progress set by updatePosition comes in with
                        // fromUser false and so never feeds back into seekTo.
                        if (fromUser && mPlayer != null)
                            mPlayer.seekTo(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        mTitleMixPlayTextView = view.findViewById(R.id.selectedMix);
    }
}
