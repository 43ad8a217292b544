/*
 * A ListView whose rows can be dragged by pressing a move button inside them, and which scrolls
 * itself while a drag nears its top or bottom. onTouch starts the platform drag and records half
 * the shadow height. onDragEvent then uses that value so scrolling begins when the shadow's edge,
 * not the finger, reaches the list edge.
 */
package com.evlevan.crossdj.widgets;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.R;

public class DragAndDropListView extends ListView implements View.OnTouchListener {

    boolean isInDragMode = false;
    private int mOffsetDragCompY;

    public DragAndDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropListView(Context context) {
        super(context);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            // Example: a finger at 30 px, no padding and a 40 px half shadow give topDist -10 and
            // an offset of -1; the cast truncates, so any distance under 10 px scrolls nothing.
            float topDist = event.getY() - getListPaddingTop() - mOffsetDragCompY;
            float bottomDist = event.getY() + getListPaddingBottom() + mOffsetDragCompY;
            if (topDist <= 0) {
                smoothScrollByOffset((int) (0.1f * topDist));
            } else if (bottomDist >= getHeight()) {
                smoothScrollByOffset((int) (0.1f * (bottomDist - getHeight())));
            }
        }
        return super.onDragEvent(event);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only a press on a moveSongsButton starts a drag. The row is found from the button's list
        // position minus the first visible position, and that position travels in the clip
        // intent's "position" extra.
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.getId() == R.id.moveSongsButton) {

            View item = getChildAt(getPositionForView(v) - getFirstVisiblePosition());
            Intent intent = new Intent();
            intent.putExtra("position", getPositionForView(v));
            item.startDrag(ClipData.newIntent("", intent), new View.DragShadowBuilder(item) {
                @Override
                public void onDrawShadow(Canvas canvas) {
                    canvas.save();
                    canvas.translate(item.getLeft(), 0);
                    item.draw(canvas);
                    canvas.restore();
                }

                @Override
                public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                    // The touch point is the shadow's left edge at mid-height, so half the shadow
                    // height is the gap between the finger and the shadow's top or bottom edge.
                    outShadowTouchPoint.set(0, outShadowSize.y / 2);
                    mOffsetDragCompY = outShadowSize.y / 2;
                }
            }, item, 0);

            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isInDragMode || super.onTouchEvent(ev);
    }
}
