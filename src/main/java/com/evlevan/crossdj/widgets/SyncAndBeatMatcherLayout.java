/*
 * Arranges three children found by id: a square sync meter, an optional record button and a beat
 * matcher panel. onMeasure sizes the meter from the height and orientation, capped at 40 dp unless
 * the layout is for tablets, and gives the beat matcher half of the inner height. onLayout puts
 * the meter at top center in landscape or bottom-right in portrait, centers the record button
 * horizontally, and anchors the beat matcher at the left from mid-height down.
 * shouldShowBeatmatcher shows or hides the beat matcher with a fade-in, switches the meter's mode
 * and requests a new layout.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evlevan.crossdj.R;

public final class SyncAndBeatMatcherLayout extends ViewGroup{

    private View beatMatcherLayout;
    private SyncMeter syncMeter;
	private View recordBtn;

    // this object represents whatever animation provided for the transition
    Animation transitionAnimationBeatMatcher = null;
    Animation transitionAnimationSync = null;
    boolean shouldShowBeatMatcher = false;
    public SyncAndBeatMatcherLayout(Context context){
        this(context, null);
    }


    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

	
    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);

        transitionAnimationSync = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        // The same fade-in is loaded twice, so each child has its own Animation instance and
        // cancelling one leaves the other alone.
        transitionAnimationBeatMatcher = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    }

    @Override
    protected void onFinishInflate() {
        // syncMeter and beatMatcherLayout are used without null checks in measure and layout, so
        // the inflated XML must contain both; recordBtn may be missing.
        super.onFinishInflate();

        this.beatMatcherLayout = findViewById(R.id.beatmatcher_layout);
        this.syncMeter = (SyncMeter) findViewById(R.id.sync_meter);
		this.recordBtn = findViewById(R.id.recordFrontButton);
    }

	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left, top, width, height;
        ViewGroup.MarginLayoutParams p;

        {// place syncmeter at bottom right
            p = (ViewGroup.MarginLayoutParams) this.syncMeter.getLayoutParams();

            // The meter is square, so its measured height supplies both sides.
            width = syncMeter.getMeasuredHeight();
            height = width;

            int totalWidth = getWidth();
            int totalHeight = getHeight();

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // In landscape the meter is centered horizontally: total width 300 and meter 80
                // give left 110.
                left = (totalWidth - width) >> 1;
                top = p.topMargin;
				
                this.syncMeter.layout(left, top, left + width, top + height);
            }else{
                // In portrait the meter sits in the bottom-right corner, inside its right and
                // bottom margins.
                left = totalWidth - p.rightMargin- width;
                top = totalHeight - p.bottomMargin - height;

                this.syncMeter.layout(left, top, left + width, top + height);
            }
			
			if(recordBtn!=null) {
				// force centering of record btn, right below the syncmeter size
				this.recordBtn.layout((totalWidth - recordBtn.getMeasuredWidth()) / 2, height, (totalWidth + recordBtn.getMeasuredWidth()) / 2, height + recordBtn.getMeasuredHeight());
			}
        }

        {// place button a center left
            p = (ViewGroup.MarginLayoutParams) beatMatcherLayout.getLayoutParams();

            height = beatMatcherLayout.getMeasuredHeight();
            width = beatMatcherLayout.getMeasuredWidth();

            // The panel starts at half the inner height. With b-t 400 and no padding it starts at
            // 200 plus its top margin, and onMeasure gives it 200 minus its margins.
            top = ((b-t-getPaddingTop()-getPaddingBottom()) >> 1);

            this.beatMatcherLayout.layout(
                    p.leftMargin,
                    top + p.topMargin,
                    width + p.leftMargin,
                    top + p.topMargin + height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int hPadding = paddingTop + paddingBottom;

        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int internalHeight = maxHeight - hPadding;

        ViewGroup.MarginLayoutParams syncLayoutParams = (ViewGroup.MarginLayoutParams) syncMeter.getLayoutParams();

        {// syncmeter size defined depending on orientation and layout type
           // In portrait the meter's side is half the full spec height, with padding still
           // included.
           int syncMeterDimen = maxHeight>>1;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                syncMeterDimen = internalHeight - syncLayoutParams.bottomMargin - syncLayoutParams.topMargin;
            }

            boolean maxLimitSyncMeter = !getResources().getBoolean(R.bool.isLayoutTablet);
            if(maxLimitSyncMeter){
                float density = getResources().getDisplayMetrics().density;
                // 40 dp converted to pixels and rounded: density 2.0 gives 80.
                int maxDimenSyncMeter = (int) ((40.0f * density) + 0.5f);
                if(syncMeterDimen > maxDimenSyncMeter)
                    syncMeterDimen = maxDimenSyncMeter;
            }
            syncMeter.measure(
                    MeasureSpec.makeMeasureSpec(syncMeterDimen, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(syncMeterDimen, MeasureSpec.EXACTLY));
        }

        {//beatmatcher size defined depending on global size
            MarginLayoutParams beatMatcherLayoutParams = (ViewGroup.MarginLayoutParams) beatMatcherLayout.getLayoutParams();

            int beatMatcherHeight = (internalHeight >> 1) - beatMatcherLayoutParams.bottomMargin - beatMatcherLayoutParams.topMargin;

            // Width follows the parent spec and the panel's own width parameter, less its
            // horizontal margins.
            int wSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, beatMatcherLayoutParams.leftMargin + beatMatcherLayoutParams.rightMargin, beatMatcherLayoutParams.width);
            int hSpec = MeasureSpec.makeMeasureSpec(beatMatcherHeight, MeasureSpec.EXACTLY);

            beatMatcherLayout.measure(wSpec, hSpec);
        }
        if (recordBtn != null)
            measureChild(recordBtn, widthMeasureSpec, heightMeasureSpec);
        // This view takes the full spec sizes whatever the spec modes are.
        setMeasuredDimension(maxWidth, maxHeight);
    }


    public int getMeasuredSyncMeterSize() {
        // The meter is square, so its width is also its height.
        return syncMeter.getMeasuredWidth();
    }


    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children get MarginLayoutParams, so the casts in onMeasure and onLayout hold for
        // children inflated from XML.
        return new MarginLayoutParams(getContext(), attrs);
    }


    public void shouldShowBeatmatcher(boolean show){
        // Cancelling first stops a fade still running from an earlier call before the new state
        // applies.
        shouldShowBeatMatcher = show;
        // cancel any previous change
        transitionAnimationBeatMatcher.cancel();

        if(show){
            // make the beatmatcher visible and fade it in
            beatMatcherLayout.setVisibility(VISIBLE);
            beatMatcherLayout.startAnimation(transitionAnimationBeatMatcher);
        }

        else
            beatMatcherLayout.setVisibility(View.GONE);
        // switch the sync viewtype
        syncMeter.setSyncMeterForBeatMatcher(show);
        // animate and make it fade in at the same time
        transitionAnimationSync.cancel();
        // The meter fades in whether the beat matcher is being shown or hidden.
        syncMeter.startAnimation(transitionAnimationSync);
        // request a layout relayout
        requestLayout();
    }

}
