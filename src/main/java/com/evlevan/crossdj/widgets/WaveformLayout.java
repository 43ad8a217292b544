/*
 * Turns touches on one player's waveform into scratch or pitch-bend commands for the mix engine,
 * and hosts the beatgrid editing buttons and pinch zoom. onFinishInflate must run before
 * setPlayerIdx, because setPlayerIdx styles the child views it looked up, hooks seven of them to
 * onTouch and builds the two bend gradients. modeHasChanged registers this view with the waveform
 * and player APIs under the method names timeRangeChanged and pitchBendChange, which set
 * mMsPerPixelRatio and mCurrentBendValue for scratching and drawing. Preference values are read at
 * construction and on attach, then kept current by onSharedPreferenceChanged while attached.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.MainThread;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class WaveformLayout extends RelativeLayout implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, SharedPreferences.OnSharedPreferenceChangeListener, MixSession.ModeListener {

    /**
     * Static, so one value is shared by every instance; in managePitchBend it chooses a bend
     * proportional to finger offset (true) or a full-strength bend in the finger's direction
     * (false).
     */
    public static boolean sIsBendProgressive = false;
    /**
     * The no-argument Handler uses the looper of the thread that builds the view; it posts bend UI
     * updates and schedules every IncreaseRatioRunnable.
     */
    Handler mainHandler = new Handler();
    private View editBeatgridBtn;
    private View moreEditBeatgridBtn;
    private View restoreBeatgridBtn;
    private View firstLayout;
    private View secondLayout;
    private int mPlayerIdx;
    /**
     * Set on ACTION_DOWN in onTouch and cleared on up or cancel; while set, a second button press
     * is ignored and the current repeat keeps running.
     */
    private boolean isButtonPressed = false;
    /**
     * The only repeat allowed to keep going: IncreaseRatioRunnable.run stops once this points
     * elsewhere, so nulling or replacing it stops an older repeat.
     */
    private Runnable mRepeatRunnable;
    private boolean shouldShowBeatgridEdition = false;
    private boolean isPinchAllowed = false;
    float mScaleRatio = 3.f;
    /**
     * Milliseconds of track per horizontal pixel; it stays 0 until timeRangeChanged sees a
     * positive width, so earlier scratch moves send a zero offset.
     */
    private double mMsPerPixelRatio = 0.;
    private boolean mIsInBendMode = false;
    /**
     * Its sign picks the gradient drawn in onDraw (positive right half, negative left half); zero
     * draws none and drops the hardware layer.
     */
    private float mCurrentBendValue = 0.f;
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    /**
     * Fraction derived from the "pitch_bend" preference given in percent, e.g. the default 4
     * becomes 0.04.
     */
    private double mBendMaxValue;
    /**
     * X of the previous scratch event, so each ACTION_MOVE sends only the distance moved since the
     * last event.
     */
    private float mLastStartPosition;

    /**
     * This constructor is called when this view is created through code.
     *
     * @param context the context in which the view is created
     */
    public WaveformLayout(Context context) {
        this(context, null);
    }

    /**
     * This constructor is called when this view is created through xml.
     *
     * @param context the context in which the view is created
     * @param attrs   the attributes defined in xml layout
     */
    public WaveformLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This constructor is called when this view is created through xml and style is specified
     *
     * @param context  the context in which the view is created
     * @param attrs    the attributes defined in xml layout
     * @param defStyle the default style to apply to this view
     */
    public WaveformLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This view is the detector's listener, so onScale, onScaleBegin and onScaleEnd receive
        // its callbacks; the field is declared near the end of the class.
        mSgd = new ScaleGestureDetector(context, this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read here because onFinishInflate, which runs before any preference callback, uses it to
        // decide whether the edit button may stay visible.
        shouldShowBeatgridEdition = preferences.getBoolean("beatgrid_edit", false);
        isPinchAllowed = preferences.getBoolean("waveform_zoom", false);
        // A ViewGroup skips onDraw by default; clearing that flag lets onDraw paint the bend
        // gradients.
        setWillNotDraw(false);
    }

    /**
     * Uses a hardware layer only while a bend is nonzero, then redraws directly on the main thread
     * or through postInvalidate from any other thread.
     */
    @MainThread
    private void changePitchBendUI() {
        if (mCurrentBendValue == 0) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Builds a selector from two mutated copies of one shape: a player-colored stroke for the
     * normal state and a grey stroke when selected or pressed. mutate() keeps the stroke changes
     * off other users of the same resource. The first matching state wins, so the empty state set
     * has to be added last as the fallback.
     */
    private StateListDrawable constructStateListDrawable(@DrawableRes int drawable) {
        GradientDrawable shape = (GradientDrawable) getResources().getDrawable(drawable).mutate();
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.buttonBorder);
        shape.setStroke(strokeWidth, ThemeUtils.getPlayerColor(mPlayerIdx));
        Drawable inset = new InsetDrawable(shape, getResources().getDimensionPixelSize(R.dimen.default_inset));

        GradientDrawable invertedShape = (GradientDrawable) getResources().getDrawable(drawable).mutate();
        invertedShape.setStroke(strokeWidth, 0xFF595F69);
        InsetDrawable invertedInset = new InsetDrawable(invertedShape, getResources().getDimensionPixelSize(R.dimen.default_inset));

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, invertedInset);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, invertedInset);
        stateListDrawable.addState(new int[]{}, inset);

        return stateListDrawable;
    }

    /**
     * Always hides both panels plus the more and restore buttons; passing false also deselects and
     * hides the edit button, while true leaves it as it is.
     */
    private void hideBeatgridLayout(boolean invisibleEditBtn) {
        moreEditBeatgridBtn.setVisibility(GONE);
        restoreBeatgridBtn.setVisibility(GONE);
        firstLayout.setVisibility(GONE);
        secondLayout.setVisibility(GONE);
        if (!invisibleEditBtn) {
            editBeatgridBtn.setSelected(false);
            editBeatgridBtn.setVisibility(GONE);
        }
    }

    /**
     * A negative value means release and resets the bend to 0. Otherwise x is mapped around the
     * view center: width 1000 and x 750 give center 500 and factor 0.5, so a max of 0.04 sends
     * 0.02 progressively or 0.04 otherwise. x 250 gives -0.5, and x exactly at the center gives 0
     * in both modes.
     */
    private void managePitchBend(float value) {
        if (value < 0) {
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, 0.);
        } else {
            float center = getWidth() >> 1;
            float factor = (value - center) / center;


            if (sIsBendProgressive) {
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, mBendMaxValue * factor);
            } else {
                //New value is in [-1;1]
                //Here we only have a negative or a positive value
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, mBendMaxValue * Math.signum(factor));
            }
        }
    }

    /**
     * Ignored outside bend mode; the stored value is applied at once on the main thread, or posted
     * through mainHandler from any other thread.
     */
    private void pitchBendChange(float newValue) {
        if (!mIsInBendMode) return;
        mCurrentBendValue = newValue;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            changePitchBendUI();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    changePitchBendUI();
                }
            });
        }
    }

    /**
     * Cycles the panels through three states: none shown, then the first panel plus the more and
     * restore buttons, then the second panel, then the first again. On each switch the more button
     * is re-anchored to the right of whichever panel is visible; a new RIGHT_OF rule replaces the
     * previous one.
     */
    private void switchLayoutVisibility() {

        boolean splitted = firstLayout.getVisibility() == VISIBLE;
        boolean more = secondLayout.getVisibility() == VISIBLE;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moreEditBeatgridBtn.getLayoutParams();


        if (!splitted && !more) {
            moreEditBeatgridBtn.setVisibility(VISIBLE);
            restoreBeatgridBtn.setVisibility(VISIBLE);
            firstLayout.setVisibility(VISIBLE);
            secondLayout.setVisibility(GONE);
        } else if (splitted) {
            firstLayout.setVisibility(GONE);
            secondLayout.setVisibility(VISIBLE);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.secondEditBeatgridLayout);
        } else if (more) {
            firstLayout.setVisibility(VISIBLE);
            secondLayout.setVisibility(GONE);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.firstEditBeatgridLayout);
        }
    }

    /**
     * With a beatgrid this advances the panel cycle; without one it hides the panels and keeps the
     * edit button's current visibility.
     */
    public void manageBeatgridEdition(boolean hasBeatGrid, float touchX, double msOffset) {
        if (hasBeatGrid) {
            switchLayoutVisibility();
        } else {
            hideBeatgridLayout(true);
        }
    }

    @Override
    public void modeHasChanged() {
        // Nothing is registered while there are no waveforms; otherwise player 0 listens to the A
        // time range and every other index to the B range.
        if (MixSession.getDjMixInstance().waveforms() == null) return;
        DjMixWaveforms.ListenableParam mixAppParam = mPlayerIdx == 0 ? DjMixWaveforms.ListenableParam.TIME_RANGE_MS_A : DjMixWaveforms.ListenableParam.TIME_RANGE_MS_B;
        MixSession.getDjMixInstance().waveforms().registerListener(mixAppParam, "timeRangeChanged", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCHBEND, "pitchBendChange", this);
    }

    @Override
    public void modeWillChange() {
        // Undoes the registrations made in modeHasChanged before the mode switches.
        if (MixSession.getDjMixInstance().waveforms() == null) return;
        MixSession.getDjMixInstance().waveforms().unRegisterListener(this);
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Reloaded here because the preference listener is registered only while attached, so
        // changes made while detached would otherwise be missed.
        mBendMaxValue = preferences.getInt("pitch_bend", 4) / 100.;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Gradients show only in bend mode; a zero bend value draws neither of them.
        if (!mIsInBendMode) return;
        if (mGradientDrawablePlus != null && mCurrentBendValue > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mGradientDrawableMinus != null && mCurrentBendValue < 0) {
            mGradientDrawableMinus.draw(canvas);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups must happen before setPlayerIdx, which dereferences the fields; the
        // initial hide uses the preference read in the constructor.
        firstLayout = findViewById(R.id.firstEditBeatgridLayout);
        secondLayout = findViewById(R.id.secondEditBeatgridLayout);
        moreEditBeatgridBtn = findViewById(R.id.moreEditBeatgrid);
        editBeatgridBtn = findViewById(R.id.edit_beatgrid_btn);
        restoreBeatgridBtn = findViewById(R.id.restoreBeatgridBtn);
        hideBeatgridLayout(shouldShowBeatgridEdition);

        moreEditBeatgridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayoutVisibility();
            }
        });

        restoreBeatgridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore takes no amount, so -1 is passed as the value.
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_RESTORE, -1.);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mGradientDrawablePlus != null) {
            // Bounds are in local coordinates: the plus gradient covers the right half and the
            // minus gradient the left half, at full height.
            mGradientDrawablePlus.setBounds((r - l) / 2, 0, r - l, b - t);
        }
        if (mGradientDrawableMinus != null) {
            mGradientDrawableMinus.setBounds(0, 0, (r - l) / 2, b - t);
        }

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        double factor = detector.getScaleFactor();
        // Factors within 1% of 1 return false, so the detector keeps accumulating scale until the
        // change is large enough to forward.
        if ((factor > 0.99 && factor < 1.01)) {
            return false;
        }

        MixSession.getDjMixInstance().waveforms().pinch(detector.getScaleFactor());


        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key, including beatgrid_edit, is ignored while there are no waveforms.
        if (MixSession.getDjMixInstance().waveforms() == null) return;
        if ("beatgrid_edit".equals(key)) {
            boolean shouldShowEditBtn = sharedPreferences.getBoolean(key, false);
            shouldShowBeatgridEdition = shouldShowEditBtn;
            // A callback can arrive before inflation has found the button; the flag is already
            // stored for onFinishInflate.
            if (editBeatgridBtn == null) return;
            if (!shouldShowEditBtn) {
                hideBeatgridLayout(shouldShowEditBtn);
            } else {
                editBeatgridBtn.setVisibility(VISIBLE);
            }

        } else if ("waveform_zoom".equals(key)) {
            isPinchAllowed = sharedPreferences.getBoolean(key, false);
            if (!isPinchAllowed) {
                // Turning zoom off also resets any zoom already applied.
                MixSession.getDjMixInstance().waveforms().resetScale();
            }
        } else if ("pitch_bend".equals(key)) {
            mBendMaxValue = sharedPreferences.getInt("pitch_bend", 4) / 100.;
        }
    }

    /**
     * Handles the seven beatgrid buttons that setPlayerIdx hooked up, one press at a time. Move
     * buttons send ±5 at once and repeat the same step every 150 ms at first. Stretch buttons send
     * ±0.02 and then repeat with a growing step, starting after 300 ms. Set-downbeat and
     * double/half BPM send a single command. Up or cancel stops any repeat and sends end-editing
     * for every button, including the single-shot ones. Returning true consumes all events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (isButtonPressed) return true;
            isButtonPressed = true;
            v.setSelected(true);
            switch (v.getId()) {
                case R.id.shiftLeftBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, -5.);
                    // The constructor schedules itself and becomes mRepeatRunnable, so no
                    // reference needs to be kept here.
                    new IncreaseRatioRunnable(-5, 1, -5, 150, false);
                    break;
                case R.id.shiftRightBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, 5.);
                    new IncreaseRatioRunnable(5, 1, 5, 150, false);
                    break;
                case R.id.setDownBeatBtn:
                    MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
                    break;
                case R.id.enlargeBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, -0.02);
                    // Ratio 1.1 grows the step each repeat: 0.02 times 1.1 to the 34th power is
                    // about 0.51, so the 34th repeat is clamped to 0.5.
                    new IncreaseRatioRunnable(-0.02, 1.1, -0.5, 300, true);
                    break;
                case R.id.narrowBeatgridBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, 0.02);
                    new IncreaseRatioRunnable(0.02, 1.1, 0.5, 300, true);
                    break;
                case R.id.doubleBpmBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2.);
                    break;
                case R.id.halfBpmBtn:
                    MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5);
                    break;

            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isButtonPressed = false;
            // Clearing both fields makes any pending repeat return without re-posting itself.
            mRepeatRunnable = null;
            v.setSelected(false);
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1.);
        }


        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When zoom is allowed the detector sees every event first, and events during a scale
        // gesture never reach scratch or bend.
        if (isPinchAllowed) {
            mSgd.onTouchEvent(event);
            if (mSgd.isInProgress()) {
                return true;
            }
        }
        // Masking below drops the pointer index, so secondary pointer actions fall through to the
        // default case.
        final int action = event.getAction();
        double sendTime = event.getEventTime();
        float currentPosition = event.getX();
        double changePosition;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (mIsInBendMode) {
                    managePitchBend(currentPosition);
                } else {
                    // Reset on each down so the first move is measured from the touch point, not
                    // from the previous gesture.
                    mLastStartPosition = event.getX();
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0, sendTime);
                }
                return true;


            case MotionEvent.ACTION_MOVE:
                if (mIsInBendMode) {
                    managePitchBend(currentPosition);
                } else {
                    // Pixels moved times ms per pixel: moving right 10 px at 20 ms/px gives 200,
                    // and scratchEvent receives -200, so dragging right sends a negative offset.
                    changePosition = (event.getX() - mLastStartPosition) * mMsPerPixelRatio;
                    mLastStartPosition = event.getX();
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, -changePosition, sendTime);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsInBendMode) {
                    // -1 is the release value that managePitchBend turns into a zero bend.
                    managePitchBend(-1);
                } else {
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0, sendTime);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setBendMode(boolean mIsInBendMode) {
        this.mIsInBendMode = mIsInBendMode;
        // Redraw so onDraw shows or hides the gradient right away.
        invalidate();
    }

    /**
     * Requires onFinishInflate to have run, and casts the edit, downbeat, shift, enlarge and
     * narrow buttons to ImageView. The more button keeps the original selector, and every other
     * button gets its own copy from the constant state so each tracks its own pressed and selected
     * state. Only the seven action buttons are routed to onTouch.
     */
    public void setPlayerIdx(int playerIdx) {
        this.mPlayerIdx = playerIdx;

        StateListDrawable circleStateDrawable = constructStateListDrawable(R.drawable.bg_btn_circle);


        moreEditBeatgridBtn.setBackground(circleStateDrawable);

        Drawable editBeatgrid = getResources().getDrawable(R.drawable.picto_edit_beatgrid_off);
        int defaultInset = getResources().getDimensionPixelSize(R.dimen.default_inset);
        int mediumInset = getResources().getDimensionPixelSize(R.dimen.inset_medium);
        ((ImageView) editBeatgridBtn).setImageDrawable(new InsetDrawable(editBeatgrid, defaultInset));
        editBeatgridBtn.setBackground(circleStateDrawable.getConstantState().newDrawable());


        View doubleBpm = findViewById(R.id.doubleBpmBtn);
        doubleBpm.setBackground(circleStateDrawable.getConstantState().newDrawable());
        doubleBpm.setOnTouchListener(this);

        View halfBpm = findViewById(R.id.halfBpmBtn);
        halfBpm.setBackground(circleStateDrawable.getConstantState().newDrawable());
        halfBpm.setOnTouchListener(this);

        View setDownBeatBtn = findViewById(R.id.setDownBeatBtn);
        Drawable setDownBeatShape = getResources().getDrawable(R.drawable.picto_master_down_beat);
        ((ImageView) setDownBeatBtn).setImageDrawable(new InsetDrawable(setDownBeatShape, mediumInset));
        setDownBeatBtn.setBackground(circleStateDrawable.getConstantState().newDrawable());
        setDownBeatBtn.setOnTouchListener(this);

        View shiftLeftBtn = findViewById(R.id.shiftLeftBeatgridBtn);
        Drawable shiftLeftShape = getResources().getDrawable(R.drawable.picto_shift_left_beat_off);

        ((ImageView) shiftLeftBtn).setImageDrawable(new InsetDrawable(shiftLeftShape, defaultInset));
        shiftLeftBtn.setBackground(circleStateDrawable.getConstantState().newDrawable());
        shiftLeftBtn.setOnTouchListener(this);

        View shiftRightBtn = findViewById(R.id.shiftRightBeatgridBtn);
        Drawable shiftRightShape = getResources().getDrawable(R.drawable.picto_shift_right_beat_off);

        ((ImageView) shiftRightBtn).setImageDrawable(new InsetDrawable(shiftRightShape, defaultInset));
        shiftRightBtn.setBackground(circleStateDrawable.getConstantState().newDrawable());
        shiftRightBtn.setOnTouchListener(this);

        View widenView = findViewById(R.id.enlargeBeatgridBtn);
        Drawable widenShape = getResources().getDrawable(R.drawable.picto_enlarge_beat_off);
        ((ImageView) widenView).setImageDrawable(new InsetDrawable(widenShape, defaultInset));
        widenView.setBackground(circleStateDrawable.getConstantState().newDrawable());
        widenView.setOnTouchListener(this);

        View narrowView = findViewById(R.id.narrowBeatgridBtn);
        Drawable narrowShape = getResources().getDrawable(R.drawable.picto_narrow_beat_off);
        ((ImageView) narrowView).setImageDrawable(new InsetDrawable(narrowShape, defaultInset));
        narrowView.setBackground(circleStateDrawable.getConstantState().newDrawable());
        narrowView.setOnTouchListener(this);

        StateListDrawable restoreBeatgridState = constructStateListDrawable(R.drawable.bg_btn_rounded_rect);

        restoreBeatgridBtn.setBackground(restoreBeatgridState.getConstantState().newDrawable());

        // Both gradients run from the player color to fully transparent, strongest at the outer
        // edge: RIGHT_LEFT starts at the right for a positive bend, LEFT_RIGHT at the left for a
        // negative one.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ThemeUtils.getPlayerColor(mPlayerIdx), 0});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ThemeUtils.getPlayerColor(mPlayerIdx), 0});
    }

    public void timeRangeChanged(double msRange) {
        // A zero width keeps the previous ratio; e.g. 8000 ms across 800 px gives 10 ms per pixel.
        if (getWidth() > 0)
            mMsPerPixelRatio = msRange / getWidth();
    }

    /**
     * Fed only from onTouchEvent, and only while pinch zoom is allowed.
     */
    ScaleGestureDetector mSgd;

    /**
     * Press-and-hold repeater that schedules itself when constructed and re-posts after each run,
     * sending a step that may grow while the delay between runs shrinks.
     */
    private class IncreaseRatioRunnable implements Runnable {
        private final double mRatio;
        private final double mMaxIncrement;
        private final boolean msStretch;
        private double mMsIncrement;
        private long mDelayMs;

        public IncreaseRatioRunnable(double msIncrement, double ratio, double maxIncrement, long delayMs, boolean stretch) {
            this.mMsIncrement = msIncrement;
            this.mRatio = ratio;
            this.mMaxIncrement = maxIncrement;
            this.mDelayMs = delayMs;
            this.msStretch = stretch;
            mRepeatRunnable = this;
            mainHandler.postDelayed(this, delayMs);
        }

        @Override
        public void run() {
            // Runs only while a button is still held and no newer repeat has replaced this one;
            // otherwise it returns without re-posting, which ends the chain.
            if (WaveformLayout.this.isButtonPressed && WaveformLayout.this.mRepeatRunnable == this) {
                mMsIncrement *= this.mRatio;

                // Caps the magnitude and keeps the sign of the maximum; with ratio 1 and max equal
                // to the step, move repeats always send the same 5.
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
                    mMsIncrement = mMaxIncrement;
                }
                // The stretch flag chooses between stretching the grid and moving it.
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, msStretch ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);
                // Delay shrinks by 20% with integer division while above 50 ms: 300, 240, 192,
                // 153, 122, 97, 77, 61, 48, then stays at 48; from 150 it goes 120, 96, 76, 60,
                // 48.
                if (mDelayMs > 50)
                    mDelayMs = 8 * mDelayMs / 10;
                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }
}
