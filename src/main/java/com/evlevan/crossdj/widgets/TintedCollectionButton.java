/*
 * Square image button tinted in a player's theme color that can blink by animating its image
 * alpha. setPlayerIdx builds a SRC_ATOP filter, which paints the color over the image's opaque
 * pixels. The filter is applied again after each image change while tinting is enabled. doBlink
 * and finishTransition serve the BlinkingCentral.BlinkingClient interface, fading the image and
 * restoring full opacity.
 */
package com.evlevan.crossdj.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.utils.ThemeUtils;

public class TintedCollectionButton extends AppCompatImageView implements BlinkingCentral.BlinkingClient {

	private ObjectAnimator mAnimator;
	private ColorFilter mColorFilter;

	private boolean shouldApplyColorFilter = true;

	public TintedCollectionButton(Context context) {
		this(context, null);
	}

	public TintedCollectionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TintedCollectionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void applyColorFilter() {
		setColorFilter(mColorFilter);
	}

	@Override
	public void doBlink(boolean onState) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ObjectAnimator.ofInt(this, "imageAlpha", onState ? 255 : 0);
		mAnimator.setDuration(200);
		mAnimator.start();
	}

	@Override
	public void finishTransition() {
		// Ends a blink with the image fully opaque, even if a fade was midway.
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		setImageAlpha(255);
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the smaller offered side for both dimensions and ignores the spec modes; for
		// example, 120 by 80 measures as 80 by 80.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int minimumSize = Math.min(widthSize, heightSize);
		setMeasuredDimension(minimumSize, minimumSize);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (shouldApplyColorFilter) {
			applyColorFilter();
		}
	}

	@Override
	public void setImageResource(int resourceId) {
		super.setImageResource(resourceId);
		if (shouldApplyColorFilter) {
			applyColorFilter();
		}
	}

	public void setPlayerIdx(int playerIndex) {
		// Until this is called the stored filter is null, so applying it clears any tint.
		mColorFilter = new PorterDuffColorFilter(ThemeUtils.getPlayerColor(playerIndex),
				PorterDuff.Mode.SRC_ATOP);
		if (shouldApplyColorFilter) {
			applyColorFilter();
		}
	}

	/**
	 * Turning tinting off removes the filter; turning it on applies the stored one again.
	 */
	public void setShouldApplyColorFilter(boolean applyColorFilter) {
		shouldApplyColorFilter = applyColorFilter;
		if (shouldApplyColorFilter) {
			applyColorFilter();
		} else {
			setColorFilter(null);
		}
	}
}
