/*
 * Switches between child views of a ViewAnimator, picking in/out animations by whether the vinyl
 * child is being entered, left, or neither, and drawing the child being revealed or left above the
 * others. setPlayerIdx must be called before switching, because it loads the slide animations used
 * for the vinyl cases, and setIsInitialized(true) must be called or animated switches and
 * closePane do nothing. Every animation set on the animator gets this class as its listener, so
 * the start and end callbacks can put the affected views on a hardware layer and later remove it.
 * The end of the out animation updates the index that getChildDrawingOrder puts on top.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.evlevan.crossdj.R;

/**
 * Allow to have two different animations to do the transition between the
 * vinyl ui and the no vinyl ui.
 *
 */
public class CrossAnimator extends ViewAnimator implements Animation.AnimationListener {
	Animation mainAnimationIn = null;
	Animation mainAnimationOut = null;
	Animation subAnimationIn = null;
	Animation subAnimationOut = null;
	Animation transitionAnimation = null;
	/**
	 * Chooses whether setPlayerIdx loads the left or the right slide animations.
	 */
	int playerIdx; //0 is left, any other value is right
	private int vinylIndex;
	/**
	 * Child drawn last, thus above the others; see getChildDrawingOrder.
	 */
	int displayedIndex = 0;
	/**
	 * Child that was showing before the last switch; its out animation is tracked through this
	 * index.
	 */
	int hiddenIndex = 0;
	int indexThatShouldBeDisplayed = 0;

	private boolean isInitialized = false;

	public CrossAnimator(Context context) {
		this(context, null);
	}

    public CrossAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);

		subAnimationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		subAnimationOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		transitionAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

		setChildrenDrawingOrderEnabled(true);
	}

	/**
	 * Entering vinyl slides it in while the old child fades; leaving vinyl only slides vinyl out;
	 * between two other children either the vinyl slide-out or a cross fade is used. Must run
	 * before super.setDisplayedChild so getDisplayedChild still gives the outgoing child.
	 */
	private void internalComputeAnimationAndChild(int newDisplayedChild, boolean isAVinylAnimation) {

		if (newDisplayedChild == vinylIndex) {
			setInAnimation(mainAnimationIn);
			setOutAnimation(transitionAnimation);
		} else if (getDisplayedChild() == vinylIndex) {
			setOutAnimation(mainAnimationOut);
			setInAnimation(null);
		} else {
			if (isAVinylAnimation) {
				setInAnimation(null);
				setOutAnimation(mainAnimationOut);
			} else {
				setInAnimation(subAnimationIn);
				setOutAnimation(subAnimationOut);
			}
		}
		indexThatShouldBeDisplayed = newDisplayedChild;
		// Only when entering vinyl does the new child go on top at once, so it slides in over the
		// fading child; otherwise the outgoing child stays on top until its out animation ends.
		if (newDisplayedChild == vinylIndex)
			displayedIndex = newDisplayedChild;
		hiddenIndex = getDisplayedChild();
	}

	/**
	 * Without this listener, onAnimationStart and onAnimationEnd would not run for the animation.
	 */
	private void registerAnimationInternal(Animation animation) {
		if (animation != null) {
			animation.setAnimationListener(this);
		}
	}

	private void unRegisterAnimationInternal(Animation animation) {
		if (animation != null) {
			animation.setAnimationListener(null);
		}
	}

	public void closePane(int idx) {

		if (!isInitialized)
			return;

		// idx must be a valid child index, since the result is used without a null check.
		View childAt = getChildAt(idx);
		// Slides the pane back to no horizontal offset over 250 ms, decelerating.
		childAt.animate().translationX(0)
				.withLayer()
				.setDuration(250)
				.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic))
				.start();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Puts displayedIndex last and keeps the rest in order; e.g. 3 children with
		// displayedIndex 0 draw as 1, 2, 0.
		if (i == childCount - 1) {
			return displayedIndex;
		}
		return i >= displayedIndex ? i + 1 : i;
	}

	@Override
	public void onAnimationEnd(Animation anim) {
		View newDisplayedView = getChildAt(indexThatShouldBeDisplayed);
		View hiddenView = getChildAt(hiddenIndex);

		// Comparing with the current in/out animation tells which of the two views this callback
		// belongs to; the end also clears any translation left by closePane or the slide.
		if (newDisplayedView != null && anim == getInAnimation()) {
			newDisplayedView.setLayerType(View.LAYER_TYPE_NONE, null);
			newDisplayedView.setTranslationX(0);
		}

		if (hiddenView != null && anim == getOutAnimation()) {
			hiddenView.setLayerType(View.LAYER_TYPE_NONE, null);
			hiddenView.setTranslationX(0);
		}

		// Hands the top drawing position to the new child only once the outgoing child has
		// finished animating.
		if (anim == getOutAnimation()) {
			displayedIndex = indexThatShouldBeDisplayed;
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation anim) {
		View newDisplayedView = getChildAt(indexThatShouldBeDisplayed);

		View hiddenView = getChildAt(hiddenIndex);

		if (newDisplayedView != null && anim == getInAnimation()) {
			newDisplayedView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		if (hiddenView != null && anim == getOutAnimation()) {
			hiddenView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
		int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
		// Gone children are still measured exactly to the given sizes, so they already have a size
		// when they become visible.
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v.getVisibility() == View.GONE) {
				v.measure(MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		setDisplayedChild(whichChild, false);
	}

	/**
	 * Displays the given child, choosing the in/out animations depending on
	 * whether the vinyl view is shown or left.
	 *
	 * @param whichChild the child index to display
	 * @param isAVinylAnimation whether the vinyl out animation should be used between two non vinyl children
	 */
	public void setDisplayedChild(int whichChild, boolean isAVinylAnimation) {
		if (!isInitialized)
			return;
		internalComputeAnimationAndChild(whichChild, isAVinylAnimation);
		super.setDisplayedChild(whichChild);
	}

	/**
	 * This method sets the displayed child WITHOUT any type of animation, doesn't matter if we're leaving/coming
	 * from vinyl mode.
	 *
	 * @param whichChild the child index to display
	 */
	public void setDisplayedChildWithoutAnimation(int whichChild) {
		setInAnimation(null);
		setOutAnimation(null);
		// Set right away because no out animation will end to update it.
		displayedIndex = whichChild;
		hiddenIndex = getDisplayedChild();
		super.setDisplayedChild(whichChild);
	}

	@Override
	public void setInAnimation(Animation anim) {
		unRegisterAnimationInternal(getInAnimation());
		super.setInAnimation(anim);
		registerAnimationInternal(anim);
	}

	public void setIsInitialized(boolean isInit) {
		this.isInitialized = isInit;
	}

	@Override
	public void setOutAnimation(Animation anim) {
		unRegisterAnimationInternal(getOutAnimation());
		super.setOutAnimation(anim);
		registerAnimationInternal(anim);
	}

	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;
		Context context = getContext();
		if (playerIdx == 0) {
			mainAnimationIn = AnimationUtils
					.loadAnimation(context, R.anim.slide_in_left_no_fade);
			mainAnimationOut = AnimationUtils
					.loadAnimation(context, R.anim.slide_out_left_no_fade);

		} else {
			mainAnimationIn = AnimationUtils
					.loadAnimation(context,
							R.anim.slide_in_right_no_fade);
			mainAnimationOut = AnimationUtils
					.loadAnimation(context,
							R.anim.slide_out_right_no_fade);
		}
		// Slides in decelerate and slides out accelerate.
		mainAnimationIn.setInterpolator(context, android.R.interpolator.decelerate_quad);
		mainAnimationOut.setInterpolator(context, android.R.interpolator.accelerate_quad);
	}

	public void setVinylViewIndex(int vinylViewIndex) {
		this.vinylIndex = vinylViewIndex;
	}
}
