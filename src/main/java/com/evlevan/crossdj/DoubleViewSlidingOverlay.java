/*
 * Runs two side-by-side panes, left and right, each a CrossAnimator that holds a player view plus
 * locator/loop, fx, sampler and, on phones, mixer views at fixed child indices. mCurrentIndexLeft
 * and mCurrentIndexRight record which child each pane shows, and every toggle method updates them,
 * tells CrossDJActivity which side's buttons to show, and switches the pane. A touch listener on
 * the pane buttons turns a drag past a button's left or right edge into sliding that side's pane,
 * and a tap inside the button into opening the same view on both sides. Sampler record and edit
 * modes are kept in step across both panes.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;

public final class DoubleViewSlidingOverlay extends SimpleSlidingOverlay {

	/*
	 * Mixer views contained in LeftContainer and RightContainer
	 */
	private MixerView mixerLeft = null;
	private MixerView mixerRight = null;
	/*
	 * Sampler views contained in LeftContainer and RightContainer to edit
	 * layouts on both panes in the same time
	 */
	private SamplerView mSamplerLeft;
	private SamplerView mSamplerRight;

	/**
	 * Constructor without sliding containers
	 */
	public DoubleViewSlidingOverlay(Context context) {
		super(context);
	}

	/**
	 * The first argument of setSlidingContainer picks the field that receives the container, so 0
	 * fills the left pane and 1 the right.
	 */
	public DoubleViewSlidingOverlay(Context context,
			CrossAnimator leftFlipper, CrossAnimator rightFlipper, LayoutInflater layoutInflater) {
		super(context);
		// adding all views to each pane here
		setSlidingContainer(0, leftFlipper, layoutInflater);
		setSlidingContainer(1, rightFlipper, layoutInflater);
	}

	/* (non-Javadoc)
	 * @see com.evlevan.crossdj.SimpleSlidingOverlay#init(android.content.Context)
	 */
	@Override
	protected void init(Context context) {
		super.init(context);
		// Both panes start on the player view, so the first toggle of any other index opens it.
		mCurrentIndexLeft = mCurrentIndexRight = mPlayerIndex;
		
	}

	/**
	 * Measures the player view of the left pane only, and returns -1 when that child does not
	 * exist.
	 */
	private int getViewWidth() {
		View mCurrentView = mContainerViewLeft.getChildAt(mPlayerIndex);
		if (mCurrentView != null)
			return mCurrentView.getWidth();
		else
			return -1;
	}

	/**
	 * Slides the view currently shown on one side by offsetX and makes the target view visible
	 * underneath it. The offset is clamped to [-width, 0] on the left and [0, width] on the right.
	 * For example, with width 300 on the left, -450 gives -300 and 20 gives 0. The index check
	 * uses the left pane's child count for either side.
	 */
	public void movePane(int index, float offsetX, int side) {
		if (index < 0 || index >= mContainerViewLeft.getChildCount())
			return;

		if (side == 0) {
			View mOldViewIndex = mContainerViewLeft.getChildAt(mCurrentIndexLeft);
			View mNewView = mContainerViewLeft.getChildAt(index);
			mNewView.setVisibility(View.VISIBLE);
			if (offsetX < -mOldViewIndex.getWidth())
				mOldViewIndex.setTranslationX(-mOldViewIndex.getWidth());
			else if (offsetX >= 0)
				mOldViewIndex.setTranslationX(0);
			else
				mOldViewIndex.setTranslationX(offsetX);
		} else {
			View mOldViewIndex = mContainerViewRight.getChildAt(mCurrentIndexRight);
			View mNewView = mContainerViewRight.getChildAt(index);
			mNewView.setVisibility(View.VISIBLE);
			if (offsetX > mOldViewIndex.getWidth())
				mOldViewIndex.setTranslationX(mOldViewIndex.getWidth());
			else if (offsetX < 0)
				mOldViewIndex.setTranslationX(0);
			else
				mOldViewIndex.setTranslationX(offsetX);
		}
	}

	/**
	 * Moves every child of both panes back to x 0 at full opacity, which undoes any partial slide
	 * made by movePane.
	 */
	public void resetViewPosition() {
		for (int i = 0; i < mContainerViewLeft.getChildCount(); i++) {
			View v = mContainerViewLeft.getChildAt(i);
			v.setX(0);
			v.setAlpha(1);
		}
		for (int i = 0; i < mContainerViewRight.getChildCount(); i++) {
			View v = mContainerViewRight.getChildAt(i);
			v.setX(0);
			v.setAlpha(1);
		}
	}

	/**
	 * The right pane is only toggled if the left call accepted the index, so an out-of-range index
	 * leaves both panes unchanged.
	 */
	public boolean toggleExclusiveView(int index) {
		if (!toggleExclusiveView(index, 0))
			return false;
		return toggleExclusiveView(index, 1);
	}

	
	/**
	 * Skips a side that already shows the index, because toggling a view that is already displayed
	 * would send that side back to the player view.
	 */
	public void changeTabViewForEachSide( int index) {
		if (mCurrentIndexLeft != index) {
			toggleExclusiveView(index, 0);
		}
		if (mCurrentIndexRight != index) {
			toggleExclusiveView(index, 1);
		}
	}

	@Override
	public boolean toggleExclusiveView(int index, int side) {
		return toggleExclusiveView(index, side, false);
	}

	/**
	 * Choosing a view other than the current one and other than the player opens it. Choosing the
	 * current view or the player index falls back to the player view. For example, with the left
	 * pane on fx, toggling fx returns it to the player, while toggling sampler opens the sampler.
	 * The second flag passed to the activity is true exactly when that side ends on the player.
	 */
	public boolean toggleExclusiveView(int index, int side, boolean animated) {
		if (index < 0 || index >= mContainerViewLeft.getChildCount())
			return false;

		if (side == 0) {
			if (mCurrentIndexLeft != index && index != mPlayerIndex) {
				mCurrentIndexLeft = index;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(true, false);
			}
			else {
				mCurrentIndexLeft = mPlayerIndex;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(true, true);
			}
			mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft, animated);
			
			// if fx view is opened
			if (mCurrentIndexLeft == mFxIndex) {
				MobileServices.Analytics.INSTANCE.logEvent(mContext, "open_FxView", null);
			}
		} else {
			
			if (mCurrentIndexRight != index && index != mPlayerIndex) {
				mCurrentIndexRight = index;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(false, false);
			}
			else {
				mCurrentIndexRight = mPlayerIndex;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(false, true);
			}
			mContainerViewRight.setDisplayedChild(mCurrentIndexRight, animated);
			
			// if fx view is opened
			if (mCurrentIndexRight == mFxIndex) {
				MobileServices.Analytics.INSTANCE.logEvent(mContext, "open_FxView", null);
			}
		}

		// The tablet layout returns here, so the sampler pane modes and the global sampler volume
		// are only synced on phones.
		if (mIsTabletLayout) {
			// if tablet, no problem with sampler controller visibility
			return true;
		}

		// check which panes display a sampler view and update
		// the sampler views and the global sampler volume accordingly
		boolean isSamplerViewDisplayed = true;
		// Sampler on both sides: both get managePaneView(1) and the global volume is shown.
		// Sampler on one side: that side gets managePaneView(0) and the volume is hidden. Sampler
		// on neither side: the volume is hidden.
		if (mCurrentIndexLeft == mSamplerIndex
				&& mCurrentIndexRight == mSamplerIndex) {
			mSamplerLeft.managePaneView(1);
			mSamplerRight.managePaneView(1);
		} else if (mCurrentIndexLeft == mSamplerIndex) {
			mSamplerLeft.managePaneView(0);
			isSamplerViewDisplayed = false;
		} else if (mCurrentIndexRight == mSamplerIndex) {
			mSamplerRight.managePaneView(0);
			isSamplerViewDisplayed = false;
		} else {
			isSamplerViewDisplayed = false;
		}
		((CrossDJActivity) mContext)
				.manageGlobalSamplerVolumeVisibility(isSamplerViewDisplayed);

		return true;
	}

	public boolean toggleExclusiveViewWithNoAnimation(int index) {
		if (!toggleExclusiveViewWithNoAnimation(index, 0))
			return false;
		return toggleExclusiveViewWithNoAnimation(index, 1);
	}

	/**
	 * Unlike toggleExclusiveView, side 10 updates both panes in one call. A view reverts to the
	 * player only when it is already current, and there is no fx logging or sampler sync. Any
	 * other side value changes nothing yet returns true.
	 */
	@Override
	public boolean toggleExclusiveViewWithNoAnimation(int index, int side) {
		if (index < 0 || index >= mContainerViewLeft.getChildCount())
			return false;

		if (side == 0 || side == 10) {
			if (mCurrentIndexLeft == index) {
				mCurrentIndexLeft = mPlayerIndex;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(true, true);
			}
			else {
				mCurrentIndexLeft = index;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(true, false);
			}
			mContainerViewLeft
					.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
		}
		if (side == 1 || side == 10) {
			if (mCurrentIndexRight == index) {
				mCurrentIndexRight = mPlayerIndex;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(false, true);
			}
			else {
				mCurrentIndexRight = index;
				((CrossDJActivity)mContext).manageLeftAndRightButtonVisibility(false, false);
			}
			mContainerViewRight
					.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
		}

		return true;
	}

	/**
	 * Delegates to the pane's own closePane with whatever child that side currently shows.
	 */
	public void closePane(int side) {
		if (side == 0)
			mContainerViewLeft.closePane(mCurrentIndexLeft);
		else
			mContainerViewRight.closePane(mCurrentIndexRight);
	}

	/**
	 * The side argument plays no part here. Both panes are reset from any drag, each side not on
	 * the player has its open flag cleared on every pane button and animates back to the player,
	 * and the result tells whether any side was closed.
	 */
	@Override
	public boolean closePaneIfNeeded(int side) {
		resetViewPosition();
		boolean exclusiveViewSelected = false;
		int i = 0;
		if (mCurrentIndexLeft != mPlayerIndex) {
			exclusiveViewSelected = true;
			for (i = 0; i < mAdditionalViewsButtons.size(); i++) {
				mAdditionalViewsButtons.get(i).setPartOpened(0, false);
			}
			toggleExclusiveView(mPlayerIndex, 0, true);
		}
		if (mCurrentIndexRight != mPlayerIndex) {
			exclusiveViewSelected = true;
			for (i = 0; i < mAdditionalViewsButtons.size(); i++) {
				mAdditionalViewsButtons.get(i).setPartOpened(1, false);
			}
			toggleExclusiveView(mPlayerIndex, 1, true);
		}

		return exclusiveViewSelected;
	}

	@Override
	public MixerView getMixer(int side) {
		if (side == 0)
			return mixerLeft;
		else
			return mixerRight;
	}

	@Override
	protected OnTouchListener getSwitchTouchListener() {
		return mAdditionnalViewSlideTouchListener;
	};

	// Handle touch events on additional views buttons
	// and check on the way which top view is displayed in each pane
	private OnTouchListener mAdditionnalViewSlideTouchListener = new OnTouchListener() {
		// Obtained lazily on the first event of a gesture and recycled on ACTION_UP, so every
		// gesture starts with a fresh tracker.
		VelocityTracker vt = null;

		public final boolean onTouch(View v, MotionEvent event) {
			PlayerPaneButton button = (PlayerPaneButton) v;
			ViewAnimator pane = mContainerViewLeft;
			if (pane == null)
				return false;
			// A quarter of the left pane's width is the distance past the button edge that counts
			// as a deliberate slide.
			int switch_pane_edge = pane.getWidth() / 4;
			if (vt == null)
				vt = VelocityTracker.obtain();
			switch (event.getAction()) {

			case MotionEvent.ACTION_UP:
				float x = event.getX();
				// A units value of 1 gives velocity in pixels per millisecond, so the 1.5
				// thresholds below mean 1.5 px/ms.
				vt.computeCurrentVelocity(1);
				float velocityX = Math.abs(vt.getXVelocity());
				vt.clear();
				vt.recycle();
				vt = null;
				int index = 0;
				// Release outside the button's horizontal bounds is a slide gesture: left of it (x
				// < 0) targets side 0, right of it targets side 1.
				if (x < 0 || x > v.getWidth()) {
					// determine if we need to open or close the slider
					// for that we check if the touch was on left or right
					if (x < 0)
						index = 0;
					else
						index = 1;
					boolean alreadyOpened = button.isPartOpened(index);
					if (!alreadyOpened) {
						// A slow, short slide snaps back. For example, with a 400 px pane the edge
						// is 100, so a left release at x = -60 at 1.0 px/ms closes, while x = -150
						// or 2.0 px/ms opens.
						if (x > -(switch_pane_edge)) {
							if (velocityX < 1.5 && index == 0) {
								// close, we slid too little
								closePane(index);
								return false;
							}
						}
						if ((x - v.getWidth()) < switch_pane_edge) {
							if (velocityX < 1.5 && index == 1) {
								// close, we slid too little
								closePane(index);
								return false;
							}
						}
						// This side's flag is cleared on every button before this one is marked,
						// so at most one button per side is recorded as open.
						for (int i = 0; i < mAdditionalViewsButtons.size(); i++) {
							mAdditionalViewsButtons.get(i).setPartOpened(
									index, false);
						}
						// Always true in this branch, since it is only reached when the part was
						// not already open.
						boolean newVal = !alreadyOpened;
						button.setPartOpened(index, newVal);
						toggleExclusiveView(button.getViewIndex(), index, true);
					}
				} else {
					// A release inside the button is a tap. Part 10 marks that this button's view
					// was opened on both panes at once.
					if (!button.isPartOpened(10)) {
						// CASE tab button pressed
						// diplay corresponding view in both panes
						resetViewPosition();
						for (int i = 0; i < mAdditionalViewsButtons.size(); i++) {
							mAdditionalViewsButtons.get(i).setPartOpened(10, false);
						}
						int position = button.getViewIndex();
						changeTabViewForEachSide(position);
						button.setPartOpened(10, true);
					} else {
						// CASE tab button released
						if (button.isPartOpened(0))
							toggleExclusiveView(button.getViewIndex(), 0, true);
						// toggleExclusiveView with the view a side is already showing returns that
						// side to the player view.
						if (button.isPartOpened(1))
							toggleExclusiveView(button.getViewIndex(), 1, true);
						// close all that are open
						button.setPartOpened(10, false);
					}
				}
				return false;

			// Drags only a side whose part is not open yet. The right offset is measured from the
			// button's right edge, and returning true keeps move events coming.
			case MotionEvent.ACTION_MOVE:
				x = event.getX();
				vt.addMovement(event);
				if (x < 0 && !button.isPartOpened(0))
					movePane(button.getViewIndex(), x, 0);
				else if (x > v.getWidth() && !button.isPartOpened(1))
					movePane(button.getViewIndex(), x - v.getWidth(), 1);
				return true;

			}
			return false;
		}
	};

	/**
	 * Shared by both sampler views, so record and edit are exclusive and switch on both panes
	 * together. The new state is the opposite of the tapped button's selection.
	 */
	private SamplerView.OnControlButtonSelectedListener mOnControlButtonSelectedListener = new SamplerView.OnControlButtonSelectedListener() {

		@Override
		public void onControlButtonSelected(SamplerView parent,
				TextView button, SamplerView.Control_Type type) {
			boolean touchIsActionOn = !button.isSelected();
			switch (type) {
			case record:
				if (mSamplerLeft != null) {
					mSamplerLeft.setEditMode(false);
					mSamplerLeft.setRecordMode(touchIsActionOn);
				}
				if (mSamplerRight != null) {
					mSamplerRight.setEditMode(false);
					mSamplerRight.setRecordMode(touchIsActionOn);
				}
				break;
			case edit:
				if (mSamplerLeft != null) {
					mSamplerLeft.setRecordMode(false);
					mSamplerLeft.setEditMode(touchIsActionOn);
				}
				if (mSamplerRight != null) {
					mSamplerRight.setRecordMode(false);
					mSamplerRight.setEditMode(touchIsActionOn);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Disables the animator's animation while children are added. Each ViewGroup.addView with an
	 * index throws if that index exceeds the current child count, so the insertion order must keep
	 * mLocatorLoopIndex, mEqIndex, mFxIndex and mSamplerIndex reachable. The mixer stays null and
	 * is skipped in the tablet layout.
	 */
	@Override
	public void setSlidingContainer(int playerIndex,
			CrossAnimator mView, LayoutInflater pInflater) {
		// set things up
		mView.setPlayerIdx(playerIndex);

		// Disable animation on members of the slider while views are added
		mView.setIsInitialized(false);
		mView.setVinylViewIndex(mPlayerIndex);
		MixerView mixerViewParam = null;
		if (!mIsTabletLayout) {
			mixerViewParam = (MixerView) pInflater.inflate(
					R.layout.mixer_view, mView, false);
			mixerViewParam.setPlayerIdx(playerIndex);
		}
		
		LocatorLoopView locatorLoopView = (LocatorLoopView) pInflater.inflate(
				R.layout.locator_loop_view, mView, false);
		locatorLoopView.setPlayerIdx(playerIndex);
		mView.addView(locatorLoopView, mLocatorLoopIndex);
		
		// add sampler
		SamplerView samplerView = (SamplerView) pInflater.inflate(
				R.layout.sampler_view, mView, false);
		samplerView.setPlayerIdx(playerIndex);
		samplerView.setOnControlButtonListener(mOnControlButtonSelectedListener);

		if (playerIndex == 0) {
			mContainerViewLeft = mView;
			mixerLeft = mixerViewParam;
			mSamplerLeft = samplerView;
			if (!mIsTabletLayout)
				mView.addView(mixerLeft, mEqIndex);
		} else {
			mContainerViewRight = mView;
			mixerRight = mixerViewParam;
			mSamplerRight = samplerView;
			if (!mIsTabletLayout)
				mView.addView(mixerRight, mEqIndex);
		}

		FxView fxViewParam = (FxView) pInflater.inflate(
				R.layout.fx_view, mView, false);
		fxViewParam.setPlayerIdx(playerIndex);
		
		mView.addView(fxViewParam, mFxIndex);
		mView.addView(samplerView, mSamplerIndex);
		
		// Enable animation settings on members of the slider again
		mView.setIsInitialized(true);
		// Every pane ends setup showing the player view.
		mView.setDisplayedChildWithoutAnimation(mPlayerIndex);
	}

	/**
	 * True only when both panes show mainView; boutonId is not consulted.
	 */
	@Override
	public boolean hasAllCurrentView( int mainView, int boutonId ) {
		return mCurrentIndexLeft == mainView && mCurrentIndexRight == mainView;
	}

}
