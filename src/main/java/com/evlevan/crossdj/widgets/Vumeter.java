/*
 * Draws a stereo level meter as two vertical bars in the left and right halves of the padded area,
 * with a red strip above a bar whose input went over 1. updateSources may be called from any
 * thread. It clamps the amplitudes, maps them through a piecewise-linear dB curve to bar heights
 * in pixels, and posts a redraw. Heights use the size set in onSizeChanged, so updates before the
 * first layout give empty bars.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.R;

public class Vumeter extends View {
	public Paint volumePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint clippingPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	float volumeSourceLeft = 0;
	float oldSourceLeft;
	float volumeSourceRight = 0;
	float oldSourceRight;
	int mHeight = 0;
	int mPaddedHeight = 0;
	int mHalfPaddedWidth = 0;
	RectF clippingRectLeft;
	RectF clippingRectRight;
	boolean isClippingLeft = false;
	boolean isClippingRight = false;
	/**
	 * These are read when the fields initialize, right after the View constructor has applied XML
	 * padding.
	 */
	int mPaddingLeft = getPaddingLeft();
	int mPaddingRight = getPaddingRight();
	int mPaddingTop = getPaddingTop();
	int mPaddingBottom = getPaddingBottom();
	float mPaddingMiddle;
	private float sizeClippingRect;

	public Vumeter(Context context) {
		this(context, null);
	}

	public Vumeter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Vumeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Vumeter, defStyle, 0);

		// The alpha runs from 0 to 1 and is scaled to 0..255 for the background, so 0.5 gives 127.
		float alpha = a.getFloat(R.styleable.Vumeter_backgroundAlpha, 1.0f);

		Drawable background = getBackground();
		if (background != null) {
			background.setAlpha((int) (255f * alpha));

		}
		a.recycle();

		float density = getResources().getDisplayMetrics().density;
		mPaddingMiddle = density;
		clippingPainter.setColor(Color.RED);
	}

	private float toIecScale(float amp) {
		float val = 0f;
		// Zero amplitude gives -Infinity dB and lands on 0. The segments meet at -60, -50, -40,
		// -30 and -20 dB with 0.025, 0.075, 0.15, 0.3 and 0.5. Amplitude 1 (0 dB) gives 1.0.
		float dB = (float) (20.0 * Math.log10(amp));

		if (dB < -70.0f) {
			val = 0.0f;
		} else if (dB < -60.0f) {
			val = (dB + 70.0f) * 0.0025f;
		} else if (dB < -50.0f) {
			val = 0.025f + (dB + 60.0f) * 0.005f;
		} else if (dB < -40.0f) {
			val = 0.075f + (dB + 50.0f) * 0.0075f;
		} else if (dB < -30.0f) {
			val = 0.15f + (dB + 40.0f) * 0.015f;
		} else if (dB < -20.0f) {
			val = 0.3f + (dB + 30.0f) * 0.02f;
		} else {
			val = 0.5f + (dB + 20.0f) * 0.025f;
		}
		return val;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(mPaddingLeft, mPaddingTop);
		canvas.drawRect(0, mPaddedHeight - volumeSourceLeft, mHalfPaddedWidth - mPaddingMiddle, mPaddedHeight, volumePainter);
		canvas.drawRect(mHalfPaddedWidth + mPaddingMiddle, mPaddedHeight - volumeSourceRight, mHalfPaddedWidth * 2, mPaddedHeight, volumePainter);
		if (isClippingLeft)
			canvas.drawRect(clippingRectLeft, clippingPainter);
		if (isClippingRight)
			canvas.drawRect(clippingRectRight, clippingPainter);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight = h;
		mHalfPaddedWidth = ((w - mPaddingLeft - mPaddingRight) >> 1);
		// A 5dp strip is reserved for the clipping marker. Its rectangles use negative y so that,
		// after onDraw's translate by the enlarged mPaddingTop, they sit between the top padding
		// and the bars.
		sizeClippingRect = 5 * getResources().getDisplayMetrics().density;
		clippingRectLeft = new RectF(0, -sizeClippingRect, mHalfPaddedWidth - mPaddingMiddle, 0);
		clippingRectRight = new RectF(mHalfPaddedWidth + mPaddingMiddle, -sizeClippingRect, 2 * mHalfPaddedWidth, 0);
		mPaddedHeight = (int) (mHeight - getPaddingTop() - mPaddingBottom - sizeClippingRect);
		mPaddingTop = (int) (getPaddingTop() + sizeClippingRect);
	}


	public void setVolumeColor(int color) {
		volumePainter.setColor(color);
		volumePainter.setStyle(Paint.Style.FILL);
	}

	public void updateSources(float sourceLeft, float sourceRight) {
		synchronized (this) {
			// The check uses the unclamped inputs, so 1.2 followed by 1.5 still redraws.
			if (oldSourceLeft == sourceLeft && oldSourceRight == sourceRight)
				return;
			oldSourceLeft = sourceLeft;
			oldSourceRight = sourceRight;
			if (sourceLeft > 1) {
				isClippingLeft = true;
				sourceLeft = 1;
			} else {
				isClippingLeft = false;
			}
			if (sourceRight > 1) {
				isClippingRight = true;
				sourceRight = 1;
			} else {
				isClippingRight = false;
			}
			volumeSourceLeft = toIecScale(sourceLeft) * mPaddedHeight;
			volumeSourceRight = toIecScale(sourceRight) * mPaddedHeight;
			postInvalidate();
		}
	}

}
