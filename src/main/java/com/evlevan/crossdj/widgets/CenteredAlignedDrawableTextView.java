/*
 * Draws an optional drawable, taken from the centeredDrawable styled attribute, just before the
 * text so that text, padding and drawable are centered together as one group. Without that
 * drawable it draws and measures like a plain AppCompatTextView.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.evlevan.crossdj.R;

public final class CenteredAlignedDrawableTextView extends AppCompatTextView {

	private Drawable centeredDrawable;

	public CenteredAlignedDrawableTextView(Context context) {
		this(context, null);
	}

	public CenteredAlignedDrawableTextView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CenteredAlignedDrawableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CenteredAlignedDrawableTextView, defStyleAttr, 0);

		centeredDrawable = ta.getDrawable(R.styleable.CenteredAlignedDrawableTextView_centeredDrawable);
		if (centeredDrawable != null) {
			// Drawables draw into their bounds, so the intrinsic size is fixed here once; onDraw
			// then only moves the canvas.
			centeredDrawable.setBounds(0, 0, centeredDrawable.getIntrinsicWidth(), centeredDrawable.getIntrinsicHeight());
		}

		ta.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (centeredDrawable == null) {
			super.onDraw(canvas);
			return;
		}

		//We need to translate so that text drawing is centered (with the drawable taken into account) then we draw it
		canvas.save();
		// Shifts the text right by half of drawable width plus padding; e.g. drawable 24 and
		// padding 8 move the text 16 px, making room on its left.
		canvas.translate((centeredDrawable.getIntrinsicWidth() + getCompoundDrawablePadding()) / 2, 0);
		super.onDraw(canvas);
		canvas.restore();

		//Compute where to draw the drawable so that it is vertically centered and just before the text
		canvas.save();
		// Width of the text on one line, measured with the view's own paint.
		int textWidth = (int) getPaint().measureText(getText().toString());
		// With width 200, text 100, drawable 24 and padding 8, x is (200-100-24-8)/2 = 34, so the
		// drawable spans 34..58 and the padding leads to the shifted text; y centers it between
		// the vertical paddings, using integer division.
		canvas.translate(
				(getWidth() - textWidth - centeredDrawable.getIntrinsicWidth() - getCompoundDrawablePadding()) / 2,
				(getHeight() - getPaddingTop() - getPaddingBottom() - centeredDrawable.getIntrinsicHeight()) / 2
		);
		centeredDrawable.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (centeredDrawable == null) {
			return;
		}

		// Grows the height so the drawable plus vertical padding always fits, even when the text
		// alone would be shorter.
		int h = Math.max(getMeasuredHeight(), centeredDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());

		setMeasuredDimension(getMeasuredWidth(), h);
	}
}
