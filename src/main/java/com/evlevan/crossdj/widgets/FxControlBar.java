/*
 * Draws a two-part effect control bar for one player: a wide effect-list toggle and a narrow hold
 * toggle sitting side by side. The children are found in onFinishInflate, sized in onMeasure and
 * placed in onLayout. Each layout then calls createPaths, which builds outline paths that fit the
 * new child sizes and installs them as selected and unselected backgrounds. onDraw adds a vertical
 * divider where the two parts meet. The player index picks which side each toggle sits on and sets
 * the tint colors, so setPlayerIdx must run after inflation.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class FxControlBar extends RelativeLayout {

	int colorButtonSelected;
	float borderSize;
	int borderColorSelected;
	int borderColorNonSelected;

	private TextView toggleFxListView;
	private View toggleHoldView;

	private Paint mBackgroundOffPainter = new Paint();
	private Paint mBackgroundOnPainter = new Paint();

	private int playerIdx;

	private Path fxListViewPath = new Path();
	private Path holdViewPath = new Path();

	public FxControlBar(Context context) {
		this(context, null);
	}

	public FxControlBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FxControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Draws a shared Path with an optional fill paint and then an optional stroke paint, so the
	 * outline stays on top of the fill. It ignores alpha and color filter requests, so the paints
	 * always draw exactly as they are set.
	 */
	private class FxControlDrawable extends Drawable {
		Path mPath;
		Paint mFillPaint;
		Paint mStrokePaint;

		public FxControlDrawable(Path path, Paint fillPaint, Paint strokePaint) {
			mPath = path;
			mFillPaint = fillPaint;
			mStrokePaint = strokePaint;
		}

		@Override
		public void draw(Canvas canvas) {
			if (mFillPaint != null) {
				canvas.drawPath(mPath, mFillPaint);
			}
			if (mStrokePaint != null) {
				canvas.drawPath(mPath, mStrokePaint);
			}
		}

		@Override
		public void setAlpha(int i) {

		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {

		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
	}

	/**
	 * X position of the seam between the two children, set in onLayout and used by onDraw for the
	 * divider.
	 */
	private int coordXIntersectLine;

	/**
	 * Inset of the divider from the top and bottom edges, so it stops where the rounded corners
	 * begin.
	 */
	private int marginYIntersectLine;

	/**
	 * Rebuilds both outlines from the current child sizes, so it must run after the children are
	 * laid out. The radii arrays hold x/y pairs for the top-left, top-right, bottom-right and
	 * bottom-left corners. The part on the left is rounded only on its left side. Its rect runs
	 * borderSize past its right edge, so the stroke on the shared edge falls outside the child and
	 * is clipped. The part on the right starts at -borderSize for the same reason, which leaves
	 * the divider line as the only seam.
	 */
	private void createPaths() {

		fxListViewPath.reset();
		holdViewPath.reset();

		float density = getContext().getResources().getDisplayMetrics().density;

		borderSize = getResources().getDimension(R.dimen.buttonBorder);
		float cornerRadius = 5 * density;

		// For example, at density 2 the corner radius is 10px; if buttonBorder is 2px, the divider
		// is inset by 12px at each end.
		marginYIntersectLine = (int) (cornerRadius + borderSize);

		// Player 0 has the effect list on the left and the hold button on the right. Any other
		// index mirrors this, matching the placement in onLayout.
		if (playerIdx == 0) {
			//Fx list view layout
			float[] radiiLeft = {cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
			fxListViewPath.addRoundRect(
					new RectF(
							borderSize,
							borderSize,
							toggleFxListView.getWidth() + borderSize /* rect.right */,
							toggleFxListView.getHeight() - borderSize),
					radiiLeft, Path.Direction.CW);
			fxListViewPath.close();

			//Hold view layout
			float[] radiiRight = {0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
			holdViewPath.addRoundRect(
					new RectF(
							-borderSize,
							borderSize,
							toggleHoldView.getWidth() - borderSize,
							toggleHoldView.getHeight() - borderSize),
					radiiRight, Path.Direction.CW);
			holdViewPath.close();

		} else {
			//Hold view layout
			float[] radiiLeft = {cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius};
			holdViewPath.addRoundRect(
					new RectF(
							borderSize,
							borderSize,
							toggleHoldView.getWidth() + borderSize /* rect.right */,
							toggleHoldView.getHeight() - borderSize),
					radiiLeft, Path.Direction.CW);
			holdViewPath.close();

			//Fx list view layout
			float[] radiiRight = {0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0};
			fxListViewPath.addRoundRect(
					new RectF(
							-borderSize,
							borderSize,
							toggleFxListView.getWidth() - borderSize,
							toggleFxListView.getHeight() - borderSize),
					radiiRight, Path.Direction.CW);
			fxListViewPath.close();
		}
		colorButtonSelected = ThemeUtils.getPlayerColor(playerIdx);
		borderColorSelected = ThemeUtils.getPlayerColor(playerIdx);
		borderColorNonSelected = 0xFF595F69;

		mBackgroundOffPainter.setColor(0xFF595F69);
		mBackgroundOffPainter.setStrokeWidth(borderSize);
		mBackgroundOffPainter.setStyle(Paint.Style.STROKE);

		mBackgroundOnPainter.setColor(0xFF595F69);
		mBackgroundOnPainter.setStyle(Paint.Style.FILL);

		// A StateListDrawable uses the first entry that matches, so the selected entry is added
		// before the not-selected one. Both states draw the same grey stroke; only the selected
		// state is filled.
		StateListDrawable fxListViewBackground = new StateListDrawable();
		StateListDrawable holdViewBackground = new StateListDrawable();
		Drawable fxListViewBackgroundDefaultState = new FxControlDrawable(fxListViewPath, null, mBackgroundOffPainter);
		Drawable fxListViewBackgroundSelectedState = new FxControlDrawable(fxListViewPath, mBackgroundOnPainter, mBackgroundOffPainter);
		fxListViewBackground.addState(new int[]
				{android.R.attr.state_selected}, fxListViewBackgroundSelectedState);
		fxListViewBackground.addState(new int[]
				{-android.R.attr.state_selected}, fxListViewBackgroundDefaultState);
		toggleFxListView.setBackground(fxListViewBackground);

		Drawable holdViewBackgroundDefaultState = new FxControlDrawable(holdViewPath, null, mBackgroundOffPainter);
		// The hold button is filled with the player color when selected, while the effect list is
		// filled with the same grey used for the border.
		Paint fillPaint = new Paint();
		fillPaint.setColor(ThemeUtils.getPlayerColor(playerIdx));
		fillPaint.setStyle(Paint.Style.FILL);
		Drawable holdViewBackgroundSelectedState = new FxControlDrawable(holdViewPath, fillPaint, mBackgroundOffPainter);
		holdViewBackground.addState(new int[]
				{android.R.attr.state_selected}, holdViewBackgroundSelectedState);
		holdViewBackground.addState(new int[]
				{-android.R.attr.state_selected}, holdViewBackgroundDefaultState);
		((ImageButton) toggleHoldView).setBackground(holdViewBackground);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawLine(
				coordXIntersectLine,
				marginYIntersectLine,
				coordXIntersectLine,
				getHeight() - marginYIntersectLine,
				mBackgroundOffPainter);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		toggleFxListView = (TextView) findViewById(R.id.toggleFxList);
		toggleHoldView = findViewById(R.id.toggleHoldOn);
	}

	/**
	 * Uses the hold view's measured height for both children and places them left to right with no
	 * gap. The seam x equals the width of whichever child is on the left. Paths are rebuilt on
	 * every layout because their shapes depend on these sizes.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = toggleHoldView.getMeasuredWidth();
		int widthFxList = toggleFxListView.getMeasuredWidth();
		int height = toggleHoldView.getMeasuredHeight();

		if (playerIdx == 0) {
			toggleFxListView.layout(0, 0, widthFxList, height);
			toggleHoldView.layout(widthFxList, 0, width + widthFxList, height);
			coordXIntersectLine = toggleFxListView.getMeasuredWidth();
		} else {
			toggleHoldView.layout(0, 0, width, height);
			toggleFxListView.layout(width, 0, widthFxList + width, height);
			coordXIntersectLine = toggleHoldView.getMeasuredWidth();
		}
		createPaths();
	}

	/**
	 * Takes the spec sizes as its own size whatever the spec mode. It then gives the hold view
	 * exactly 25% of the width and the effect list 75%. For example, a width of 400px gives 100px
	 * and 300px. Both children get the height spec that comes from the hold view's layout height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mWidth = MeasureSpec.getSize(widthMeasureSpec);
		int mHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mWidth, mHeight);
		// The children are only assigned in onFinishInflate, so they are null until then.
		if (toggleHoldView != null && toggleFxListView != null){
			int layoutHeightRules = ((RelativeLayout.LayoutParams) toggleHoldView.getLayoutParams()).height;
			int childHeightSpecs = getChildMeasureSpec(heightMeasureSpec, 0, layoutHeightRules);
			int newWidthSpec1 = MeasureSpec.makeMeasureSpec((int) (mWidth * 0.25d),
					MeasureSpec.EXACTLY);
			int newWidthSpec2 = MeasureSpec.makeMeasureSpec((int) (mWidth * 0.75d),
					MeasureSpec.EXACTLY);
			toggleHoldView.measure(newWidthSpec1, childHeightSpecs);

			toggleFxListView.measure(newWidthSpec2, childHeightSpecs);
		}
	}

	/**
	 * Stores the index that the next createPaths will use, and tints the effect-list text and
	 * compound drawables with the player color.
	 */
	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;
		toggleFxListView.setTextColor(ThemeUtils.getPlayerColor(playerIdx));

		Drawable[] fxListViewDrawables = toggleFxListView.getCompoundDrawables();
		for (int i = 0, fxListViewDrawablesLength = fxListViewDrawables.length; i < fxListViewDrawablesLength; i++) {
			Drawable drawable = fxListViewDrawables[i];
			if (drawable != null) {
				// mutate() gives this drawable its own state, so the color filter does not spread
				// to other users of the same drawable resource.
				drawable = drawable.mutate();
				drawable.setColorFilter(ThemeUtils.getPlayerColor(playerIdx), PorterDuff.Mode.MULTIPLY);
				fxListViewDrawables[i] = drawable;
			}
		}
		// getCompoundDrawables returns left, top, right and bottom in that order.
		// setCompoundDrawables keeps each drawable's existing bounds.
		toggleFxListView.setCompoundDrawables(fxListViewDrawables[0], fxListViewDrawables[1], fxListViewDrawables[2], fxListViewDrawables[3]);
	}
}
