/*
 * Keeps a handle and a RecyclerView in step through a shared progress from 0 to 1. Subclasses turn
 * the list's scroll offset and a touch position into progress, and place the handle for a given
 * progress. The list's own scrolling reaches the handle only after the caller adds
 * getOnScrollListener to the list. Touches do nothing until setRecyclerView has supplied a list
 * that has an adapter.
 */
package com.evlevan.common.view.fastscroller;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A handle beside a RecyclerView: dragging it scrolls the list to the same proportion, and the
 * list's scrolling moves it. The listener hears when a drag starts and ends.
 */
public abstract class AbsRecyclerViewFastScroller extends FrameLayout {

    protected final View mHandle;
    protected RecyclerView mRecyclerView;
    private OnFastScrollListener mFastScrollListener;

    /**
     * Runs on every scroll of the list, whether from a finger on the list or from scrollToPosition
     * during a drag, and moves the handle to match.
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            moveHandleToPosition(getScrollProgress(recyclerView));
        }
    };

    public AbsRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandle = new View(context);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(0xFF00B0FF);
        // The handle is a blue rounded bar 8 by 48 dp; dp values are multiplied by the display
        // density, so 48 dp at density 2 is 96 px.
        handleShape.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        mHandle.setBackground(handleShape);
        float density = getResources().getDisplayMetrics().density;
        addView(mHandle, new LayoutParams((int) (8 * density), (int) (48 * density)));
    }

    /** Scroll progress of the list, 0 at the top and 1 at the bottom. */
    protected abstract float getScrollProgress(RecyclerView recyclerView);

    /** Progress (0-1) of a touch at this event. */
    protected abstract float getProgressFromTouch(MotionEvent event);

    protected abstract void moveHandleToPosition(float progress);

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public void setFastScrollListener(OnFastScrollListener listener) {
        mFastScrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mFastScrollListener != null) {
                    mFastScrollListener.onFastScrolling(true);
                }
                // continues as a move
            case MotionEvent.ACTION_MOVE: {
                // The progress is clamped to 0..1, so touches past either end pin the list to its
                // first or last item; with 101 items, progress 0.5 scrolls to position 50.
                float progress = Math.max(0f, Math.min(1f, getProgressFromTouch(event)));
                int count = mRecyclerView.getAdapter().getItemCount();
                // An empty adapter skips the scroll but still moves the handle.
                if (count > 0) {
                    mRecyclerView.scrollToPosition((int) (progress * (count - 1)));
                }
                moveHandleToPosition(progress);
                // Returning true claims the gesture, so the later move and up events come here
                // too.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mFastScrollListener != null) {
                    mFastScrollListener.onFastScrolling(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnFastScrollListener {
        void onFastScrolling(boolean isScrolling);
    }
}
