/*
 * Arranges six children in a fixed grid of two columns by three rows and routes touches to them by
 * position. Children are ordered column by column: indices 0 to 2 fill the first column from top
 * to bottom, and 3 to 5 fill the second. onInterceptTouchEvent claims down, move and up events so
 * they reach onTouchEvent. That method hit-tests the children, forwards each event to the one
 * under the finger and remembers it in currentChildSelected, so a finger can slide from one child
 * to another.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class InterceptableGridLayout extends ViewGroup
{
	/**
	 * The child that last received an event. It gets the synthetic up when the finger slides onto
	 * another child, and the final up when the finger lifts outside every child.
	 */
	private View currentChildSelected = null;

	private final static int NUM_COLS = 2;
	private final static int NUM_ROWS = 3;
	private final static int NUM_CHILDREN = NUM_ROWS * NUM_COLS;

	public InterceptableGridLayout (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
	}

	public InterceptableGridLayout (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	public InterceptableGridLayout (Context context)
	{
		super (context);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams
	{
		private LayoutParams (int width, int height, int left, int top, int right, int bottom)
		{
			super (width, height);
			setMargins (left, top, right, bottom);
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams (AttributeSet attrs)
	{
		return new MarginLayoutParams (getContext (), attrs);
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		int aLeft = getPaddingLeft ();
		int childToSkip = 0;
		for (int i = 0; i < NUM_COLS; i++)
		{
			int curTop = getPaddingTop ();
			View colTop = getChildAt (childToSkip);
			MarginLayoutParams lp = (MarginLayoutParams) colTop.getLayoutParams ();
			int childLeft = aLeft + lp.leftMargin;
			int childTop = curTop + lp.topMargin;
			int childWidth = colTop.getMeasuredWidth ();
			int childHeight = colTop.getMeasuredHeight ();
			colTop.layout (childLeft, childTop, childLeft + childWidth, childTop + childHeight);
			// curTop advances past the child and its bottom margin; the next child then adds its
			// own top margin.
			curTop = childTop + childHeight + lp.bottomMargin;
			// iterate to the next line of column
			childToSkip += 1;
			for (int j = 1; j < NUM_ROWS; j++)
			{
				View rowLeft = getChildAt (childToSkip);
				lp = (MarginLayoutParams) rowLeft.getLayoutParams ();
				curTop += lp.topMargin;
				childWidth = rowLeft.getMeasuredWidth ();
				childHeight = rowLeft.getMeasuredHeight ();

				rowLeft.layout (childLeft, curTop, childLeft + childWidth, curTop + childHeight);
				curTop += childHeight + lp.bottomMargin;
				childToSkip += 1;
			}
			// Move to the next column
			aLeft = childLeft + childWidth + lp.rightMargin;
		}
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize (widthMeasureSpec);
		int heightSize = MeasureSpec.getSize (heightMeasureSpec);

		// Each cell is an equal share of the full size. Example: 600x900 gives 300x300 cells, and
		// a child with 8 px margins and no padding is measured at exactly 284x284.
		int maxWidth = widthSize / NUM_COLS;
		int maxHeight = heightSize / NUM_ROWS;

        int paddingLeft = getPaddingLeft ();
        int paddingTop = getPaddingTop ();
        int paddingRight = getPaddingRight ();
        int paddingBottom = getPaddingBottom ();

		// Assumes exactly six children are present, in the order onLayout expects.
		for (int i = 0,n = NUM_CHILDREN; i < n; ++i)
		{
			View child = getChildAt (i);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams ();
			child.measure (
					MeasureSpec.makeMeasureSpec (maxWidth - lp.leftMargin - lp.rightMargin - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec (maxHeight - lp.topMargin - lp.bottomMargin - paddingTop- paddingBottom, MeasureSpec.EXACTLY));
		}

		setMeasuredDimension (widthSize, heightSize);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event)
	{
		// A disabled grid intercepts everything and its onTouchEvent consumes it, so no child sees
		// any event.
		if (!this.isEnabled ())
		{
			return true;
		}
		final int action = event.getAction ();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				return true;
			default:
				return false;
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		if (!this.isEnabled ())
		{
			return true;
		}

		int currentPointer = (int) (event.getX ());
		int currentRelativeY = (int) (event.getY ());

		for (int i = 0; i < getChildCount (); i++)
		{
			View child = getChildAt (i);
			Rect currentRect = new Rect ();
			child.getHitRect (currentRect);
			if (currentRect.contains (currentPointer, currentRelativeY))
			{
				// Unselect the previous child
				if (event.getAction () == MotionEvent.ACTION_MOVE && child != currentChildSelected)
				{
					if (currentChildSelected != null)
					{
						event.setAction (MotionEvent.ACTION_UP);
						currentChildSelected.dispatchTouchEvent (event);
						event.setAction (MotionEvent.ACTION_DOWN);
					}
				}
				// Selected the current child
				currentChildSelected = child;
				currentChildSelected.dispatchTouchEvent (event);
				return true;
			}
		}

		// Lifting the finger outside every child still releases the last selected child.
		if (event.getAction () == MotionEvent.ACTION_UP)
		{
			if (currentChildSelected != null)
				currentChildSelected.dispatchTouchEvent (event);
		}
		return true;
	}
}
