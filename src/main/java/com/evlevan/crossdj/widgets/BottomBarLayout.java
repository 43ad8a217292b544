/*
 * Lays out one row of deck transport buttons: cue, play, and a third slot shared by the sync and
 * master-downbeat buttons, each placed only when visible. onMeasure gives every button the same
 * width, a fraction of the bar width capped by a dimension resource, and the full height minus
 * padding. onLayout then spreads the buttons with equal gaps across the whole bar in portrait or
 * across its first 70 percent in landscape. The player index mirrors the order: index 0 runs cue,
 * play and the third slot from the left, and any other index runs play, cue and the third slot
 * from the right.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public final class BottomBarLayout extends ViewGroup {

    private View mCueBtn;
    private View mSyncBtn;
    private View mPlayBtn;
    private View mMasterDownBeatBtn;

    /**
     * Read only in onLayout, and setPlayerIdx does not request a layout, so a change shows on the
     * next layout pass.
     */
    private int mPlayerIdx;

    public BottomBarLayout(Context context) {
        super(context);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All four ids must be among the inflated children, because measure and layout use them
        // without null checks.
        mCueBtn = findViewById(R.id.cueBtn);
        mPlayBtn = findViewById(R.id.playBtn);
        mSyncBtn = findViewById(R.id.syncBtn);
        mMasterDownBeatBtn = findViewById(R.id.masterDownBeatBtn);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = getWidth();

        Resources res = getResources();

        // This is the width the buttons spread over: 70 percent of the bar in landscape and all of
        // it in portrait.
        float grid30percent = width * (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.7f : 1);

        // Three buttons leave four equal gaps, at both ends and between them. In portrait with
        // width 1000 and buttons of 300 the gap is (1000 - 900) / 4 = 25, so player 0 puts cue at
        // 25..325, play at 350..650 and the third slot at 675..975. If the buttons are wider than
        // the grid, the gap turns negative and the buttons overlap.
        int btnMarge = (int) ((grid30percent - mCueBtn.getMeasuredWidth() -
                mPlayBtn.getMeasuredWidth() -
                mSyncBtn.getMeasuredWidth()) / 4f);

        int offsetDrawLeft = 0;
        int offsetDrawRight = 0;

        if (mPlayerIdx == 0) {
            mCueBtn.layout(btnMarge,
                    getPaddingTop(),
                    btnMarge + mCueBtn.getMeasuredWidth(),
                    getPaddingTop() + mCueBtn.getMeasuredHeight());
            offsetDrawLeft = btnMarge + mCueBtn.getMeasuredWidth();

            offsetDrawLeft += btnMarge;
            mPlayBtn.layout(offsetDrawLeft,
                    getPaddingTop(),
                    offsetDrawLeft + mPlayBtn.getMeasuredWidth(),
                    getPaddingTop() + mPlayBtn.getMeasuredHeight());

            offsetDrawLeft += btnMarge + mPlayBtn.getMeasuredWidth();

            if (mSyncBtn.getVisibility() == View.VISIBLE)
                mSyncBtn.layout(offsetDrawLeft,
                        getPaddingTop(),
                        offsetDrawLeft + mSyncBtn.getMeasuredWidth(),
                        getPaddingTop() + mSyncBtn.getMeasuredHeight());
            // Sync and master downbeat use the same offset, so if both are visible they overlap.
            if (mMasterDownBeatBtn.getVisibility() == View.VISIBLE)
                mMasterDownBeatBtn.layout(offsetDrawLeft,
                        getPaddingTop(),
                        offsetDrawLeft + mMasterDownBeatBtn.getMeasuredWidth(),
                        getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());

        } else {
            // The mirrored order starts with play at the right edge; with the same numbers play
            // spans 675..975, cue 350..650 and the third slot 25..325.
            mPlayBtn.layout(width - btnMarge - mPlayBtn.getMeasuredWidth(),
                    getPaddingTop(),
                    width - btnMarge,
                    getPaddingTop() + mPlayBtn.getMeasuredHeight());
            offsetDrawRight = btnMarge + mPlayBtn.getMeasuredWidth();

            offsetDrawRight += btnMarge;
            mCueBtn.layout(width - offsetDrawRight - mCueBtn.getMeasuredWidth(),
                    getPaddingTop(),
                    width - offsetDrawRight,
                    getPaddingTop() + mCueBtn.getMeasuredHeight());

            offsetDrawRight += btnMarge + mPlayBtn.getMeasuredWidth();

            if (mSyncBtn.getVisibility() == View.VISIBLE)
                mSyncBtn.layout(width - offsetDrawRight - mSyncBtn.getMeasuredWidth(),
                        getPaddingTop(),
                        width - offsetDrawRight,
                        getPaddingTop() + mSyncBtn.getMeasuredHeight());
            if (mMasterDownBeatBtn.getVisibility() == View.VISIBLE)
                mMasterDownBeatBtn.layout(width - offsetDrawRight - mMasterDownBeatBtn.getMeasuredWidth(),
                        getPaddingTop(),
                        width - offsetDrawRight,
                        getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Every button is measured at the bar's full height minus vertical padding.
        int heightSpecBy2_PanesBrowser = ViewGroup.getChildMeasureSpec(heightMeasureSpec,
                getPaddingTop() + getPaddingBottom(),
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The bar takes its size straight from the specs, whatever their mode.
        setMeasuredDimension(parentWidth, parentHeight);

        // Each button gets 23 percent of the width in landscape and 30 percent in portrait, so in
        // landscape three buttons use 69 percent of the 70 percent grid, leaving small gaps.
        float grid30 = parentWidth * (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.23f : 0.3f);

        // clip button width to the max button dimension
        int maxGrid30 = getResources().getDimensionPixelSize(R.dimen.control_btn_max_width);
        if (grid30 > maxGrid30)
            grid30 = maxGrid30;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) grid30, MeasureSpec.EXACTLY);
        int widthSpecSync = MeasureSpec.makeMeasureSpec((int) grid30, MeasureSpec.EXACTLY);

        mCueBtn.measure(widthMeasureSpec, heightSpecBy2_PanesBrowser);
        mPlayBtn.measure(widthMeasureSpec, heightSpecBy2_PanesBrowser);

        mSyncBtn.measure(widthSpecSync, heightSpecBy2_PanesBrowser);
        mMasterDownBeatBtn.measure(widthSpecSync, heightSpecBy2_PanesBrowser);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }
}
