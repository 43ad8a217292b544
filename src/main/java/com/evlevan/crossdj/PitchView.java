/*
 * Lays out one deck's pitch slider and draws a round LED beside it. A slider move is scaled by the
 * pitch range and sent to the mix player as that deck's PITCH_VALUE parameter. The player calls
 * pitchListener back with the actual pitch, which is mapped back to slider progress, LED colour
 * and a percent label. setPlayerIdx must run before layout, sizing or any pitch callback, since
 * only it looks up freqSlider. Native listener registration follows the mix session's mode
 * changes, and the range follows the "pitch_slider_range" preference.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class PitchView extends RelativeLayout implements
        CrossSlider.OnCrossSliderChangeListener,
        MixSession.ModeListener {
    private CrossSlider freqSlider;
    private int ledColor;
	/**
	 * Defines to which player is associated the pitch view. (0 == left, 1== right)
	 */
	private int PlayerIdx = 0;

    private Paint ledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ledCenterX, ledCenterY, ledRadius;

	/**
	 * Fraction of the full pitch that the slider's half-travel covers: a range of 16 becomes 0.16.
	 * It stays at 0.001 until setPitchRange runs.
	 */
	protected double pitchRangeFactor = 0.001;

    /**
     * Last pitch reported by the player, where 1 means no change; it is replayed when the range
     * changes.
     */
    private double currentPitchValue = 1d;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, and is used to
     * post label updates from other threads.
     */
    private Handler mGuiHandler = new Handler();

    public PitchView(Context context) {
        this(context, null);
    }

    public PitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ViewGroups skip onDraw by default, and the LED would never be painted without this.
        setWillNotDraw(false);
    }

    @Override
    public void modeHasChanged() {
		registerNativeListeners();
    }

    @Override
    public void modeWillChange() {
		unRegisterNativeListeners();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(ledCenterX, ledCenterY, ledRadius, ledPainter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // onSizeChanged runs inside layout before onLayout, so on each layout pass this
        // slider-middle position replaces the value set there.
        ledCenterY = freqSlider.getTop() + freqSlider.getHeight() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Averages the full height with the space above the slider. For example, h=200, measured
        // height 150 and bottom padding 10 give (200+40)/2 = 120.
        ledCenterY = (h + (h - freqSlider.getMeasuredHeight() - freqSlider.getCrossPaddingBottom())) / 2;

        ledRadius = getResources().getDimension(R.dimen.pitch_led_radius);

        float space = getResources().getDimension(R.dimen.pitch_led_space);
        // The left deck gets its LED half a gap from the left edge, and any other index mirrors it
        // from the right edge.
        if (PlayerIdx == 0) {
            ledCenterX = space / 2;
        } else {
            ledCenterX = w - space / 2;
        }
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider slider, double value) {
        IMixPlayer.Parameters parameter = (IMixPlayer.Parameters) slider.getTag();
		// Scales the offset from the slider centre .5 by the range. For example, value .75 with
		// factor .16 gives .25*.16+.5 = .54.
		MixSession.getDjMixInstance().player().setPlayerParameter(PlayerIdx, parameter, (value - .5) * pitchRangeFactor + .5);
    }


    public void pitchListener(double pitchValue) {
        this.currentPitchValue = pitchValue;
		// Turns the player's pitch into a slider fraction: 1.0 gives .5, and 1.08 gives .46,
		// through a float cast.
		double pitch = (float) ((2 - pitchValue) / 2);
        // Undoes the range scaling and clamps to [0,1]. For example, .46 with factor .16 gives
        // -.04/.16+.5 = .25, which is progress 250 of 1000.
        pitch = Math.min(Math.max(0.0, (pitch - .5) * (1 / pitchRangeFactor) + .5), 1.0);
        // Shows the deck colour only within ±.005 of centre, meaning near zero pitch, and black
        // otherwise.
        if (pitch > .495 && pitch < .505) {
            ledPainter.setColor(ledColor);
        } else {
            ledPainter.setColor(0xFF000000);
        }
        freqSlider.setProgress((int) (pitch * 1000));
        // English symbols force '.' as the decimal mark. A pitch of 1.08 is shown as "8.0 %".
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance();
        formatter.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
        formatter.applyPattern("#0.0");
        final String pitchpercentString = formatter.format((pitchValue - 1d) * 100) + " %";
        // On the main thread the label and redraw happen at once. Elsewhere the redraw goes
        // through postInvalidate and the label through the GUI handler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            freqSlider.setTextToDisplay(pitchpercentString);
            invalidate();
        } else {
            postInvalidate();

            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    freqSlider.setTextToDisplay(pitchpercentString);
                }
            });
        }
    }


    protected void registerNativeListeners() {

		// The string matches the public method pitchListener, so keep the two in step.
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx,
                IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
    }

    public void registerToPitchRangeChanges() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        // With no stored value the range is 16, giving a factor of 0.16.
        int pitchRange = preferences.getInt("pitch_slider_range", 16);
        setPitchRange(pitchRange);
    }

    @Override
    public void setBackgroundResource(int resid) {
        //save padding
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        super.setBackgroundResource(resid);

        //reapply padding
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    protected void unRegisterNativeListeners() {

		MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx,this);
    }

    public void unRegisterToPitchRangeChanges() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("pitch_slider_range")) {
                int pitchRange = sharedPreferences.getInt(key, 16);

                setPitchRange(pitchRange);
            }
        }
    };

    public void setPitchRange(int pitchRange) {
        // The range is a percentage: 8 becomes 0.08.
        pitchRangeFactor = pitchRange / 100.0;

        //force update for new range
        pitchListener(currentPitchValue);
    }

    /**
     * Define the associated PLAYER_INDEX
     * @param idx the idx of the player (PitchView.PlayerIdx) 0 == left, 1== right
     */
    public void setPlayerIdx (int idx) {
	    PlayerIdx = idx;
	    // Every later slider use depends on this lookup.
	    freqSlider = (CrossSlider) findViewById(R.id.pitchSlider);
	    // onSliderProgressWillChange reads this tag back as the parameter to set.
	    freqSlider.setTag(IMixPlayer.Parameters.PITCH_VALUE);
	    freqSlider.setOnCrossSliderChangeListener(this);
        freqSlider.setPlayerIdx(idx);
	    // The right deck mirrors both the slider and its label.
	    if(PlayerIdx == 1) {
            Utils.invertLeftToRightLayout(freqSlider);
            Utils.invertLeftToRightLayout(findViewById(R.id.labelPitch));
        }

        ledColor = ThemeUtils.getPlayerColor(idx);
        ledPainter.setColor(ledColor);

		CrossSlider.OnBlockingSliderTouchListener sliderTouchListener = new CrossSlider.OnBlockingSliderTouchListener (getContext(),freqSlider);
		freqSlider.setOnTouchListener(sliderTouchListener);
    }
}
