/*
 * Measures a linear layout whose first child is forced into a square as wide as the layout. The
 * other children are measured against the layout's own specs, and the reported height is the width
 * plus their measured heights. At least one child is required, since child 0 is measured
 * unconditionally.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
	
	

	public SquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	int othersheight = 0;
        for (int childIndex = 1; childIndex < getChildCount(); childIndex++) {
            View v = getChildAt(childIndex);
            // These children's margins go into measureChildWithMargins but are not added to the
            // total height.
            measureChildWithMargins(v, widthMeasureSpec, 0, heightMeasureSpec, 0);
            othersheight += v.getMeasuredHeight();
        }

        final int STRETCH_WIDTH = MeasureSpec.getSize(widthMeasureSpec);
		// Example: a width of 300 and two other children 40 and 60 high give a 300 by 400 layout.
		int squaresDimension = STRETCH_WIDTH + othersheight;

        // First child is a square as wide as the layout
        View left = getChildAt(0);
        left.measure(MeasureSpec.makeMeasureSpec(STRETCH_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(STRETCH_WIDTH, MeasureSpec.EXACTLY));

        setMeasuredDimension(STRETCH_WIDTH, squaresDimension);
	}
}
