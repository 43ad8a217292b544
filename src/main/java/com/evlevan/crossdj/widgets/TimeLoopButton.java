/*
 * Button that draws its drawable and its text side by side as one horizontally centered group,
 * with the drawable scaled to the text's height. adjustLoopPicto works out the sizes whenever the
 * view size or the text changes, using the text size and paint held by CrossButton. onDraw only
 * replays those results.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;

public class TimeLoopButton extends CrossButton {

	private int mPaddingPicto = 0;
	private float mScaleFactor;

	private int mPictoWidth;
	private int mPictoHeight;
	private int mTotalInfoSpace;

	public TimeLoopButton(Context context) {
		super(context);
		init(context);
	}

	public TimeLoopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TimeLoopButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Text height is textRatio times the view height, and the picto is scaled to match it. If
	 * padding, picto and text together are wider than the room inside the padding, both shrink by
	 * the same factor: 100 available and 125 needed gives 0.8. The baseline (h + textSize -
	 * descent) / 2 centers the text vertically.
	 */
	private void adjustLoopPicto(int w, int h) {
		// Empty text keeps the sizes from the previous layout.
		if (TextUtils.isEmpty(textToDisplay)) {
			return;
		}
		float textSize = textRatio * h;
		textPainter.setTextSize(textSize);
		float textWidth = textPainter.measureText(textToDisplay);
		int availableSpaceForPicto = (w - mPaddingPicto * 2 - getPaddingLeft()) - getPaddingRight();
		mScaleFactor = textSize / mPictoHeight;
		mTotalInfoSpace = (int) (mPaddingPicto + mPictoWidth * mScaleFactor + textWidth);
		if (mTotalInfoSpace > availableSpaceForPicto) {
			float factorToCompensate = availableSpaceForPicto / (float) mTotalInfoSpace;
			mScaleFactor *= factorToCompensate;
			textSize *= factorToCompensate;
			textPainter.setTextSize(textSize);
			textWidth = textPainter.measureText(textToDisplay);
			mTotalInfoSpace = (int) (mPaddingPicto + mPictoWidth * mScaleFactor + textWidth);
		}

		topTextToDisplay = h + textSize - textPainter.getFontMetricsInt().descent;
		topTextToDisplay /= 2f;
		textPainter.setTextAlign(Paint.Align.LEFT);

	}

	/**
	 * Intrinsic size is read only here, so it describes the drawable present at construction.
	 */
	private void init(Context context) {
		mPaddingPicto = context.getResources().getDimensionPixelSize(R.dimen.default_inset);
		mPictoWidth = getDrawable().getIntrinsicWidth();
		mPictoHeight = getDrawable().getIntrinsicHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Moves to where the scaled picto is vertically centered and the whole group horizontally
		// centered, then scales; the text follows one padding to the right of the scaled picto.
		int currentHeight = (getHeight() >> 1) - (int) (mPictoHeight * mScaleFactor / 2.0f);
		float offsetLeftForCentered = mPaddingPicto + (getWidth() - mTotalInfoSpace) / 2;
		canvas.translate(offsetLeftForCentered, currentHeight);
		canvas.scale(mScaleFactor, mScaleFactor);
		getDrawable().draw(canvas);
		canvas.restore();
		canvas.drawText(textToDisplay, offsetLeftForCentered + (mPictoWidth * mScaleFactor) + mPaddingPicto, topTextToDisplay, textPainter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			adjustLoopPicto(w, h);
		}
	}

	@Override
	public void setTextToDisplay(String textToDisplay) {
		super.setTextToDisplay(textToDisplay);
		int w = getWidth();
		int h = getHeight();
		if (w > 0 && h > 0) {
			adjustLoopPicto(w, h);
		}
	}
}
