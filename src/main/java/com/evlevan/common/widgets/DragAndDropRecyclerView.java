/*
 * Holds the source and target positions of one drag. manageMoveFromTouch sets both; touch dispatch
 * moves the target and reports each change; touchEventsEnded gives the listener the final pair and
 * resets both. While a drag runs, dispatchTouchEvent consumes every event, so neither the rows nor
 * the list's scrolling receive any.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A list whose rows are reordered by dragging their handle: manageMoveFromTouch starts the move,
 * the row under the finger becomes the target, and lifting the finger (touchEventsEnded) ends it.
 */
public class DragAndDropRecyclerView extends ContextMenuReyclerView {

    private OnMoveElementListener mOnMoveListener;
    private int mFromPosition = NO_POSITION;
    private int mToPosition = NO_POSITION;

    public DragAndDropRecyclerView(Context context) {
        super(context);
    }

    public DragAndDropRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(OnMoveElementListener listener) {
        mOnMoveListener = listener;
    }

    /** Starts moving the row itemView; handleTop is the offset of the touched handle in the row. */
    public void manageMoveFromTouch(MotionEvent event, View itemView, int handleTop) {
        int position = getChildAdapterPosition(itemView);
        // A row without an adapter position starts no drag.
        if (position == NO_POSITION) {
            return;
        }
        mFromPosition = position;
        mToPosition = position;
        if (mOnMoveListener != null) {
            mOnMoveListener.startMove(position);
        }
    }

    public void touchEventsEnded() {
        if (mFromPosition == NO_POSITION) {
            return;
        }
        // The positions are copied and reset before the listener runs, so a second call returns
        // early and a drag started from endMove finds no stale state.
        int from = mFromPosition;
        int to = mToPosition;
        mFromPosition = NO_POSITION;
        mToPosition = NO_POSITION;
        if (mOnMoveListener != null) {
            mOnMoveListener.endMove(from, to);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mFromPosition == NO_POSITION) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                View under = findChildViewUnder(event.getX(), event.getY());
                int target = under != null ? getChildAdapterPosition(under) : NO_POSITION;
                // The target changes only over a row with a different position, so moving within
                // one row reports once. Dragging from row 2 over rows 3 and then 4 reports (2, 3)
                // and then (2, 4), always with the original source.
                if (target != NO_POSITION && target != mToPosition) {
                    mToPosition = target;
                    if (mOnMoveListener != null) {
                        mOnMoveListener.onElementMoved(mFromPosition, target);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchEventsEnded();
                return true;
            // Any other event, such as an extra pointer, is swallowed while a drag runs.
            default:
                return true;
        }
    }

    public interface OnMoveElementListener {
        void startMove(int movingElementPosition);

        void onElementMoved(int oldPosition, int newPosition);

        void endMove(int oldPosition, int newPosition);
    }
}
