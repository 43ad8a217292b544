/*
 * Maps progress onto the vertical travel left after the handle's height. Progress comes from the
 * list's scroll offset over its scrollable range, or from the touch's y. The handle's top
 * therefore runs from 0 to the view height minus the handle height.
 */
package com.evlevan.common.view.fastscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** The fast scroller of a vertical list, its handle moving down the right side. */
public class VerticalRecyclerViewFastScroller extends AbsRecyclerViewFastScroller {

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getScrollProgress(RecyclerView recyclerView) {
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        return range <= 0 ? 0f : (float) recyclerView.computeVerticalScrollOffset() / range;
    }

    @Override
    protected float getProgressFromTouch(MotionEvent event) {
        float travel = getHeight() - mHandle.getHeight();
        // The touch aims at the handle's centre: in a 500 px view with a 100 px handle, y 250
        // gives (250 - 50) / 400 = 0.5.
        return travel <= 0 ? 0f : (event.getY() - mHandle.getHeight() / 2f) / travel;
    }

    @Override
    protected void moveHandleToPosition(float progress) {
        mHandle.setY(Math.max(0f, progress * (getHeight() - mHandle.getHeight())));
    }
}
