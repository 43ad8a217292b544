/*
 * Lays out the main screen by hand. onFinishInflate caches child views by id, onMeasure sizes each
 * one from fractions of the screen height capped by a dimension resource, and onLayout places them
 * from those measured sizes. A top bar of 24% of the height (kept in mMeasuredTopBarHeight) and a
 * bottom strip of 15% drive most positions, so onMeasure must run before onLayout. Tablets get a
 * mixer panel above the crossfader, while phones get a vumeter, a sampler button and an optional
 * sampler volume slider. Both passes also hand zones to the activity's tutoView so the tutorial
 * overlay knows where controls are.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;

public final class MainCrossDJLayout extends RelativeLayout {

    private View recordBtn;

    private View mBtnSwitcherLayout;
    private View mPlayerFragmentContainer;
    private SyncAndBeatMatcherLayout mSyncBeatmatcherView;
    private View mAutomixLabel;
    private View mBtnMore;
    private View mMoreViewContainer;
    private View mBtnWaveOrStore;
    private View mWaveformsView;
    private View mBtnSampler;
    private View mMixerTabletView;
    private View mVumeterPhoneView;
    private View mVolumeSampler;

    /**
     * Overlay sized to the whole view in both passes; onMeasure also installs it as the activity's
     * tutoView when none is set yet.
     */
    private View mDynamicTutoView;

    boolean isInTutoMode = true;

    private View mCrossfaderView;

    /**
     * Written by onMeasure and read by onLayout as the sync view's left edge and the more-view
     * container's top offset; it is zero before the first measure pass.
     */
    int mMeasuredTopBarHeight;

    /**
     * Keeps plain index order; the framework only asks for this when custom child drawing order is
     * enabled.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {

        return i;
    }

    public MainCrossDJLayout(Context context) {
        this(context, null);
    }

    public MainCrossDJLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainCrossDJLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Decides which device-specific views get looked up, and the others stay null, so later
        // code must branch the same way; onMeasure and onLayout test
        // CrossDJActivity.sIsLayoutTablet, which has to agree with this resource.
        boolean isTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);
        mSyncBeatmatcherView =
                (SyncAndBeatMatcherLayout) findViewById(R.id.sync_beatmatcher_layout);

        mBtnSwitcherLayout = findViewById(R.id.btn_switch_layout);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfaderView = findViewById(R.id.crossfader_layout);
        mBtnMore = findViewById(R.id.toggle_more_view_btn);
        mMoreViewContainer = findViewById(R.id.more_view_container);
        mDynamicTutoView = findViewById(R.id.dynamic_tuto_view);

        //waveform view
        mWaveformsView = findViewById(R.id.waveforms_layout);
        mBtnWaveOrStore = findViewById(R.id.wave_or_store_btn);
        mVolumeSampler = findViewById(R.id.sampler_global_vol_slider);
        // findViewById returns null when the id is absent, which is why measure and layout both
        // null-check recordBtn.
        recordBtn = findViewById(R.id.recordFrontButton);

        if (isTablet) {
            mMixerTabletView = findViewById(R.id.mixer_layout);

        } else {
            mVumeterPhoneView = findViewById(R.id.master_vumeter);
            mBtnSampler = findViewById(R.id.switch_sampler_btn);
        }
    }


    /**
     * Measures the sampler button at exactly its layout-params width and height and returns that
     * height plus vertical margins, which onMeasure subtracts from the phone's free space. The
     * first spec handed to measure is the width one, built from params.width. The params must hold
     * pixel sizes, because MATCH_PARENT and WRAP_CONTENT are negative constants.
     */
    private int measureButtonSamplerViewAndGiveHeight() {
        ViewGroup.MarginLayoutParams samplerMarginLayoutParams = (MarginLayoutParams) mBtnSampler.getLayoutParams();
        int samplerHeight = samplerMarginLayoutParams.height;
        int samplerWidth = samplerMarginLayoutParams.width;
        int sampleHeightSpec = MeasureSpec.makeMeasureSpec(samplerWidth, MeasureSpec.EXACTLY);
        int sampleWidthSpec = MeasureSpec.makeMeasureSpec(samplerHeight, MeasureSpec.EXACTLY);
        mBtnSampler.measure(sampleHeightSpec, sampleWidthSpec);
        return samplerMarginLayoutParams.topMargin + samplerHeight + samplerMarginLayoutParams.bottomMargin;
    }

    /**
     * Same exact-size measure for the layout-switch button, but it returns only the measured
     * height, without margins.
     */
    private int measureButtonSwitchLayoutAndGiveHeight() {
        ViewGroup.MarginLayoutParams trackSwitchMarginLayoutParams = (MarginLayoutParams) mBtnSwitcherLayout.getLayoutParams();
        int trackSwitchMarginHeight = trackSwitchMarginLayoutParams.height;
        int trackSwitchMarginWidth = trackSwitchMarginLayoutParams.width;
        int switchHeightSpec = MeasureSpec.makeMeasureSpec(trackSwitchMarginHeight, MeasureSpec.EXACTLY);
        int switchWidthSpec = MeasureSpec.makeMeasureSpec(trackSwitchMarginWidth, MeasureSpec.EXACTLY);
        mBtnSwitcherLayout.measure(switchWidthSpec, switchHeightSpec);
        return mBtnSwitcherLayout.getMeasuredHeight();
    }

    /**
     * A null child is skipped, so optional views pass through without a check at each call.
     */
    private void measureChildWitchExactSize(View child, int width, int height) {
        if (child == null) return;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * Shrinks the given box by the crossfader's margins. For example, an 1800 by 1000 px screen
     * passes 540 by 150, and 20 px side margins leave 500 px. The automix label is measured to
     * exactly the same reduced box.
     */
    private void measureCrossfader(int screenWidth, int screenHeight) {
        ViewGroup.MarginLayoutParams crossfaderLytParams = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        screenWidth -= crossfaderLytParams.leftMargin + crossfaderLytParams.rightMargin;
        screenHeight -= crossfaderLytParams.topMargin + crossfaderLytParams.bottomMargin;
        int crossfaderHeightSpec = MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY);
        int crossfaderWidthSpec = MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY);
        mCrossfaderView.measure(crossfaderHeightSpec, crossfaderWidthSpec);

        measureChildWitchExactSize(mAutomixLabel, screenWidth, screenHeight);
    }

    /**
     * Phone only: the vumeter keeps its params width and takes the given vertical space minus its
     * top and bottom margins as its exact height.
     */
    private void measureVumeter(int space) {

        RelativeLayout.LayoutParams vuMeterLytParams = (LayoutParams) mVumeterPhoneView.getLayoutParams();

        int vuMeterHeightSpec = MeasureSpec.makeMeasureSpec(vuMeterLytParams.width, MeasureSpec.EXACTLY);
        int vuMeterWidthSpec = MeasureSpec.makeMeasureSpec(space - vuMeterLytParams.topMargin - vuMeterLytParams.bottomMargin, MeasureSpec.EXACTLY);
        mVumeterPhoneView.measure(vuMeterHeightSpec, vuMeterWidthSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth();
        int height = getHeight();

        //ITop viewGroup
        ViewGroup top = (ViewGroup) getChildAt(0);
        // Children 0 and 1 are taken by index, so the XML must keep these two first; the first is
        // pinned top-left, and the second runs from its right edge to the right border.
        top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());


        //Ibtm viewGroup
        final View btm = getChildAt(1);
        btm.layout(top.getMeasuredWidth(), 0, getWidth(), btm.getMeasuredHeight());


        //layout SyncBeatmatcherView;
        ViewGroup.MarginLayoutParams syncLayoutParam = (MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        // onMeasure gave the sync view the width minus twice the top-bar height, so starting one
        // top-bar height in centres it, e.g. 200 to 1600 on an 1800 px screen.
        int x = mMeasuredTopBarHeight;
        int y = syncLayoutParam.topMargin;
        int r2 = x + mSyncBeatmatcherView.getMeasuredWidth();
        int b2 = y + mSyncBeatmatcherView.getMeasuredHeight();
        mSyncBeatmatcherView.layout(x, y, r2, b2);

        //Vertical space taken by the sync beatmatcher and its margins
        int stpySpace = mSyncBeatmatcherView.getMeasuredHeight() + syncLayoutParam.topMargin + syncLayoutParam.bottomMargin;
        int space = stpySpace;

        //Layout the front rec button
        if(recordBtn != null){
            int recordBtnWidth = recordBtn.getMeasuredWidth();
            // Centred horizontally with its bottom on the end of the sync area; onMeasure made it
            // as tall as the sync view minus its sync meter size.
            int half = (width - recordBtnWidth) / 2;
            recordBtn.layout(half, space - recordBtn.getMeasuredHeight(), (width + recordBtnWidth) / 2, space);
        }

        final int switchLayoutWidth = mBtnSwitcherLayout.getMeasuredWidth();
        if (!CrossDJActivity.sIsLayoutTablet) {
            // space now marks the bottom of the switcher row, where the vumeter and the sampler
            // slider begin.
            space += mBtnSwitcherLayout.getMeasuredHeight();

            ViewGroup.MarginLayoutParams vumeterMarginParam = (MarginLayoutParams) mVumeterPhoneView.getLayoutParams();
            int vumeterWidth = mVumeterPhoneView.getMeasuredWidth();
            // Shifting by one halves, so these give a span of vumeterWidth centred in the width,
            // e.g. width 1800 and 300 wide gives 750 to 1050.
            int startVumeterPos = (width - vumeterWidth) >> 1;
            int endVumeterPos = (width + vumeterWidth) >> 1;

            mVumeterPhoneView.layout(startVumeterPos,
                    vumeterMarginParam.topMargin + space,
                    endVumeterPos,
                    vumeterMarginParam.topMargin + space + mVumeterPhoneView.getMeasuredHeight());

            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != View.GONE) {
                ViewGroup.MarginLayoutParams volumeSamplerMP = (MarginLayoutParams) mVolumeSampler.getLayoutParams();
                int samplerWidth = mVolumeSampler.getMeasuredWidth();
                int samplerStartPosX = (width - samplerWidth) >> 1;
                mVolumeSampler.layout(samplerStartPosX,
                        volumeSamplerMP.topMargin + space,
                        (width + samplerWidth) >> 1,
                        volumeSamplerMP.topMargin + space +
                                mVumeterPhoneView.getMeasuredHeight());
            }
            //layout mBtnMore
            int widthBtnMore = mBtnMore.getMeasuredWidth();
            ViewGroup.MarginLayoutParams btnMoreMargin = (MarginLayoutParams) mBtnMore.getLayoutParams();
            // Right-aligned under the sync view, offset by its own right and top margins.
            mBtnMore.layout(width - widthBtnMore - btnMoreMargin.rightMargin,
                    btnMoreMargin.topMargin + mSyncBeatmatcherView.getMeasuredHeight(),
                    width - btnMoreMargin.rightMargin,
                    btnMoreMargin.topMargin + mBtnMore.getMeasuredHeight() + mSyncBeatmatcherView.getMeasuredHeight());

            //Let's get the downside margin
            ViewGroup.MarginLayoutParams crossfadeMarginLayoutParamas = (MarginLayoutParams) mCrossfaderView
                    .getLayoutParams();
            // Full bottom height taken by the crossfader with margins; the sampler button sits
            // just above it.
            int crossfaderSpace1 = mCrossfaderView.getMeasuredHeight() + crossfadeMarginLayoutParamas.topMargin +
                    crossfadeMarginLayoutParamas.bottomMargin;

            //layout mBtnSampler
            ViewGroup.MarginLayoutParams samplerMarginParam = (MarginLayoutParams) mBtnSampler.getLayoutParams();
            int halfWidth = mBtnSampler.getMeasuredWidth() >> 1;
            int rightPosition = (width >> 1) + halfWidth;
            int leftPosition = (width >> 1) - halfWidth;
            //layout the midle
            mBtnSampler.layout(leftPosition, height - crossfaderSpace1 - samplerMarginParam.bottomMargin - mBtnSampler.getMeasuredHeight(),
                    rightPosition, height - crossfaderSpace1 - samplerMarginParam.bottomMargin);
        }

        ViewGroup.MarginLayoutParams mBtnSampleSampleMarginLayoutParams = (MarginLayoutParams) mBtnWaveOrStore.getLayoutParams();

        // Placed on both device types at its left margin, directly below the sync view's measured
        // height.
        mBtnWaveOrStore.layout(mBtnSampleSampleMarginLayoutParams.leftMargin,
                mBtnSampleSampleMarginLayoutParams.topMargin + mSyncBeatmatcherView.getMeasuredHeight(),
                mBtnSampleSampleMarginLayoutParams.leftMargin + mBtnWaveOrStore.getMeasuredWidth(),
                mBtnSampleSampleMarginLayoutParams.topMargin + mBtnWaveOrStore.getMeasuredHeight() + mSyncBeatmatcherView.getMeasuredHeight());

        // Skipped while GONE; otherwise the waveforms start at the bottom of the top area and keep
        // the size onMeasure gave them.
        if (mWaveformsView.getVisibility() != GONE) {
            ViewGroup.MarginLayoutParams waveformMLP = (MarginLayoutParams) mWaveformsView.getLayoutParams();
            int left = waveformMLP.leftMargin;
            int waveTop = stpySpace;

            mWaveformsView.layout(left, waveTop, left + mWaveformsView.getMeasuredWidth(), waveTop + mWaveformsView
                    .getMeasuredHeight());
        }
        // Centred under the top area on both devices; its width was read before the phone branch.
        int startBtnSwitcherPos = (width - switchLayoutWidth) >> 1;
        int endBtnSwitcherPos = (width + switchLayoutWidth) >> 1;
        mBtnSwitcherLayout.layout(startBtnSwitcherPos, stpySpace,
                endBtnSwitcherPos, stpySpace + mBtnSwitcherLayout.getMeasuredHeight());


        // leftAutomix and topAutomix are just the full width and height, so the label is centred
        // and bottom-aligned above its bottom margin.
        if (mAutomixLabel.getVisibility() != GONE) {
            int leftAutomix = width;
            int topAutomix = height;
            int measuredWidth = mAutomixLabel.getMeasuredWidth();
            int measuredHeight = mAutomixLabel.getMeasuredHeight();

            ViewGroup.MarginLayoutParams marginLayoutParams = (MarginLayoutParams) mAutomixLabel
                    .getLayoutParams();
            mAutomixLabel.layout((leftAutomix - measuredWidth) >> 1,
                    topAutomix - measuredHeight - marginLayoutParams.bottomMargin,
                    (leftAutomix + measuredWidth) >> 1,
                    topAutomix - marginLayoutParams.bottomMargin);
        }

        int crossFaderHeight = mCrossfaderView.getMeasuredHeight();
        int crossFaderWidth = mCrossfaderView.getMeasuredWidth();
        int leftCrossPosition = width;
        int crossPosTop = height;
        ViewGroup.MarginLayoutParams crossfaderMarginParam = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        // The crossfader is centred at the bottom, and the same rectangle is then passed to
        // tutoView, which onMeasure assigned before this pass.
        mCrossfaderView.layout(
                (leftCrossPosition - crossFaderWidth) >> 1,
                crossPosTop - crossFaderHeight - crossfaderMarginParam.bottomMargin,
                (leftCrossPosition + crossFaderWidth) >> 1,
                crossPosTop - crossfaderMarginParam.bottomMargin
        );

        ((CrossDJActivity) getContext()).tutoView.setCrossfaderZone(
                (leftCrossPosition - crossFaderWidth) >> 1,
                crossPosTop - crossFaderHeight - crossfaderMarginParam.bottomMargin,
                (leftCrossPosition + crossFaderWidth) >> 1,
                crossPosTop - crossfaderMarginParam.bottomMargin
        );

        // getHeight() is read after the layout call above, so it equals the crossfader's measured
        // height.
        int crossfaderSpace = crossfaderMarginParam.topMargin + crossfaderMarginParam.bottomMargin + mCrossfaderView
                .getHeight();

        if (CrossDJActivity.sIsLayoutTablet) {
            // On tablets the mixer sits right above the crossfader, and the more button is centred under the switcher
            int mixerTopPosition = height - crossfaderSpace;
            int measuredHeight = mMixerTabletView.getMeasuredHeight();
            mMixerTabletView.layout(0, mixerTopPosition - measuredHeight,
                    width, mixerTopPosition);

            int height2 = mMixerTabletView.getMeasuredHeight();

            ViewGroup.MarginLayoutParams btnMoreLayoutParams = (MarginLayoutParams) mBtnMore.getLayoutParams();
            final int btnMoreWidth = mBtnMore.getMeasuredWidth();
            // Its top stacks the top area, the switcher row and the button's top margin, e.g. 200
            // + 80 + 10 = 290.
            mBtnMore.layout(
                    (width - btnMoreWidth) >> 1,
                    mBtnSwitcherLayout.getMeasuredHeight() + stpySpace + btnMoreLayoutParams.topMargin,
                    (width + btnMoreWidth) >> 1,
                    stpySpace + mBtnSwitcherLayout.getMeasuredHeight() + btnMoreLayoutParams.topMargin + mBtnMore
                            .getMeasuredHeight()
            );
        }

        // Starts below the top bar plus its top margin on both devices; onMeasure left the top
        // bar, crossfader and mixer space out of its height.
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
        mMoreViewContainer.layout(layoutParams.leftMargin,
                mMeasuredTopBarHeight + layoutParams.topMargin,
                layoutParams.leftMargin + mMoreViewContainer.getMeasuredWidth(),
                mMeasuredTopBarHeight + layoutParams.topMargin + mMoreViewContainer.getMeasuredHeight());

        mDynamicTutoView.layout(0, 0, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are read and later passed to setMeasuredDimension, so the spec modes
        // are ignored and this view always takes the full offered size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int measuredMixerSapce = 0;

        if (CrossDJActivity.sIsLayoutTablet) {
            measuredMixerSapce = getResources().getDimensionPixelSize(R.dimen.mixerSpace);
        }
        //the waveForm view will be measure at the end
        //We got to measure beforeHand the player_fragment_container, because it's always full screen
        measureChildWitchExactSize(mPlayerFragmentContainer, width, height);

        //Top bar and bottom mixer heights, both capped by the control bar max height
        int controlBarMaxHeight = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);
        // For example, a height of 1000 gives 240, which a 200 px cap cuts to 200; the bottom
        // strip is 15%, so 150.
        mMeasuredTopBarHeight = (int) (height * 0.24f);
        if (mMeasuredTopBarHeight > controlBarMaxHeight) {
            mMeasuredTopBarHeight = controlBarMaxHeight;
        }
        int measuredMixerWith = (int) (height * 0.15f);
        if (measuredMixerWith > controlBarMaxHeight) {
            measuredMixerWith = controlBarMaxHeight;
        }

        // Installs the overlay as the activity's tutoView on the first pass only; getContext()
        // must be a CrossDJActivity or the cast throws.
        if (((CrossDJActivity) getContext()).tutoView == null)
            ((CrossDJActivity) getContext()).tutoView = (DynamicTutoView) mDynamicTutoView;

        ((CrossDJActivity) getContext()).tutoView.setCollectionBtnZone(mMeasuredTopBarHeight);

        ViewGroup.MarginLayoutParams syncLayoutParam = (MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        // Its width leaves a top-bar-sized gap on each side, and its height is the top bar minus
        // its own margins, so its outer height equals mMeasuredTopBarHeight.
        measureChildWitchExactSize(mSyncBeatmatcherView, width - mMeasuredTopBarHeight * 2,
                mMeasuredTopBarHeight - syncLayoutParam.topMargin - syncLayoutParam.bottomMargin);


        // Must follow the sync measure, because its exact height is the sync view's measured
        // height minus getMeasuredSyncMeterSize(); its width follows its params with this view's
        // horizontal padding.
        if(recordBtn != null){
            final ViewGroup.LayoutParams layoutParams = recordBtn.getLayoutParams();
            int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, this.getPaddingLeft() + this.getPaddingRight(), layoutParams.width);
            int syncMeterHeight = mSyncBeatmatcherView.getMeasuredSyncMeterSize();
            int height3 = mSyncBeatmatcherView.getMeasuredHeight() - syncMeterHeight;
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height3, MeasureSpec.EXACTLY);
            recordBtn.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }

        // Measured before the phone branch, which subtracts this height.
        final int measuredBtnSwitch = measureButtonSwitchLayoutAndGiveHeight();

        measureChild(mBtnMore, widthMeasureSpec, heightMeasureSpec);

        measureChild(mBtnWaveOrStore, widthMeasureSpec, heightMeasureSpec);

        if (CrossDJActivity.sIsLayoutTablet) {
            measuredMixerSapce = getResources()
                    .getDimensionPixelSize(R.dimen.mixerSpace);
            measureChildWitchExactSize(mMixerTabletView, width, measuredMixerSapce);

        } else {
            final int measuredBtnSamplerView = measureButtonSamplerViewAndGiveHeight();
            // Free height for the vumeter and slider: height minus top bar, bottom strip, switcher
            // and sampler button, e.g. 1000 - 200 - 150 - 80 - 100 = 470.
            int measuredVerticalSpace = height - mMeasuredTopBarHeight - measuredMixerWith - measuredBtnSwitch -
                    measuredBtnSamplerView;
            measureVumeter(measuredVerticalSpace);
            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != View.GONE) {
                ViewGroup.MarginLayoutParams samplerMarginLayoutParam = (MarginLayoutParams) mVolumeSampler.getLayoutParams();
                int volSamplerWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, samplerMarginLayoutParam.width);
                int volSamplerHeightSpec = MeasureSpec.makeMeasureSpec(measuredVerticalSpace, MeasureSpec.EXACTLY);
                mVolumeSampler.measure(volSamplerWidthSpec, volSamplerHeightSpec);
            }
        }

        // The crossfader box is 30% of the width by the bottom-strip height, and it must be
        // measured before moreSpace reads its measured height.
        measureCrossfader((int) (width * 0.3f), measuredMixerWith);

        final int moreSpace = mMeasuredTopBarHeight + mCrossfaderView.getMeasuredHeight() + getPaddingTop() +
                getPaddingBottom() + measuredMixerSapce;
        // MATCH_PARENT with these paddings yields the parent size minus them, floored at zero;
        // this shrinks the height to what is left beside the top bar, crossfader and mixer.
        widthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, this.getPaddingLeft() + this.getPaddingRight(), LayoutParams.MATCH_PARENT);
        heightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, moreSpace, LayoutParams.MATCH_PARENT);
        mMoreViewContainer.measure(widthMeasureSpec, heightMeasureSpec);


        measureChildWitchExactSize(mDynamicTutoView, width, height);

        // Waveforms get what remains between the top bar, the bottom strip and any tablet mixer,
        // e.g. 1000 - 200 - 150 - 0 = 650 on a phone, and the width minus their side margins.
        int waveFormViewHeight = height - mMeasuredTopBarHeight - measuredMixerWith - measuredMixerSapce;
        ViewGroup.MarginLayoutParams waveLayoutMLP = (MarginLayoutParams) mWaveformsView.getLayoutParams();
        int waveFormViewWidth = width - waveLayoutMLP.leftMargin - waveLayoutMLP.rightMargin;
        measureChildWitchExactSize(mWaveformsView, waveFormViewWidth, waveFormViewHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
