/*
 * Builds the mixer strip for one deck: a gain slider, low, mid and high EQ sliders, a vumeter and
 * a cue monitor button. Slider moves go to the shared session mixer using the parameter kept in
 * each slider's tag, while values coming back from the mixer reach the sliders and monitorListener
 * through listeners registered by method name. Those mixer listeners are removed before a session
 * mode change and registered again after it, and the mode listener itself is tied to window
 * attachment. onFinishInflate must run before the setters, and setPlayerIdx is what tags the
 * sliders and attaches their listeners.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixMixer.ListenableParam;
import com.evlevan.common.djmix.IMixMixer.Parameters;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.Vumeter;

public class MixerView extends LinearLayout implements CrossSlider.OnCrossSliderChangeListener, MixSession.ModeListener {

    /**
     * 0 selects the deck A parameters everywhere in this class; any other value selects deck B.
     */
    private int PlayerIdx = 0;
    private ImageButton monitorButton = null;
    /**
     * Local copy of the cue state: flipped on a click and overwritten whenever the mixer reports
     * the state.
     */
    boolean isMonitoring = false;

    private CrossSlider volSlider = null;
    private CrossSlider lowSlider = null;
    private CrossSlider midSlider = null;
    private CrossSlider hiSlider = null;

    public MixerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MixerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only sends the new state to the mixer; the button's selected look changes when the mixer
     * reports back through monitorListener.
     */
    private void switchMonitoring() {
        isMonitoring = !isMonitoring;
        MixSession.getDjMixInstance().mixer().setMixerParameter((PlayerIdx == 0) ? IMixMixer.Parameters.MONITOR_A : IMixMixer.Parameters.MONITOR_B, isMonitoring ? 1.0 : 0.0);
    }

    @Override
    public void modeHasChanged() {
        // Pairs with modeWillChange: mixer listeners are removed before a mode switch and added
        // again once it has happened.
        registerNativeListeners();
    }

    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    /**
     * Reached through the "monitorListener" name registered below; any nonzero value counts as
     * monitoring on.
     */
    public void monitorListener(int isMonitoring) {
        this.isMonitoring = isMonitoring != 0;
        monitorButton.setSelected(this.isMonitoring);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Mode callbacks arrive only while the view is attached; onDetachedFromWindow removes the
        // listener again.
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every control is looked up here, once inflation is done, so the fields exist before
        // setPlayerIdx or the other setters use them.
        volSlider = (CrossSlider) findViewById(R.id.gainSlider);
        lowSlider = (CrossSlider) findViewById(R.id.eqLowSlider);
        midSlider = (CrossSlider) findViewById(R.id.eqMidSlider);
        hiSlider = (CrossSlider) findViewById(R.id.eqHiSlider);
        monitorButton = (ImageButton) findViewById(R.id.cueMonitorButton);
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider sender, double newProgress) {
        // The tag holds the mixer parameter set in setPlayerIdx, so this one handler serves all
        // four sliders.
        IMixMixer.Parameters paramTag = (Parameters) sender.getTag();
        MixSession.getDjMixInstance().mixer().setMixerParameter(paramTag, newProgress);
    }

    protected void registerNativeListeners() {
        // Each target is registered for the value matching its role and deck, e.g. BASS_A for
        // lowSlider when PlayerIdx is 0; the string names the method to call on that target.
        ListenableParam listenableParam = (PlayerIdx == 0) ? ListenableParam.VOLUMEA : ListenableParam.VOLUMEB;
        MixSession.getDjMixInstance().mixer().registerListener(listenableParam, "progressListener", volSlider);

        listenableParam = (PlayerIdx == 0) ? ListenableParam.BASS_A : ListenableParam.BASS_B;
        MixSession.getDjMixInstance().mixer().registerListener(listenableParam, "progressListener", lowSlider);

        listenableParam = (PlayerIdx == 0) ? ListenableParam.MID_A : ListenableParam.MID_B;
        MixSession.getDjMixInstance().mixer().registerListener(listenableParam, "progressListener", midSlider);

        listenableParam = (PlayerIdx == 0) ? ListenableParam.TREBLE_A : ListenableParam.TREBLE_B;
        MixSession.getDjMixInstance().mixer().registerListener(listenableParam, "progressListener", hiSlider);

        listenableParam = (PlayerIdx == 0) ? ListenableParam.CUE_MONITOR_A : ListenableParam.CUE_MONITOR_B;
        MixSession.getDjMixInstance().mixer().registerListener(listenableParam, "monitorListener", this);
    }

    public void setHideMixerThumbs(boolean hideThumb) {
        // The gain slider keeps its place and only hides its thumb, while the three EQ rows
        // disappear entirely.
        volSlider.hideThumb(hideThumb);

        View lowView = this.findViewById(R.id.lowSliderAndLabel);
        View midView = this.findViewById(R.id.midSliderAndLabel);
        View hiView = this.findViewById(R.id.hiSliderAndLabel);

        // Any of the three rows missing from the layout is skipped.
        if (lowView != null)
            lowView.setVisibility(hideThumb ? View.GONE : View.VISIBLE);
        if (midView != null)
            midView.setVisibility(hideThumb ? View.GONE : View.VISIBLE);
        if (hiView != null)
            hiView.setVisibility(hideThumb ? View.GONE : View.VISIBLE);

        // Any earlier external-mixer label is removed first, so repeated calls leave at most one.
        View child = findViewWithTag("Label_externalMixer");
        if (child != null) {
            this.removeView(child);
        }
        if (hideThumb) {
            TextView view = new TextView(getContext());
            view.setTag("Label_externalMixer");
            view.setText(R.string.external_mixer_mode);
            view.setTextColor(0xffffffff);
            // Width 0 with weight 70 lets the weight alone decide the label's share of the strip.
            LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 70;
            view.setGravity(Gravity.CENTER);
            view.setLayoutParams(layoutParams);
            // Index 1 places the label right after the first child.
            addView(view, 1);
        }
    }

    public void setPlayerIdx(int playerIdx) {
        this.PlayerIdx = playerIdx;
        // Tags are set before the change listeners below are attached, since
        // onSliderProgressWillChange reads them.
        volSlider.setTag(PlayerIdx == 0 ? Parameters.VOLUME_A : Parameters.VOLUME_B);
        lowSlider.setTag(PlayerIdx == 0 ? Parameters.EQ_BASS_A : Parameters.EQ_BASS_B);
        midSlider.setTag(PlayerIdx == 0 ? Parameters.EQ_MID_A : Parameters.EQ_MID_B);
        hiSlider.setTag(PlayerIdx == 0 ? Parameters.EQ_TREBBLE_A : Parameters.EQ_TREBBLE_B);
        final int color = ThemeUtils.getPlayerColor(playerIdx);

        lowSlider.setPlayerIdx(PlayerIdx);
        midSlider.setPlayerIdx(PlayerIdx);
        hiSlider.setPlayerIdx(PlayerIdx);

        Vumeter meter = (Vumeter) findViewById(R.id.playerMeter);
        meter.setVolumeColor(color);
        // Deck 0 feeds vumeter slot 1 and any other deck slot 2. If this hookup throws, for
        // instance when the context is not a CrossDJActivity, the method returns here and the
        // layout order, slider listeners, touch handlers and monitor click are never set.
        try {
            ((CrossDJActivity) getContext()).volumesListener.setVumeter(PlayerIdx == 0 ? 1 : 2, meter);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Deck 1 mirrors the strip: the gain layout moves to the end and the spacer to the front,
        // and the monitor button is removed and not added back here.
        if (PlayerIdx == 1) {
            View volume = findViewById(R.id.gainSliderLayout);
            View spacer = findViewById(R.id.mixSpacer);
            removeView(volume);
            removeView(spacer);
            removeView(monitorButton);
            this.addView(volume);
            this.addView(spacer, 0);
        } else {

            // Only deck 0 reports its control positions to the tutorial overlay.
            volSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    // The zone is in window coordinates: origin from getLocationInWindow, size
                    // from the new bounds; a slider at window (100, 200) with left 10, right 60,
                    // top 0, bottom 300 gives (100, 200, 150, 500).
                    int[] coos = new int[2];
                    v.getLocationInWindow(coos);
                    ((CrossDJActivity) getContext()).tutoView.setVolumeZone(coos[0], coos[1], coos[0] + (right - left), coos[1] + (bottom - top));
                }
            });


            hiSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    int[] coos = new int[2];
                    v.getLocationInWindow(coos);
                    ((CrossDJActivity) getContext()).tutoView.setHiEqZone(coos[0], coos[1], coos[0] + (right - left), coos[1] + (bottom - top));
                }
            });
            midSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    int[] coos = new int[2];
                    v.getLocationInWindow(coos);
                    ((CrossDJActivity) getContext()).tutoView.setMidEqZone(coos[0], coos[1], coos[0] + (right - left), coos[1] + (bottom - top));
                }
            });
            lowSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    int[] coos = new int[2];
                    v.getLocationInWindow(coos);
                    ((CrossDJActivity) getContext()).tutoView.setLowEqZone(coos[0], coos[1], coos[0] + (right - left), coos[1] + (bottom - top));
                }
            });
            monitorButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom) {
                    int[] coos = new int[2];
                    v.getLocationInWindow(coos);
                    Rect rect = new Rect(coos[0], coos[1], coos[0] + (right - left), coos[1] + (bottom - top));
                    ((CrossDJActivity) getContext()).tutoView.setMonitorBtnZone(rect);
                }
            });
        }

        volSlider.setOnCrossSliderChangeListener(this);
        lowSlider.setOnCrossSliderChangeListener(this);
        midSlider.setOnCrossSliderChangeListener(this);
        hiSlider.setOnCrossSliderChangeListener(this);

        Context context = getContext();
        // Only the gain slider's touch listener gets the extra true argument.
        CrossSlider.OnBlockingSliderTouchListener volListener = new CrossSlider.OnBlockingSliderTouchListener(context, volSlider, true);
        CrossSlider.OnBlockingSliderTouchListener lowListener = new CrossSlider.OnBlockingSliderTouchListener(context, lowSlider);
        CrossSlider.OnBlockingSliderTouchListener midListener = new CrossSlider.OnBlockingSliderTouchListener(context, midSlider);
        CrossSlider.OnBlockingSliderTouchListener hiListener = new CrossSlider.OnBlockingSliderTouchListener(context, hiSlider);

        volSlider.setOnTouchListener(volListener);
        lowSlider.setOnTouchListener(lowListener);
        midSlider.setOnTouchListener(midListener);
        hiSlider.setOnTouchListener(hiListener);

        monitorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMonitoring();
            }
        });
    }

    public void setShowMonitorButton(boolean visible) {
        // Does nothing before onFinishInflate has found the button.
        if (monitorButton != null) {
            if (visible) {
                monitorButton.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                // addRule with 0 clears ALIGN_PARENT_TOP, so the gain slider, and the meter below,
                // sit under the monitor button instead of at the top.
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                param.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
                param = (RelativeLayout.LayoutParams) this.findViewById(R.id.playerMeter).getLayoutParams();
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                param.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
            } else {
                monitorButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                // With the button gone, both views are pinned to the parent's top again.
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                param.addRule(RelativeLayout.BELOW);
                param = (RelativeLayout.LayoutParams) this.findViewById(R.id.playerMeter).getLayoutParams();
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                param.addRule(RelativeLayout.BELOW);
            }
        }
    }

    protected void unRegisterNativeListeners() {
        // Removes by target object the same five targets added in registerNativeListeners.
        MixSession.getDjMixInstance().mixer().unRegisterListener(volSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(hiSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(lowSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(midSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
    }
}
