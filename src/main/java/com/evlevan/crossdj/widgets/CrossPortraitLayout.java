/*
 * Stacks four inflated children in a portrait screen: a top container over a bottom bar, a label
 * centred on the bar's top edge, and a middle container between a top-bar offset and the bar.
 * onFinishInflate looks the children up by id once. onMeasure sizes them from the available
 * height: the bar is 15% of it, capped by a dimension. onLayout then places them from those
 * measured sizes and their margins, so all four ids must be present among the inflated children
 * before the first measure.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

/**
 * ViewGroup able to customize size and position of the view like Player fragment, more section, and center section.
 */
public class CrossPortraitLayout extends ViewGroup {

    private View mPlayerFragmentContainer;
    private View mAutomixLabel;
    private View mCrossfaderView;
    private View mMoreViewContainer;

    public CrossPortraitLayout(Context context) {
        super(context);
    }

    public CrossPortraitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Only MarginLayoutParams are accepted because onLayout casts every child's params to read
        // margins; the generate methods below convert anything else.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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
        mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfaderView = findViewById(R.id.bottom_layout);
        mMoreViewContainer = findViewById(R.id.more_view_container);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int viewHeight = getHeight();
        final int viewWidth = getWidth();

        // Placed at its left and top margins with its measured size; the group's padding is not
        // applied during layout.
        final MarginLayoutParams fragmentLp = (MarginLayoutParams) mPlayerFragmentContainer.getLayoutParams();
        mPlayerFragmentContainer.layout(fragmentLp.leftMargin, fragmentLp.topMargin,
                mPlayerFragmentContainer.getMeasuredWidth() + fragmentLp.leftMargin, fragmentLp.topMargin + mPlayerFragmentContainer.getMeasuredHeight());

        final MarginLayoutParams centerLp = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        // The shift rounds down, so a 101 px label gives 50 and is laid out 100 px wide around the
        // view's middle.
        final int centerHalfWidth = mAutomixLabel.getMeasuredWidth() >> 1;
        // y is the bar's top edge, for example 1000 - 120 - 0 = 880; the label's top and the
        // middle container's bottom are both aligned to it.
        final int y = viewHeight - mCrossfaderView.getMeasuredHeight() - centerLp.bottomMargin;
        final int viewHalfWidth = viewWidth >> 1;
        mAutomixLabel.layout(viewHalfWidth - centerHalfWidth, y, viewHalfWidth + centerHalfWidth,
                y + mAutomixLabel.getMeasuredHeight());
        mCrossfaderView.layout(centerLp.leftMargin, y, mCrossfaderView.getMeasuredWidth() + centerLp.leftMargin,
                viewHeight - centerLp.bottomMargin);

        final MarginLayoutParams moreLp = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
        // The middle container runs from the top bar dimension plus its top margin down to y, so
        // its laid-out height comes from these edges rather than from its measured height.
        final int topOffsetHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        mMoreViewContainer.layout(moreLp.leftMargin, topOffsetHeight + moreLp.topMargin, mMoreViewContainer.getMeasuredWidth() + moreLp.leftMargin
                , y);
    }

    @Override
    protected void onMeasure(int width, int height) {
        final int availableWidth = MeasureSpec.getSize(width);
        final int availableHeight = MeasureSpec.getSize(height);

        final int maxControlBarHeight = getResources().getDimensionPixelOffset(R.dimen.control_bar_max_height);
        // With 1000 px available this gives 150; with a 120 px cap the bar is 120. The cast
        // truncates, so 999 px gives 149.
        final int controlBarHeight = (int) (availableHeight * 0.15f) <= maxControlBarHeight ? (int) (availableHeight * 0.15f) :
                maxControlBarHeight;      // 15% or max if bigger

        int childWith = getChildMeasureSpec(width, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT);
        int childWith2 = getChildMeasureSpec(width, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT);

        //player fragment container occupies the full height minus controlBarHeight
        mPlayerFragmentContainer.measure(childWith, MeasureSpec.makeMeasureSpec(availableHeight - controlBarHeight, MeasureSpec.EXACTLY));

        measureChild(mAutomixLabel, width, height);

        //bottom layout occupy the remaining space
        mCrossfaderView.measure(childWith2, MeasureSpec.makeMeasureSpec(controlBarHeight, MeasureSpec.EXACTLY));

        final int topOffsetHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        // Height taken from the middle container's spec: with a 1000 px view, a 120 px bar, a 100
        // px top bar and no padding, the MATCH_PARENT spec below comes out at 780.
        final int moreViewHeight = mCrossfaderView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() + topOffsetHeight;

        //now more_view_container
        int heightChildSpec = getChildMeasureSpec(height, moreViewHeight, LayoutParams.MATCH_PARENT);
        int widthChildSpec = getChildMeasureSpec(width, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT);
        mMoreViewContainer.measure(widthChildSpec, heightChildSpec);


        // Reports the spec sizes whatever their mode, so the group always takes all the space
        // offered.
        setMeasuredDimension(availableWidth, availableHeight);
    }
}
