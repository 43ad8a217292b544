/*
 * Shows the automix play queue as a list, read through a CursorLoader from the automix queue
 * content URI, and lets the user drive the automix engine from a row of transport buttons. The
 * engine comes from the application object. Its track and state listeners are attached in
 * modeHasChanged and detached in modeWillChange, while the MixSession mode listener itself is
 * bound between onStart and onStop. Dragging a row reorders the shared MediaQueue and swiping a
 * row removes it by its _id; neither changes the adapter directly, which only gets new rows
 * through onLoadFinished. Play/stop, previous and next need the "automix" in-app purchase.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.AutomixEngine;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AutomixQueueAdapter;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

public final class AutomixQueueFragment extends AbstractSongsFragment<Cursor>
        implements AutomixEngine.AutomixTrackListener, MixSession.ModeListener, AutomixEngine.AutomixStateListener {
    private float mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;
    private int mRecyclerViewWidth = 0;

    /**
     * Runs after a MixSession mode switch: it re-registers both listeners with the engine and
     * reads back its started, shuffle and repeat flags, so the buttons show the engine's actual
     * state.
     */
    @Override
    public void modeHasChanged() {
        // Without an attached activity there is no application context to reach the engine, so the
        // call is ignored and nothing is registered.
        if (getActivity() == null) return;

        AutomixEngine automixEngine = ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine;
        automixEngine.registerAutomixTrackListener(this);
        automixEngine.registerAutomixStateListener(this);
        automixPlayStop.setSelected(automixEngine.isAutomixStarted());
        automixShuffle.setSelected(automixEngine.isInShuffle());
        automixRepeat.setSelected(automixEngine.isInRepeat());
    }

    /**
     * Detaches both engine listeners before the mode changes; modeHasChanged attaches them again,
     * so the two calls must stay paired.
     */
    @Override
    public void modeWillChange() {
        if (getActivity() != null) {
            AutomixEngine automixEngine = ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine;
            automixEngine.unregisterAutomixTrackListener(this);
            automixEngine.unRegisterAutomixStateListener(this);
        }
    }

    @Override
    public void automixTrackLoaded(int trackIndex, @NonNull MediaInfo info) {
        // nothing to do
    }

    @Override
    public void automixTrackStarted(int trackIndex, @NonNull MediaInfo info) {
        // Only the started track's index is known here, not which rows showed the previous track,
        // so the whole list is rebound.
        automixQueueAdapter.notifyDataSetChanged();
    }

    @Override
    public void automixChanged(boolean started) {
        automixPlayStop.setSelected(started);
        // On start the list is left as it is; while playing, automixTrackStarted does the
        // refreshing.
        if (!started)
            automixQueueAdapter.notifyDataSetChanged();
    }

    private AutomixQueueAdapter automixQueueAdapter;
    private ImageButton automixPlayStop;
    private ImageButton automixNextTrack;
    private ImageButton automixPrevTrack;
    private ImageButton automixShuffle;
    private ImageButton automixRepeat;
    private TextView automixClear;
    /**
     * Keeps the adapter in a floating mode while the finger moves and writes the new order to
     * MediaQueue only once, when the drag ends.
     */
    private DragAndDropRecyclerView.OnMoveElementListener mOnMoveListener
            = new DragAndDropRecyclerView.OnMoveElementListener() {

        @Override
        public void startMove(int movingElementPosition) {
            automixQueueAdapter.setElementsAreFloating(true, movingElementPosition);
        }

        @Override
        public void onElementMoved(int oldPosition, int newPosition) {
            automixQueueAdapter.updateFloatingElements(oldPosition, newPosition);
        }

        @Override
        public void endMove(int oldPosition, int newPosition) {
            // Floating mode is cleared before the position check, so an aborted drop with a
            // negative position still restores normal rows. Example: endMove(4, 1) moves the queue
            // entry at 4 to 1, while endMove(4, -1) only clears floating mode.
            automixQueueAdapter.setElementsAreFloating(false, -1);
            if (oldPosition < 0 || newPosition < 0) return;
            MediaQueue.getInstance().move(oldPosition, newPosition);
        }
    };

    private RecyclerView.OnItemTouchListener mOnTouchListener = new RecyclerView.OnItemTouchListener() {
        float initialXPosition;
        View swipingView;
        VelocityTracker velocityTracker;
        boolean cellIsMobile = false;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                return false;
            }

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    initialXPosition = e.getRawX();
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    float rawX = e.getRawX();
                    float deltaX = Math.abs(initialXPosition - rawX);
                    if (mSlop <= 0) return false;

                    if (deltaX > mSlop) {
                        cellIsMobile = true;
                        if ((swipingView = rv.findChildViewUnder(e.getX(), e.getY())) == null) {
                            cellIsMobile = false;
                            return false;
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_CANCEL: {
                    cellIsMobile = false;
                }
                default:
                    break;
            }

            return cellIsMobile;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (swipingView == null) return;

            if (velocityTracker == null) {
                // Obtain a velocity tracker and pass the events to it.
                velocityTracker = VelocityTracker.obtain();
            }
            if (mRecyclerViewWidth <= 0) {
                mRecyclerViewWidth = rv.getWidth();
            }

            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = e.getRawX() - initialXPosition;
                    velocityTracker.addMovement(e);

                    swipingView.setTranslationX(deltaX);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    cellIsMobile = false;
                    manageEndSwipe(rv, e);
                }
                break;
                case MotionEvent.ACTION_CANCEL: {
                    cellIsMobile = false;
                    velocityTracker.recycle();
                    velocityTracker = null;
                    ViewCompat.animate(swipingView).translationX(0).setDuration(mAnimationTime).start();
                }
                break;
                default:
                    break;
            }
        }

        private void manageEndSwipe(RecyclerView rv, MotionEvent e) {
            if (velocityTracker == null) return;

            velocityTracker.addMovement(e);
            velocityTracker.computeCurrentVelocity(1000);

            float velocityX = Math.abs(velocityTracker.getXVelocity());
            float velocityY = Math.abs(velocityTracker.getYVelocity());
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
            float deltaX = Math.abs(initialXPosition - e.getRawX());

            if (deltaX > mRecyclerViewWidth / 2 || (mMinFlingVelocity <= velocityX &&
                    velocityX <= mMaxFlingVelocity && velocityY < velocityX && deltaX >= (mRecyclerViewWidth * 0.2f))) {
                final int position = rv.getChildViewHolder(swipingView).getLayoutPosition();
                ViewPropertyAnimatorCompat animationTransalation = ViewCompat.animate(swipingView);
                float finalTx = swipingView.getTranslationX() <= 0
                        ? (-swipingView.getWidth())
                        : swipingView.getWidth();

                swipingView.clearAnimation();
                animationTransalation.translationX(finalTx)
                        .setDuration(300)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.overshoot))
                        .setListener(new ViewPropertyAnimatorListener() {
                            boolean hasBeenCanceled = false;

                            @Override
                            public void onAnimationStart(View view) {
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                if (hasBeenCanceled) {
                                    view.setTranslationX(0);
                                    return;
                                }
                                Cursor entry = automixQueueAdapter.getCursorAtAdapterPosition(position);
                                MediaQueue.getInstance().removeMedia(
                                        entry.getLong(entry.getColumnIndex("_id")));
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                hasBeenCanceled = true;
                            }
                        })
                        .start();
            } else {
                ViewCompat.animate(swipingView).translationX(0)
                        .setDuration(mAnimationTime)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.bounce))
                        .start();
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    };
    /**
     * One listener serves all six transport buttons and branches on the view id.
     */
    private View.OnClickListener onAutomixTransportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens without an activity or an active MixSession.
            if (getActivity() == null || MixSession.getInstance() == null) return;

            CrossBillingController controller = CrossBillingController.Companion.getInstance();
            boolean isAutomixPurchased = controller.isInappPurchased("automix");
            // Only play/stop, previous and next are locked behind the "automix" purchase; clear,
            // repeat and shuffle work without it. An unpurchased tap on a locked button opens the
            // purchase flow and leaves the engine untouched.
            if (!isAutomixPurchased
                    && (v.getId() == R.id.automix_play_stop
                    || v.getId() == R.id.automix_prev
                    || v.getId() == R.id.automix_next)
                    ) {
                controller.buySkuItem("automix", getActivity(), SkuType.Inapp);
                return;
            }

            AutomixEngine automixEngine = ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine;
            switch (v.getId()) {
                case R.id.automix_clear: {
                    // Automix is stopped before the queue is reset, so the engine does not keep
                    // running on entries that are being removed.
                    automixEngine.stopAutoMix();
                    MediaQueue.getInstance().reset();
                }
                break;
                case R.id.automix_repeat: {
                    automixEngine.toggleRepeat();
                    // The selected state is read back from the engine after toggling instead of
                    // being flipped locally, so the button follows the engine's real flag.
                    v.setSelected(automixEngine.isInRepeat());
                }
                break;
                case R.id.automix_play_stop: {
                    // Acts as a toggle: a running automix is stopped, otherwise it starts from
                    // queue index 0.
                    if (automixEngine.isAutomixStarted()) {
                        automixEngine.stopAutoMix();
                    } else {
                        automixEngine.startAutoMix(0, true);
                    }
                }
                break;
                case R.id.automix_next:
                    automixEngine.nextTrack();
                    break;
                case R.id.automix_prev:
                    automixEngine.previousTrack();
                    break;
                case R.id.automix_shuffle: {
                    automixEngine.toggleShuffle();
                    // Same read-back as for repeat, so the shuffle button mirrors the engine's
                    // flag.
                    v.setSelected(automixEngine.isInShuffle());
                }
                break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue is shown only in play order: sorting, fast scrolling, analysis and search
        // options are switched off, which is why the sort and search hooks below return empty
        // values.
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(false);
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);

        mSlop = getContext().getResources().getDimensionPixelSize(R.dimen.min_swipe_touch_slop);
    }

    @Nullable
    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup parent) {
        View mainView = inflater.inflate(R.layout.fragment_automix_queue, parent, false);
        automixPlayStop = mainView.findViewById(R.id.automix_play_stop);
        automixNextTrack = mainView.findViewById(R.id.automix_next);
        automixPrevTrack = mainView.findViewById(R.id.automix_prev);
        automixShuffle = mainView.findViewById(R.id.automix_shuffle);
        automixRepeat = mainView.findViewById(R.id.automix_repeat);
        automixClear = mainView.findViewById(R.id.automix_clear);

        // The back button finishes the whole host activity, not only this fragment.
        mainView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                getActivity().finish();
            }
        });

        // All six buttons share onAutomixTransportClickListener, which tells them apart by id.
        automixPlayStop.setOnClickListener(onAutomixTransportClickListener);
        automixNextTrack.setOnClickListener(onAutomixTransportClickListener);
        automixPrevTrack.setOnClickListener(onAutomixTransportClickListener);
        automixShuffle.setOnClickListener(onAutomixTransportClickListener);
        automixRepeat.setOnClickListener(onAutomixTransportClickListener);
        automixClear.setOnClickListener(onAutomixTransportClickListener);

        Drawable shuffleSource = automixShuffle.getDrawable();
        Drawable wrapDrawable = DrawableCompat.wrap(shuffleSource);
        // Tint list for the shuffle and repeat icons. The first entry matches the selected state
        // and the empty state set matches everything else; order matters because the first
        // matching entry wins. setSelected(true) on a button therefore switches its icon to the
        // first color.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{
                        0xFFA4C739,
                        0xFFFFFFFF
                }
        );
        DrawableCompat.setTintList(shuffleSource, colorStateList);
        automixShuffle.setImageDrawable(wrapDrawable);
        Drawable repeatSource = automixRepeat.getDrawable();
        // The repeat icon is wrapped and the tint list is set on the wrapper, which the button
        // then draws.
        Drawable repeatDrawable = DrawableCompat.wrap(repeatSource);
        DrawableCompat.setTintList(repeatDrawable, colorStateList);
        automixRepeat.setImageDrawable(repeatDrawable);
        return mainView;
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    /**
     * Search is turned off in onCreate, so no hint resource is supplied.
     */
    @Override
    protected int getDefaultSearchHintRes() {
        return 0;
    }

    /**
     * Sorting is turned off in onCreate, so there are no sort preference names and no sort
     * columns.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @NonNull
    @Override
    protected SortColumnItem[] getSortColumns() {
        return new SortColumnItem[0];
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.AutomixQueue.CONTENT_URI;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // No projection, selection or sort order is passed, so every column of every queue row
        // comes back in the provider's default order; this fragment later reads _id and play_order
        // from these rows.
        CursorLoader loader = new CursorLoader(
                getContext(), mContentUri, null, null, null, null);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // changeCursor swaps in the new rows. The empty view is shown both for a null cursor and
        // for a queue with zero rows.
        automixQueueAdapter.changeCursor(data);
        manageEmptyView(data == null || data.getCount() == 0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The null check covers a reset that arrives before the adapter exists; otherwise the
        // adapter is detached from the old cursor.
        if (automixQueueAdapter == null) return;
        automixQueueAdapter.changeCursor(null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // Starts without a cursor; rows arrive through onLoadFinished.
        automixQueueAdapter = new AutomixQueueAdapter(getContext(), null);
        return automixQueueAdapter;
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        // The cast below needs the list to be a DragAndDropRecyclerView; any other RecyclerView
        // throws a ClassCastException here.
        recyclerView.setHasFixedSize(true);
        // support for reordering the queue by drag and drop
        ((DragAndDropRecyclerView) recyclerView).
                setOnMoveListener(mOnMoveListener);
        // swiping an item left or right removes it from the queue
        ItemTouchHelper.SimpleCallback touchHelperCallback =
                new ItemTouchHelper.SimpleCallback(0,
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    // Drag directions are 0, so ItemTouchHelper never starts a drag and onMove is
                    // never needed; reordering is left to DragAndDropRecyclerView.
                    @Override
                    public boolean onMove(
                            RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(
                            RecyclerView.ViewHolder viewHolder,
                            int swipeDir) {

                        // The queue entry is removed by its _id, so the result does not depend on
                        // play order. The adapter is not changed here; the row changes only when
                        // new data reaches onLoadFinished.
                        int pos = viewHolder.getAdapterPosition();
                        Cursor entry = automixQueueAdapter.getCursorAtAdapterPosition(pos);
                        MediaQueue.getInstance().removeMedia(
                                entry.getLong(entry.getColumnIndex("_id")));
                    }
                };
        ItemTouchHelper touchHelper =
                new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onRecyclerItemClick(
            RecyclerView.ViewHolder holder,
            int position, View view) {
        super.onRecyclerItemClick(holder, position, view);
        Cursor entry = automixQueueAdapter.getCursorAtAdapterPosition(position);
        // play_order is treated as one-based while the engine index is zero-based. Example: a row
        // with play_order 3 starts or jumps to engine index 2.
        int pos = entry.getInt(entry.getColumnIndex("play_order"));

        AutomixEngine automixEngine = ((CrossDJApplication) getContext().getApplicationContext()).automixEngine;

        // A stopped automix starts at the chosen track, and a running one moves to it.
        if (!automixEngine.isAutomixStarted()) {
            automixEngine.startAutoMix(pos - 1, true);
        } else {
            automixEngine.setIndexPosition(pos - 1, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The mode listener is bound only while the fragment is started, so mode changes that
        // happen while it is stopped do not reach modeHasChanged.
        MixSession.registerModeListener(this);
    }

    @Override
    public void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }
}
