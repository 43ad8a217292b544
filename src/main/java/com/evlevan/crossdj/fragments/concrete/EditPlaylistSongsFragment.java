/*
 * Lets the user reorder and remove the songs of one playlist. The songs come from a cursor loaded
 * in play_order. Drag-and-drop moves go through mOnMoveListener, which switches the adapter's
 * floating state on and off and then writes the move to mPlaylist. Horizontal swipes are handled
 * by mOnTouchListener, which takes over a gesture once the finger passes mSlop and drags the row
 * along with it. On release the row is either flung off and its media removed, or animated back
 * into place. onCreate must run before any gesture, because it builds mPlaylist and reads the
 * slop, fling bounds and animation time that both listeners use.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaPlaylist;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.EditPlaylistSongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

public final class EditPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Built in onCreate over mContentUri, and shared by both listeners, which write moves and
     * removals through it.
     */
    MediaPlaylist mPlaylist;
    private String mPlaylistName;

    /**
     * Read from the RecyclerView on the first handled touch, then kept. Swipe thresholds are
     * measured against it: half the width alone, or a fifth with a fling.
     */
    private int mRecyclerViewWidth = 0;
    /**
     * The platform's short animation time, used when a swiped row snaps back.
     */
    private long mAnimationTime;
    /**
     * The value of the min movement to be registered as a swipe
     */
    private float mSlop;
    /**
     * Fling bounds in pixels per second, already scaled to screen density by ViewConfiguration.
     */
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    /**
     * Each callback casts mAdapter, so onCreateRecyclerViewAdapter must keep returning an
     * EditPlaylistSongsAdapter.
     */
    private DragAndDropRecyclerView.OnMoveElementListener mOnMoveListener = new DragAndDropRecyclerView.OnMoveElementListener() {
        @Override
        public void onElementMoved(int selectedElementPosition, int targetedElementPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).updateFloatingElements(selectedElementPosition, targetedElementPosition);
        }

        @Override
        public void endMove(int selectedElementPosition, int targetedElementPosition) {
            // A negative position on either side ends here, so the playlist order is not changed.
            if (selectedElementPosition < 0 || targetedElementPosition < 0) {
                return;
            }
            ((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(false, -1);
            // The rows stop floating first, and then the new order is written to the playlist.
            mPlaylist.move(selectedElementPosition, targetedElementPosition);
        }

        @Override
        public void startMove(int selectedElementPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(true, selectedElementPosition);
        }
    };

    /**
     * Handles one swipe at a time; its fields are shared between the intercept and touch
     * callbacks.
     */
    private RecyclerView.OnItemTouchListener mOnTouchListener = new RecyclerView.OnItemTouchListener() {
        // The row under the finger once the slop was passed; onTouchEvent does nothing while this
        // is null.
        View swipingView;
        boolean cellIsMobile = false;
        float initialXPosition;
        VelocityTracker velocityTracker;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            // While the list is scrolling no gesture is taken, so a vertical scroll is not read as
            // a swipe.
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
                return false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    float xPos = motionEvent.getRawX();
                    float diff = Math.abs(initialXPosition - xPos);

                    // A slop of zero or less turns swiping off entirely.
                    if (mSlop <= 0) {
                        return false;
                    }
                    // Example: with a slop of 20 and a down at raw X 100, a move to 125 gives a
                    // diff of 25, so the row becomes mobile.
                    if (diff > mSlop) {
                        cellIsMobile = true;
                        float yPos = motionEvent.getY();
                        // findChildViewUnder needs coordinates relative to the RecyclerView, while
                        // the swipe distance uses raw screen X.
                        swipingView = recyclerView.findChildViewUnder(motionEvent.getX(), yPos);
                        if (swipingView == null) {
                            cellIsMobile = false;
                            return false;
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    initialXPosition = motionEvent.getRawX();
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    cellIsMobile = false;
                    return false;
                }
            }
            // Returning true sends the rest of this gesture to onTouchEvent instead of the
            // children.
            return cellIsMobile;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            if (swipingView == null)
                return;
            // Obtained lazily here, and recycled in manageEndSwipe or on cancel.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            if (mRecyclerViewWidth <= 0)
                mRecyclerViewWidth = recyclerView.getWidth();
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    float xPos = motionEvent.getRawX();
                    // The offset is measured from the down position, so the row follows the finger
                    // in either direction.
                    float delta = xPos - initialXPosition;
                    velocityTracker.addMovement(motionEvent);
                    swipingView.setTranslationX(delta);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    cellIsMobile = false;
                    manageEndSwipe(recyclerView, motionEvent);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    cellIsMobile = false;
                    velocityTracker.recycle();
                    velocityTracker = null;
                    ViewCompat.animate(swipingView).translationX(0).setDuration(mAnimationTime).start();
                    break;
                }
            }
        }

        private void manageEndSwipe(RecyclerView recyclerView, MotionEvent motionEvent) {
            if (velocityTracker == null) {
                return;
            }
            velocityTracker.addMovement(motionEvent);
            // Units of 1000 give pixels per second, matching the ViewConfiguration fling bounds.
            velocityTracker.computeCurrentVelocity(1000);
            float xVelocity = Math.abs(velocityTracker.getXVelocity());
            float yVelocity = Math.abs(velocityTracker.getYVelocity());

            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;

            float diffPos = Math.abs(initialXPosition - motionEvent.getRawX());
            // Dismisses when the row moved over half the width, or when a mostly horizontal fling
            // within the bounds covered at least a fifth. Example: width 1000, diff 300, X
            // velocity 2000 (inside the bounds), Y velocity 500. The first test fails because 300
            // < 500, but the second passes because 300 >= 200.
            if (diffPos > mRecyclerViewWidth / 2 || mMinFlingVelocity <= xVelocity && xVelocity <= mMaxFlingVelocity && yVelocity < xVelocity && diffPos >= mRecyclerViewWidth * 0.2F) {
                // The adapter position is taken now, before the animation runs, and the end
                // callback uses it.
                final int position = recyclerView.getChildViewHolder(swipingView).getAdapterPosition();
                final ViewPropertyAnimatorCompat animator = ViewCompat.animate(swipingView);
                // An offset of zero or to the left sends the row off the left edge; otherwise it
                // goes off the right.
                float translation = (swipingView.getTranslationX() <= 0 ? -swipingView.getWidth() : swipingView.getWidth());
                swipingView.clearAnimation();
                animator.translationX(translation).setDuration(300)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.overshoot))
                        .setListener(new ViewPropertyAnimatorListener() {
                            boolean hasBeenCanceled = false;

                            @Override
                            public void onAnimationStart(View view) {
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                // A cancelled animation, or a row with no adapter position, gets
                                // its offset reset instead of being removed.
                                if (hasBeenCanceled || position == RecyclerView.NO_POSITION) {
                                    view.setTranslationX(0);
                                    return;
                                }
                                // Removes by the adapter's item id at the captured position.
                                mPlaylist.removeMedia(mAdapter.getItemId(position));
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                hasBeenCanceled = true;
                            }
                        }).start();
            } else {
                ViewCompat.animate(swipingView).translationX(0).setDuration(mAnimationTime)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.bounce))
                        .start();
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analysis, search, sort and automix options are all turned off for this screen.
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        setHasSortOrderOptions(false);
        setHasAutomixOptions(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mPlaylistName = bundle.getString("playlist_name");
        }
        // The title changes only when a playlist name was passed in the arguments.
        if (!TextUtils.isEmpty(mPlaylistName))
            mTitle = getString(R.string.edit_stuff, mPlaylistName);
        // Built on the same mContentUri that onCreateLoader queries, so the playlist and the shown
        // rows refer to one collection.
        mPlaylist = new MediaPlaylist(getActivity(), mContentUri);

        mSlop = getResources().getDimension(R.dimen.min_swipe_touch_slop);
        ViewConfiguration mViewConfiguration = ViewConfiguration.get(getActivity());
        mMinFlingVelocity = mViewConfiguration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = mViewConfiguration.getScaledMaximumFlingVelocity();
        mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by play_order keeps adapter positions in playlist order, and those are the
        // positions the move listener hands to mPlaylist.move.
        return new CursorLoader(getActivity(), mContentUri, null, null, null, "play_order");
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new EditPlaylistSongsAdapter(getActivity(), null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.edit_playlist_songs_fragment, container, false);
    }

    /**
     * Sorting is turned off in onCreate, so no preference names or sort columns are given.
     */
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
        return R.string.search_for_tracks;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The superclass handles the result first, and then the new cursor is swapped into the
        // adapter.
        super.onLoadFinished(loader, cursor);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // The loader can be reset when no adapter exists, and in that case there is nothing to
        // clear.
        if (mAdapter == null) return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        // The cast below requires the layout to hold a DragAndDropRecyclerView; drag moves and
        // swipes are then handled by separate listeners.
        recyclerView.setHasFixedSize(true);
        ((DragAndDropRecyclerView) recyclerView).setOnMoveListener(mOnMoveListener);
        recyclerView.addOnItemTouchListener(mOnTouchListener);
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        // No ads are shown on this editing screen.
        return false;
    }
}
