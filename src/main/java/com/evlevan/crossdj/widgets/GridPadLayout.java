/*
 * Builds a fixed grid of rows times columns pad buttons and reports their clicks, touches and
 * drags to one listener, together with each pad's index. Each pad's id is its creation index, so
 * ids run from 0 to rows*columns-1 in row-major order. onMeasure gives every pad the same square
 * size that fits both directions, may swap rows and columns to suit the aspect ratio, and stores
 * the offsets that center the grid. onLayout then places the pads using those measured sizes and
 * offsets, so it relies on onMeasure having run first.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evlevan.crossdj.R;

public class GridPadLayout extends ViewGroup implements View.OnClickListener, View.OnTouchListener, View.OnDragListener
{
	private int mRows;
	private int mColumns;
	/**
	 * Centering offsets written by onMeasure and read by onLayout; each is half the space left
	 * after the pads and gaps.
	 */
	private int mVerticalPadding;
	private int mHorizontalPadding;
	private int verticalSpacingPx;
	private int horizontalSpacingPx;
	/**
	 * When true, onMeasure may swap mRows and mColumns, so both fields can change after
	 * construction.
	 */
	private boolean findBestLayout = false;
	private OnPadEventListener mPadEventListener = null;

	public GridPadLayout (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);

		setLongClickable (false);
		TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.GridPadLayout);
		mColumns = a.getInt (3, 2);
		mRows = a.getInt (2, 2);
		findBestLayout = a.getBoolean (4, findBestLayout);
		// Zero or negative counts fall back to 2, which keeps the pad count and the divisions in
		// onMeasure positive.
		if (mColumns <= 0) mColumns = 2;
		if (mRows <= 0) mRows = 2;
		verticalSpacingPx = a.getDimensionPixelSize (1,
				getResources ().getDimensionPixelSize (R.dimen.default_margin));
		horizontalSpacingPx = a.getDimensionPixelSize (0,
				getResources ().getDimensionPixelSize (R.dimen.default_margin));
		a.recycle ();

		int whichPad = 0;
		final int numChilds = mRows * mColumns;
		while (whichPad < numChilds)
		{
			Button buttonToDrawPad = new PadButton (context, null, R.attr.padStyle);
			// The id doubles as the pad index handed to the listener, so it must match the child
			// order onLayout uses.
			buttonToDrawPad.setId (whichPad);
			buttonToDrawPad.setLayerType (View.LAYER_TYPE_SOFTWARE, null);
			addView (buttonToDrawPad);
			buttonToDrawPad.setBackground (new SamplerPadDrawable(getResources()));
			buttonToDrawPad.setOnClickListener (this);
			buttonToDrawPad.setOnTouchListener (this);
			buttonToDrawPad.setOnDragListener (this);
			whichPad++;
		}
	}

	public GridPadLayout (Context context, AttributeSet attrs)
	{
		this (context, attrs, 0);
	}

	public GridPadLayout (Context context)
	{
		this (context, null);
	}

	@Override
	public LayoutParams generateLayoutParams (AttributeSet attrs)
	{
		return new MarginLayoutParams (getContext (), attrs);
	}

	@Override
	public void onClick (View v)
	{
		if (mPadEventListener != null)
			mPadEventListener.onPadClick (v, v.getId ());
	}

	@Override
	public boolean onDrag (View v, DragEvent event)
	{
		if (mPadEventListener != null)
		{
			return mPadEventListener.onPadDragEvent (v, v.getId (), event);
		}
		return false;
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		int childLeft;
		int childTop = mVerticalPadding;
		int childWidth = 0;
		int childHeight = 0;
		int childPos = 0;

		// Children are read in row-major order, index = row * mColumns + column. Each row starts
		// at the horizontal offset, and the next row starts below the height of this row's last
		// pad plus the vertical spacing.
		for (int i = 0; i < mRows; i++)
		{
			childLeft = mHorizontalPadding;

			final View headView = getChildAt (childPos);
			childWidth = headView.getMeasuredWidth ();
			childHeight = headView.getMeasuredHeight ();
			headView.layout (childLeft, childTop, childLeft + childWidth, childTop + childHeight);
			childLeft += childWidth + horizontalSpacingPx;
			childPos++;

			for (int j = 1; j < mColumns; j++)
			{
				final View childView = getChildAt (childPos);
				childWidth = childView.getMeasuredWidth ();
				childHeight = childView.getMeasuredHeight ();

				childView.layout (childLeft, childTop, childLeft + childWidth, childTop + childHeight);

				childLeft += childWidth + horizontalSpacingPx;
				childPos++;
			}
			childTop += childHeight + verticalSpacingPx;
		}
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int availableWidth = MeasureSpec.getSize (widthMeasureSpec);
		int availableHeight = MeasureSpec.getSize (heightMeasureSpec);

		int paddingLeft = getPaddingLeft ();
		int paddingTop = getPaddingTop ();
		int paddingRight = getPaddingRight ();
		int paddingBottom = getPaddingBottom ();

		// Find a best layout
		int squared = Math.max (mColumns, mRows);
		int pawnX = (availableWidth - horizontalSpacingPx * (squared - 1) - paddingLeft - paddingRight) / squared;
		int pawnY = (availableHeight - verticalSpacingPx * (squared - 1) - paddingTop - paddingBottom) / squared;

		if (findBestLayout)
		{
			// Swaps only when the longer side of the grid falls on the side with less room per
			// cell. For 4 columns, 2 rows, pawnX 142 and pawnY 242, the grid becomes 2 columns by
			// 4 rows.
			if (mColumns > mRows && pawnX < pawnY || mRows > mColumns && pawnY < pawnX)
			{
				int tmp = mColumns;
				mColumns = mRows;
				mRows = tmp;
			}
		}

		// Pad size is the smaller of the per-cell width and height. Example: 1000x600, spacing 10,
		// no padding, 4x2. Width gives (1000-30)/4 = 242 and height gives (600-10)/2 = 295, so
		// pads are 242 square. The offsets are then (600-484-10)>>1 = 53 and (1000-968-30)>>1 = 1.
		int childSize = (availableWidth - horizontalSpacingPx * (mColumns - 1) - paddingLeft - paddingRight) / mColumns;
		int childSize2 = (availableHeight - verticalSpacingPx * (mRows - 1) - paddingTop - paddingBottom) / mRows;
		childSize = Math.min (childSize, childSize2);

		int count = getChildCount ();
		int extraHeight = availableHeight - childSize * mRows - verticalSpacingPx * (mRows - 1);
		mVerticalPadding = extraHeight >> 1;
		int extraWidth = availableWidth - childSize * mColumns - horizontalSpacingPx * (mColumns - 1);
		mHorizontalPadding = extraWidth >> 1;

		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt (i);
			// Every child gets the same exact square size, whatever its own layout params say.
			child.measure (MeasureSpec.makeMeasureSpec (childSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec (childSize,
					MeasureSpec.EXACTLY));
		}

		setMeasuredDimension (availableWidth, availableHeight);
	}

	@Override
	public boolean onTouch (View v, MotionEvent event)
	{
		if (mPadEventListener != null)
		{
			return mPadEventListener.onPadTouch (v, v.getId (), event);
		}
		return false;
	}

	// Listener stuff

	public void setOnPadEventListener (OnPadEventListener padEventListener)
	{
		this.mPadEventListener = padEventListener;
	}

	public interface OnPadEventListener
	{
		public void onPadClick (View v, int id);

		public boolean onPadDragEvent (View v, int id, DragEvent event);

		public boolean onPadTouch (View v, int id, MotionEvent event);
	}
}
