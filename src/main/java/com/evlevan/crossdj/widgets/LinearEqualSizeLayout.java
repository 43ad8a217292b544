/*
 * Splits this layout's own size into equal slices, one per child, instead of using LinearLayout's
 * weight-based measuring. The orientation attribute is read once in the constructor; when it
 * equals HORIZONTAL the width is cut into equal columns placed side by side, otherwise the height
 * is cut into equal rows stacked top to bottom. The measure pass stores the slice size in
 * sizeForEach and the layout pass reuses it, so layout relies on a measure pass made with the same
 * child count.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearEqualSizeLayout extends LinearLayout {


    /**
     * These match the values of the platform orientation attribute, so the int read in the
     * constructor can be compared with them directly.
     */
    public static int HORIZONTAL = 0;
    public static int VERTICAL = 1;

    public int mOrientation = VERTICAL;

    /**
     * Slice size in pixels, set while measuring and read while laying out. Integer division drops
     * the remainder: 100 px over 3 children gives 33 each and leaves 1 px unused at the end.
     */
    public int sizeForEach;

    public LinearEqualSizeLayout(Context context) {
        this(context, null);
    }


    public LinearEqualSizeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearEqualSizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only the platform orientation attribute is requested, so index 0 of the TypedArray
        // refers to it.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr
                .orientation});
        //check if we have a vertical or horizontal orientation (Vertical is by default)
        mOrientation = a.getInt(0, VERTICAL);

        a.recycle();
    }

    /**
     * Row mode: each child gets an exact height of myHeight / count, and a width resolved from its
     * layout params after removing padding and horizontal margins. Only the size part of each
     * parent spec is used, so this view reports the spec sizes as its own whatever the spec mode.
     */
    protected void distributeSizeHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);

        final int count = getChildCount();

        if (count > 0) {
            sizeForEach = myHeight / count;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);

                // The cast needs MarginLayoutParams; LinearLayout.LayoutParams extends it, so
                // children added through this layout qualify.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                        .getLayoutParams();

                int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight() +
                                lp.leftMargin + lp.rightMargin,
                        lp.width);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(sizeForEach,
                        MeasureSpec.EXACTLY);

                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        // Called even with no children, because onMeasure must always set a measured size.
        setMeasuredDimension(myWidth, myHeight);
    }

    /**
     * Column mode: each child is forced to exactly myWidth / count wide and the full height, with
     * no regard to padding or margins.
     */
    protected void distributeSizeVertical(int widthMeasureSpec, int heightMeasureSpec) {
        int myHeight = MeasureSpec.getSize(heightMeasureSpec);
        int myWidth = MeasureSpec.getSize(widthMeasureSpec);

        final int count = getChildCount();

        if (count > 0) {
            sizeForEach = myWidth / count;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);


                int childWidthSpec = MeasureSpec.makeMeasureSpec(sizeForEach, MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY);


                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        setMeasuredDimension(myWidth, myHeight);
    }

    /**
     * Child i runs from top i * sizeForEach to (i + 1) * sizeForEach; with sizeForEach 40 the
     * third child spans 80 to 120. It starts at its left margin, keeps its measured width, and no
     * padding offset is added.
     */
    public void layoutHorizontal() {
        int right = getWidth();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            child.layout(lp.leftMargin, i * sizeForEach, lp.leftMargin + child.getMeasuredWidth(),
                    (i + 1) * sizeForEach);
        }
    }

    /**
     * Child i runs from x = i * sizeForEach to (i + 1) * sizeForEach over the full current height.
     */
    public void layoutVertical() {
        int bottom = getHeight();

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(i * sizeForEach, 0, (i + 1) * sizeForEach, bottom);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // HORIZONTAL orientation places the children in columns, and any other value stacks them
        // as rows. This choice must match the one in onMeasure so that sizeForEach was computed
        // along the same axis.
        if (mOrientation == HORIZONTAL) {
            layoutVertical();
        } else {
            layoutHorizontal();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same branch as onLayout: HORIZONTAL divides the width, and any other value divides the
        // height.
        if (mOrientation == HORIZONTAL) {
            distributeSizeVertical(widthMeasureSpec, heightMeasureSpec);
        } else {
            distributeSizeHorizontal(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
