/*
 * Keeps two side-by-side CrossAnimator containers, left for player 0 and right for player 1. Each
 * one shows either the player view or one pane (mixer, effects, locator/loop, sampler), and every
 * child position comes from an integer resource. Switch buttons found in a layout are registered
 * with the pane index they open and the side they belong to. A click toggles that side between the
 * pane and the player view, then refreshes the buttons' opened state. mCurrentIndexLeft and
 * mCurrentIndexRight record what each side shows and every toggle reads them, so
 * setSlidingContainer must run for a side before any toggle or click reaches it; a side value of
 * 10 addresses both containers in the non-animated calls.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewAnimator;

import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;

import java.util.ArrayList;
import java.util.List;

public class SimpleSlidingOverlay {
    protected Context mContext;
    protected boolean mIsTabletLayout;

    /**
     * Buttons of both sides share this list and are told apart by their player belonging and view
     * index; findSwitchButtons replaces the list with a filtered copy when it drops one side's
     * buttons.
     */
    protected List<PlayerPaneButton> mAdditionalViewsButtons = new ArrayList<>();
    /**
     * Child positions read from resources in init; setSlidingContainer inserts panes at these
     * positions and getMixer reads the mixer back from mEqIndex.
     */
    protected int mPlayerIndex;
    protected int mEqIndex;
    protected int mFxIndex;
    protected int mLocatorLoopIndex;
    protected int mSamplerIndex;
    /**
     * Index of the child each container currently displays; both start at mPlayerIndex, and
     * toggling the index already shown returns that side to mPlayerIndex.
     */
    protected int mCurrentIndexLeft;
    protected int mCurrentIndexRight;
    protected CrossAnimator mContainerViewLeft;
    protected CrossAnimator mContainerViewRight;

    public SimpleSlidingOverlay(Context context) {
        init(context);
    }

    /**
     * Marks as opened only the buttons whose view index matches, then shows the pane without
     * animation only where it isn't already current, because toggling a current pane would close
     * it back to the player view. With side 10 each container is checked on its own: if left
     * already shows the mixer and right shows the player, only the right one is toggled.
     */
    public void callSpecificViewWithNoAnimation(int viewIndex, int playerBelonging) {
        for (PlayerPaneButton button : mAdditionalViewsButtons) {
            if (button.getViewIndex() == viewIndex) {
                button.setPartOpened(playerBelonging, true);
            } else {
                button.setPartOpened(playerBelonging, false);
            }
        }
        if (playerBelonging == 10) {
            if (mCurrentIndexLeft != viewIndex)
                toggleExclusiveViewWithNoAnimation(viewIndex, 0);
            if (mCurrentIndexRight != viewIndex)
                toggleExclusiveViewWithNoAnimation(viewIndex, 1);
        } else if (!hasAllCurrentView(viewIndex, playerBelonging))
            toggleExclusiveViewWithNoAnimation(viewIndex, playerBelonging);
    }

    /**
     * If the side shows a pane, clears the opened marker of that side's buttons and toggles
     * mPlayerIndex; that differs from the current index, so the side switches to the player view
     * and true is returned. A side already on the player view is left alone and false is returned.
     */
    public boolean closePaneIfNeeded(int playerBelonging) {
        int currentIndex = playerBelonging == 0 ? mCurrentIndexLeft : mCurrentIndexRight;
        if (currentIndex != mPlayerIndex) {
            for (int i = 0, size = mAdditionalViewsButtons.size(); i < size; i++) {
                PlayerPaneButton imageButton = mAdditionalViewsButtons.get(i);
                if (imageButton.getPlayerBelonging() == playerBelonging)
                    imageButton.setPartOpened(10, false);
            }
            toggleExclusiveView(mPlayerIndex, playerBelonging);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null buttons are ignored. A negative side keeps whatever side the button already has. A
     * subclass that returns a touch listener from getSwitchTouchListener gets that listener
     * instead of the default click handler.
     */
    protected void computeAdditionnalSwitchBtn(PlayerPaneButton switchBtn, int viewIndex, View.OnLayoutChangeListener onLayoutChangeListener, int playerBelonging) {
        if (switchBtn == null)
            return;

        if (onLayoutChangeListener != null)
            switchBtn.addOnLayoutChangeListener(onLayoutChangeListener);
        mAdditionalViewsButtons.add(switchBtn);

        switchBtn.setViewIndex(viewIndex);

        if (playerBelonging >= 0)
            switchBtn.setPlayerBelonging(playerBelonging);

        View.OnTouchListener touchListener = getSwitchTouchListener();
        if (touchListener == null)
            switchBtn.setOnClickListener(mSimpleOnSwitchClickListener);
        else
            switchBtn.setOnTouchListener(touchListener);
    }

    /**
     * Drops earlier registrations for this side, or all of them when the side is negative, before
     * looking up the four switch buttons in parentView, so calling it again for a new layout
     * leaves no stale buttons. Buttons missing from the layout come back null and are skipped.
     */
    public void findSwitchButtons(Context context, View parentView, View.OnLayoutChangeListener onLayoutChangeListener, int playerBelonging) {
        if (playerBelonging >= 0) {
            int size = mAdditionalViewsButtons.size();
            List<PlayerPaneButton> newList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                PlayerPaneButton btn = mAdditionalViewsButtons.get(i);
                if (mAdditionalViewsButtons.get(i).getPlayerBelonging() != playerBelonging) {
                    newList.add(btn);
                }
            }
            mAdditionalViewsButtons = newList;
        } else {
            mAdditionalViewsButtons.clear();
        }

        PlayerPaneButton eqSwitchBtn = parentView.findViewById(R.id.switch_eq_btn);
        PlayerPaneButton locatorLoopBtn = parentView.findViewById(R.id.switch_loc_loop_btn);
        PlayerPaneButton fxSwitchBtn = parentView.findViewById(R.id.switch_fx_btn);
        PlayerPaneButton samplerButton = parentView.findViewById(R.id.switch_sampler_btn);
        computeAdditionnalSwitchBtn(eqSwitchBtn, mEqIndex, onLayoutChangeListener, playerBelonging);
        computeAdditionnalSwitchBtn(locatorLoopBtn, mLocatorLoopIndex, onLayoutChangeListener, playerBelonging);
        computeAdditionnalSwitchBtn(fxSwitchBtn, mFxIndex, onLayoutChangeListener, playerBelonging);
        computeAdditionnalSwitchBtn(samplerButton, mSamplerIndex, onLayoutChangeListener, playerBelonging);

        if (fxSwitchBtn != null && ThemeUtils.sRobotoBoldItalicTf != null)
            fxSwitchBtn.setTypeface(ThemeUtils.sRobotoBoldItalicTf);
    }

    /**
     * Returns null before setSlidingContainer has set that side; any value other than 0 reads the
     * right container, and the cast relies on the MixerView having been inserted at mEqIndex.
     */
    public MixerView getMixer(int leftOrRight) {
        ViewAnimator rootView = leftOrRight == 0 ? mContainerViewLeft : mContainerViewRight;
        if (rootView == null) {
            return null;
        }
        return (MixerView) rootView.getChildAt(mEqIndex);
    }

    /**
     * Returning null makes every switch button use mSimpleOnSwitchClickListener; subclasses can
     * override this to supply a touch listener.
     */
    protected View.OnTouchListener getSwitchTouchListener() {
        return null;
    }

    /**
     * Ignores buttons without a side and clears every opened marker on the clicked button's side.
     * It then either opens the clicked pane and marks that button, or, if the pane is already
     * shown, returns to the player view with all of that side's buttons left unmarked.
     */
    protected View.OnClickListener mSimpleOnSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayerPaneButton clickedButton = (PlayerPaneButton) view;
            int playerBelonging = clickedButton.getPlayerBelonging();

            if (playerBelonging < 0)
                return;

            int size = mAdditionalViewsButtons.size();
            for (int i = 0; i < size; i++) {
                PlayerPaneButton imageButton = mAdditionalViewsButtons.get(i);
                if (imageButton.getPlayerBelonging() == playerBelonging)
                    imageButton.setPartOpened(10, false);
            }

            int currentIndex = playerBelonging == 0 ? mCurrentIndexLeft : mCurrentIndexRight;

            if (clickedButton.getViewIndex() != currentIndex) {
                toggleExclusiveView(clickedButton.getViewIndex(), playerBelonging);
                clickedButton.setPartOpened(10, true);
            } else {
                toggleExclusiveView(mPlayerIndex, playerBelonging);
            }
        }
    };

    /**
     * With side 10, the result is true only when both containers show viewIndex, since either
     * mismatch returns false. Otherwise side 0 compares against the left index and any other value
     * against the right one.
     */
    public boolean hasAllCurrentView(int viewIndex, int playerBelonging) {
        if (10 == playerBelonging) {
            if (viewIndex != mCurrentIndexLeft || viewIndex != mCurrentIndexRight) {
                return false;
            }
            return true;
        } else {
            if (viewIndex != (playerBelonging == 0 ? mCurrentIndexLeft : mCurrentIndexRight)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Must run before any index is used; both sides start on the player view.
     */
    protected void init(Context context) {
        mContext = context;
        mIsTabletLayout = context.getResources().getBoolean(R.bool.isLayoutTablet);

        mPlayerIndex = mContext.getResources().getInteger(R.integer.player_index);
        mEqIndex = mContext.getResources().getInteger(R.integer.eq_index);
        mFxIndex = mContext.getResources().getInteger(R.integer.fx_index);
        mLocatorLoopIndex = mContext.getResources().getInteger(R.integer.locator_loop_index);
        mSamplerIndex = mContext.getResources().getInteger(R.integer.sampler_index);

        mCurrentIndexLeft = mCurrentIndexRight = mPlayerIndex;
    }

    /**
     * call this method to change the state of a button that displays the state of an effect
     *
     * @param booleanCode used to identify what to change in the button
     * @param index       index of screen in view animator
     * @param isActive    activate or not the effect
     */
    public void setActiveEffectOnPane(int booleanCode, int index, boolean isActive) {
        // The side isn't checked, so buttons for this pane index on both sides are updated.
        for (int i = 0, size = mAdditionalViewsButtons.size(); i < size; i++) {
            PlayerPaneButton imageButton = mAdditionalViewsButtons.get(i);
            if (imageButton.getViewIndex() == index)
                imageButton.setPartActive(booleanCode, isActive);
        }
    }

    /**
     * Side 0 sets the left container and any other value the right. addView with an index inserts
     * before the child already there, so each pane's final position depends on this insertion
     * order and the resource values; fx is added before sampler even though sampler is inflated
     * first. The container ends on mPlayerIndex without animation, matching the initial current
     * index.
     */
    public void setSlidingContainer(int playerIdx, CrossAnimator container, LayoutInflater inflater) {
        if (playerIdx == 0)
            mContainerViewLeft = container;
        else
            mContainerViewRight = container;

        container.setPlayerIdx(playerIdx);
        container.setIsInitialized(false);
        container.setVinylViewIndex(mPlayerIndex);

        LocatorLoopView locatorLoopView = (LocatorLoopView) inflater.inflate(R.layout.locator_loop_view, container, false);
        locatorLoopView.setPlayerIdx(playerIdx);
        container.addView(locatorLoopView, mLocatorLoopIndex);

        MixerView mixerView = (MixerView) inflater.inflate(R.layout.mixer_view, container, false);
        mixerView.setPlayerIdx(playerIdx);
        container.addView(mixerView, mEqIndex);

        SamplerView samplerView = (SamplerView) inflater.inflate(R.layout.sampler_view, container, false);
        samplerView.setPlayerIdx(playerIdx);
        FxView fxView = (FxView) inflater.inflate(R.layout.fx_view, container, false);
        fxView.setPlayerIdx(playerIdx);
        container.addView(fxView, mFxIndex);
        container.addView(samplerView, mSamplerIndex);

        container.setIsInitialized(true);
        container.setDisplayedChildWithoutAnimation(mPlayerIndex);
    }

    /**
     * Animated toggle. An out-of-range index returns false and changes nothing. Showing the
     * current index again reverts to mPlayerIndex; any other index is shown. Every side other than
     * 0 means the right container, so 10 acts only on the right here.
     */
    public boolean toggleExclusiveView(int viewIndex, int playerBelonging) {
        if (playerBelonging == 0) {
            if (viewIndex < 0 || viewIndex >= mContainerViewLeft.getChildCount())
                return false;

            if (mCurrentIndexLeft == viewIndex) {
                mCurrentIndexLeft = mPlayerIndex;
            } else {
                mCurrentIndexLeft = viewIndex;
            }
            mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft);
        } else {
            if (viewIndex < 0 || viewIndex >= mContainerViewRight.getChildCount()) return false;

            if (mCurrentIndexRight == viewIndex) {
                mCurrentIndexRight = mPlayerIndex;
            } else {
                mCurrentIndexRight = viewIndex;
            }
            mContainerViewRight.setDisplayedChild(mCurrentIndexRight);
        }
        return true;
    }

    /**
     * Non-animated toggle for side 0, side 1, or side 10, which covers both containers with the
     * left handled first. With 10 the left is already updated when the right bounds check runs, so
     * a false result doesn't guarantee that nothing changed. Other side values change nothing and
     * return true.
     */
    public boolean toggleExclusiveViewWithNoAnimation(int viewIndex, int playerBelonging) {
        if (playerBelonging == 0 || playerBelonging == 10) {
            if (viewIndex < 0 || viewIndex >= mContainerViewLeft.getChildCount()) return false;

            if (mCurrentIndexLeft == viewIndex) {
                mCurrentIndexLeft = mPlayerIndex;
            } else {
                mCurrentIndexLeft = viewIndex;
            }
            mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
        }
        if (playerBelonging == 1 || playerBelonging == 10) {
            if (viewIndex < 0 || viewIndex >= mContainerViewRight.getChildCount())
                return false;

            if (mCurrentIndexRight == viewIndex) {
                mCurrentIndexRight = mPlayerIndex;
            } else {
                mCurrentIndexRight = viewIndex;
            }
            mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
        }
        return true;
    }
}
