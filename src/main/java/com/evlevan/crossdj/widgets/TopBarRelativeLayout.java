/*
 * Sizes and places its children by hand instead of using RelativeLayout rules, mirroring the
 * arrangement by playerIdx. Only the first three children are handled, and all three must exist.
 * Child 0 gets a slot as wide as the bar is tall. Child 1 fills the remaining width at full
 * height, and child 2 shares that column at half height, vertically centered. onMeasure rewrites
 * child 1's margins and onLayout reads them back, so a measure pass must come before each layout.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarRelativeLayout extends RelativeLayout {

	private int playerIdx;
	public TopBarRelativeLayout(Context context) {
		super(context);
	}

	public TopBarRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopBarRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int h = getHeight();
		// Player 0 puts child 0 at the left edge and starts children 1 and 2 right after its slot;
		// with child 0 margins of 4 and width 52, endOfChild is 60.
		if (playerIdx == 0){
			//draw left first

			View v = getChildAt(0);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
			int childLeft = lp.leftMargin;
			int childTop = lp.topMargin;

			v.layout(childLeft, childTop,
					childLeft + v.getMeasuredWidth(),
					childTop + v.getMeasuredHeight());

			int endOfChild = lp.leftMargin + v.getMeasuredWidth() + lp.rightMargin;
			v = getChildAt(1);
			if (v.getVisibility() != GONE) {
				lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
				childLeft = lp.leftMargin + endOfChild;
				childTop = lp.topMargin;
				v.layout(childLeft, childTop,
						childLeft + v.getMeasuredWidth(),
						childTop + v.getMeasuredHeight());
			}

			v = getChildAt(2);
			if (v.getVisibility() != GONE) {
				lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
				childTop = ((h - v.getMeasuredHeight()) >> 1);
				childLeft = lp.leftMargin + endOfChild;
				v.layout(childLeft,
						childTop,
						childLeft + v.getMeasuredWidth(),
						(h + v.getMeasuredHeight()) >> 1);
			}
		}else {
			//draw center first,
			View v = getChildAt(1);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
			int childLeft = lp.leftMargin;
			int childTop = lp.topMargin;

			if (v.getVisibility() != GONE)
				v.layout(childLeft,
						childTop,
						childLeft + v.getMeasuredWidth(),
						childTop + v.getMeasuredHeight());

			// This comes from child 1's measured width even when child 1 is GONE, so child 0 keeps
			// its place: leftMargin 30 plus width 310 gives 340.
			int endOfChild = lp.leftMargin + v.getMeasuredWidth() + lp.rightMargin;

			//draw left
			v = getChildAt(2);
			if (v.getVisibility() != GONE) {
				// This reuses child 1's leftMargin, so child 2 lines up with child 1.
				childLeft = lp.leftMargin;
				childTop = ((h - v.getMeasuredHeight()) >> 1);
				v.layout(childLeft,
						childTop,
						childLeft + v.getMeasuredWidth(),
						(h + v.getMeasuredHeight()) >> 1);
			}
			//draw right
			v = getChildAt(0);
			lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
			childLeft = endOfChild + lp.leftMargin;
			childTop = lp.topMargin;

			v.layout(childLeft,
					childTop,
					childLeft + v.getMeasuredWidth(),
					childTop + v.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		View v = getChildAt(0);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
		int hPadding = lp.topMargin + lp.bottomMargin;
		// wPadding always equals height, so child 0's slot including margins is as wide as the bar
		// is tall: at height 60 with side margins 4, child 0 is 52 wide.
		int wLeftIcon = height - lp.leftMargin - lp.rightMargin;
		int wPadding = wLeftIcon + lp.leftMargin + lp.rightMargin;
		v.measure(MeasureSpec.makeMeasureSpec(wLeftIcon, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height - hPadding, MeasureSpec.EXACTLY));

		v = getChildAt(1);
		lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
		// Half the height is kept free on child 1's side away from child 0; with width 400 and
		// height 60, child 1 gets 400-60-30=310.
		if (playerIdx == 0) {
			lp.rightMargin = (height >> 1);
			lp.leftMargin = 0;
		}
		else{
			lp.leftMargin = (height >> 1);
			lp.rightMargin = 0;
		}
		v.measure(MeasureSpec.makeMeasureSpec(width - wPadding - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));

		// the third child uses the margins of the second one
		v = getChildAt(2);
		v.measure(MeasureSpec.makeMeasureSpec(width - wPadding - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((height >> 1) - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));

		setMeasuredDimension(width, height);
	}


	public void setPlayerIdx(int playerIdx) {
		// The index is only stored; the new arrangement appears at the next measure and layout
		// pass, which this call does not request.
		this.playerIdx = playerIdx;
	}
}
