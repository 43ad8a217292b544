/*
 * Stacks a player's views vertically: top bar, an optional switch-pane button, main view, an extra
 * mixer spacer on tablet layouts, and bottom bar. onMeasure sets the bar heights from the group's
 * own height, subtracts the spacer and the switch pane, and gives the main view what remains.
 * onLayout then places each child below the previous one, margins included. Children are found by
 * id in onFinishInflate, so measuring and layout assume the top bar, main view and bottom bar were
 * inflated, and each child must carry MarginLayoutParams.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public class PlayerViewGroup extends ViewGroup {

    private View mMixerSpace;
    private View mBottomBar;
    private View mMainView;
    private View mSwitchPaneLayout;
    private View mTopBar;

    private int mPlayerIdx;

    public PlayerViewGroup(Context context) {
        super(context);
        initOptionnalViews();
    }

    public PlayerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptionnalViews();
    }

    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOptionnalViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initOptionnalViews();
    }

    private void initOptionnalViews() {
        // The spacer is added in the constructor, before inflation adds the XML children, and
        // takes the full width and a fixed mixerSpace height.
        if (getResources().getBoolean(R.bool.isLayoutTablet)) {
            // spacer view reserving room for the mixer on tablet layouts
            mMixerSpace = new View(getContext());
            mMixerSpace.setId(R.id.mixer_space_player);
            MarginLayoutParams params = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.mixerSpace));
            addView(mMixerSpace, params);
        }
    }

    /**
     * Places the view at its left margin, with its top margin below the height used so far, and
     * returns the new used height including its bottom margin. For used 0, top margin 4, height
     * 100 and bottom margin 6, the view spans 4 to 104 and 110 is returned.
     */
    private int layoutPlayerViews(View view, int currentHeightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        int topBarBottom = currentHeightUsed + lp.topMargin + view.getMeasuredHeight();
        final int leftMargin = lp.leftMargin;
        final int topMargin = lp.topMargin;
        view.layout(leftMargin, topMargin + currentHeightUsed, leftMargin + view.getMeasuredWidth(), topBarBottom);
        topBarBottom += lp.bottomMargin;
        return topBarBottom;
    }

    /**
     * Measures a child at exactly the given height, with the parent's width less the parent's
     * horizontal padding and the child's horizontal margins.
     */
    private void measurePlayerViews(View view, int viewHeight, int widthMeasureSpec) {
        final int height = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        final MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        final int widthPadding = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin;
        final int spec = getChildMeasureSpec(widthMeasureSpec, widthPadding, MarginLayoutParams.MATCH_PARENT);
        view.measure(spec, height);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other params makes addView convert them through generateLayoutParams(p), so
        // the MarginLayoutParams casts in measuring and layout hold.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTopBar = findViewById(R.id.player_top_bar);
        mMainView = findViewById(R.id.player_main_view);
        mBottomBar = findViewById(R.id.player_bottom_bar);
        mSwitchPaneLayout = findViewById(R.id.btn_switch_layout);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentHeightUsed = 0;

        currentHeightUsed = layoutPlayerViews(mTopBar, currentHeightUsed);

        if (mSwitchPaneLayout != null) {
            currentHeightUsed = layoutPlayerViews(mSwitchPaneLayout, currentHeightUsed);
        }

        currentHeightUsed = layoutPlayerViews(mMainView, currentHeightUsed);
        if (mMixerSpace != null) {
            currentHeightUsed = layoutPlayerViews(mMixerSpace, currentHeightUsed);
        }
        currentHeightUsed = layoutPlayerViews(mBottomBar, currentHeightUsed);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // The group always takes the full sizes of both specs, whatever their modes.
        setMeasuredDimension(wSize, hSize);

        if (mMixerSpace != null) {
            measureChild(mMixerSpace, widthMeasureSpec, heightMeasureSpec);
            hSize -= mMixerSpace.getMeasuredHeight();
        }

        if (mSwitchPaneLayout != null) {
            measureChildWithMargins(mSwitchPaneLayout, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) mSwitchPaneLayout.getLayoutParams();
            hSize -= (mSwitchPaneLayout.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }


        int orientationMode = getResources().getConfiguration().orientation;

        int checkHeight = this.getMeasuredHeight();

        // The bar heights are fractions of the whole measured height, not of the height left after
        // the spacer and switch pane, and each is capped at control_bar_max_height. With 1000 px
        // and a cap of 200, the top bar gets 200 instead of 240 and the bottom bar gets 150.
        int topHeight = (int) (checkHeight * 0.24f);
        int bottomHeight = (int) (checkHeight * 0.15f);
        int buttonMaxHeight = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);
        if (topHeight > buttonMaxHeight) {
            topHeight = buttonMaxHeight;
        }
        if (bottomHeight > buttonMaxHeight) {
            bottomHeight = buttonMaxHeight;
        }

        final MarginLayoutParams topLayoutParams = (MarginLayoutParams) mTopBar.getLayoutParams();

        // Portrait replaces the top height with a fixed dimension. Landscape instead adds an end
        // margin to the top bar: on the right for player index 0 and on the left for any other
        // index.
        if (orientationMode == Configuration.ORIENTATION_PORTRAIT) {
            topHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        } else {
            if (mPlayerIdx == 0) {
                topLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
            } else {
                topLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
            }
        }

        measurePlayerViews(mTopBar, topHeight, widthMeasureSpec);
        measurePlayerViews(mBottomBar, bottomHeight, widthMeasureSpec);

        // The main view gets what is left after both bars and the top bar's bottom margin.
        // Continuing the example with a 100 px spacer and a 10 px margin gives 1000 - 100 - 350 -
        // 10 = 540.
        int availableHeight = hSize - (topHeight + bottomHeight) - topLayoutParams.bottomMargin;
        measurePlayerViews(mMainView, availableHeight, widthMeasureSpec);
    }

    public void setPlayerIndex(int playerIndex) {
        this.mPlayerIdx = playerIndex;
    }
}
