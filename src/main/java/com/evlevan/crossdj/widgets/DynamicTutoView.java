/*
 * Shows a dimming overlay that walks through 21 numbered slides. Each slide darkens the screen
 * except for cut-out zones around controls of other views, then writes a title bar and explanatory
 * text beside those zones. Zone geometry comes in two ways: setter calls from the host, and
 * onLayoutChange callbacks, which record a changed view's window position by its id. Three
 * CrossButton instances (skip, previous, next) are not children: this view positions them in
 * onLayout, paints them after the slide in onDraw and forwards touches to them in
 * dispatchTouchEvent. Previous and next call manageIndex, which moves mCurrentSlideIndex, tells
 * the listeners which host screen each slide needs, then relayouts and redraws; finishTutorial
 * resets the index, restores host state and hides the view.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * As an OnLayoutChangeListener it only records geometry and does not invalidate, so a control that
 * moves appears at its new place in the overlay on the next redraw, typically after a button
 * press.
 */
public final class DynamicTutoView extends View implements View.OnLayoutChangeListener {

    /**
     * Slide numbers are 1-based and must match the case labels in onDraw and manageIndex; adding a
     * slide means raising NUM_SLIDES, adding a drawTutoN method, a case in both switches and a
     * string array loaded in initStrings.
     */
    private static final int INITIAL_SLIDE = 1, NUM_SLIDES = 21; //total slides tuto

    /**
     * Null until setVinylZonePlayerA runs; drawTuto1 clips with it, so that setter has to be
     * called before slide 1 is drawn.
     */
    Path vinylPath;
    /**
     * Holds the caller's Rect itself; the circle path and both pitch-edit zones are derived once
     * in the setter and are not recomputed if the caller changes this Rect later.
     */
    Rect vinylZonePlayerA;
    /**
     * Scratch path shared by drawTuto3 and drawTuto4; each resets it and adds its own rounded
     * rectangle before clipping, so neither depends on what the other left in it.
     */
    Path vinylPitchEditPath = new Path();
    /**
     * Derived in setVinylZonePlayerA as the middle half of the vinyl's width and its upper three
     * quarters; cut out and decorated on slide 3.
     */
    RectF pitchEditZoneA = new RectF();
    /**
     * Derived in setVinylZonePlayerA as the full vinyl width across the band between its upper and
     * lower quarter lines; cut out on slide 4.
     */
    RectF pitchEditZoneB = new RectF();
    /**
     * A single pixel size, used as both width and height of the square cut out at the view's
     * top-left corner on slide 1; half of it also sets the baseline of the two welcome lines.
     */
    int collectionBtnZone;
    /**
     * Shared by every slide; its alignment is mutable state, so each slide sets CENTER or LEFT
     * itself before drawing instead of relying on what the previous slide left behind.
     */
    TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled from onLayoutChange in window coordinates when the view with id playBtn reports a
     * layout.
     */
    Rect playBtnZone = new Rect();
    /**
     * Sync zones are chosen by the reporting CrossButton's player index: index 0 fills A, any
     * other index fills B.
     */
    Rect syncBtnZoneA = new Rect();
    Rect syncBtnZoneB = new Rect();
    Rect syncMeterZone = new Rect();
    /**
     * Built from two separate callbacks: the less-time loop button supplies the left edge, the
     * more-time loop button supplies the right edge, and each keeps the other's side.
     */
    Rect loopZone = new Rect();
    /**
     * Set only through setKillLocatorBtnZone; until then it is an empty Rect, which cuts nothing
     * out of the dimmed area.
     */
    Rect killLocatorBtnZone = new Rect();
    Rect slipLoopZone = new Rect();
    Rect sliptLoopBtnZone = new Rect();
    /**
     * Created in onSizeChanged; every slide draws it, so a slide drawn before the first size
     * change has no title rectangle.
     */
    Rect titleRect;
    Paint titleRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each mixer zone below pairs a RectF, used to place text, with a rounded-rectangle Path
     * rebuilt by the matching setter and used as a clip cut-out on slide 11.
     */
    private RectF crossfaderZone = new RectF();
    private Path crossfaderPath = new Path();
    /**
     * Filled from onLayoutChange for the pitch view, widened to the right by the mini margin so
     * the cut-out does not hug the control.
     */
    private Rect mPitchViewARect = new Rect();
    private RectF volumeZone = new RectF();
    private Path volumePath = new Path();
    private RectF hiEqZone = new RectF();
    private Path hiEqPath = new Path();
    private RectF midEqZone = new RectF();
    private Path midEqPath = new Path();
    private RectF lowEqZone = new RectF();
    private Path lowEqPath = new Path();

    /**
     * The fx zones are copied in by setters and cut out on slides 12 to 14; text for those slides
     * is placed relative to fxPadZone.
     */
    private Rect selectFxBtnZone = new Rect();
    private Rect fxPadZone = new Rect();
    private Rect holdFxBtnZone = new Rect();
    /**
     * Read by onLayout to place the buttons and by onDraw to choose the slide; changed only by
     * manageIndex and finishTutorial, and kept at 1 or above by manageIndex's clamp.
     */
    int mCurrentSlideIndex = INITIAL_SLIDE;
    /**
     * Assembled from two locator layouts: the first supplies left, top and right, the second
     * supplies left, right and bottom, so the zone spans both once each has reported.
     */
    private Rect locatorsZone = new Rect();
    /**
     * The three switch-button zones are replaced with the caller's Rect by their setters, and each
     * has a circle path derived from it for circular cut-outs.
     */
    private Rect locSwitchBtnZone = new Rect();
    private Rect mixSwitchBtnZone = new Rect();
    private Rect mMoreViewBtnZone = new Rect();
    private Rect mWaveViewBtnZone = new Rect();
    private Rect fxSwitchBtnZone = new Rect();
    private Path locSwitchBtnPath = new Path();
    private Path mixSwitchBtnPath = new Path();
    private Path fxSwitchBtnPath = new Path();

    /**
     * Used as StateListDrawable keys: the pressed state and an empty set that matches any state;
     * both entries receive the same color, so the background looks the same pressed or not.
     */
    private static final int[] states = new int[]{android.R.attr.state_pressed};
    private static final int[] noState = new int[0];

    /**
     * Replaced by setMonitorBtnZone; until then this empty Rect leaves nothing uncovered on slide
     * 21.
     */
    private Rect monitorBtnZone = new Rect();
    /**
     * Filled from onLayoutChange for the keylock, quantize and settings buttons, which slides 18,
     * 19 and 20 cut out.
     */
    private Rect mKeyLockBtnZone = new Rect();
    private Rect mQuantizeBtnZone = new Rect();
    private Rect mSettingsBtnZone = new Rect();

    /**
     * Formatted with the app name in initStrings and drawn only on slide 1.
     */
    private String welcomeTuto;
    /**
     * Loaded once in the constructor; element 0 is the title text and later elements are body
     * texts, so each array must hold at least as many entries as its drawTutoN method reads (two
     * to five).
     */
    private String[] tuto1descs, tuto2descs, tuto3descs, tuto4descs,
            tuto5descs, tuto6descs, tuto7descs, tuto8descs, tuto9descs,
            tuto10descs, tuto11descs, tuto12descs, tuto13descs, tuto14descs,
            tuto15descs, tuto16descs, tuto17descs, tuto18descs, tuto19descs,
            tuto20descs, tuto21descs;
    /**
     * Drawn and hit-tested by this view rather than by a parent, so their bounds are in this
     * view's coordinates and come only from the layout calls in onLayout.
     */
    private CrossButton skipTutoBtn, previousTutoBtn, nextTutoBtn;
    /**
     * All three listeners are optional: every call site checks for null, and onDetachedFromWindow
     * clears them, so they must be set again after the view is re-attached.
     */
    TutoListener tutoListener;
    TutoForLocLoopListener tutoForLocLoopListener;
    TutoForFxListener tutoForFxListener;
    /**
     * Pixel size of the default margin dimension; used for both horizontal and vertical gaps
     * between zones, text and buttons.
     */
    private float defaultXMargin;

    /**
     * Told by manageIndex which fx layout a slide needs: slide 12 asks for (false, false, true),
     * slide 13 for (true, false, false), slide 14 for (false, true, true); finishTutorial sends
     * all false.
     */
    public interface TutoForFxListener {
        void needToCallSpecificLayout(boolean pad, boolean timeShift, boolean dw);
    }

    /**
     * Slides 7 to 10 each request one combination of these flags, and slide 11 and finishTutorial
     * send all false to leave the locator/loop area in its plain state.
     */
    public interface TutoForLocLoopListener {
        void needToCallSpecificLayout(boolean slip, boolean reloop, boolean autoloop, boolean manual);
    }

    /**
     * Host callbacks that switch the visible screen or toggle a sub-view so the controls a slide
     * explains are on screen; manageIndex picks the calls per slide and finishTutorial restores a
     * fixed set.
     */
    public interface TutoListener {
        void needToCallPlayerView();
        void needToCallMixerView();

        void needToCallLocatorView();
        void needToCallFxView();
        void needToCallSplitView();

        void needToCallSyncMeter(boolean needToDisplaySyncMeter);
        void needToCallMoreView(boolean needToDisplayMoreView);
        void needToCallSetMasterDownBeatView(boolean setDownBeat);
        void needToCallPrecueingView(boolean needToCall);
    }

    public void setTutoForFxListener(TutoForFxListener tutoForFxListener) {
        this.tutoForFxListener = tutoForFxListener;
    }

    public void setTutoForLocLoopListener(TutoForLocLoopListener tutoForLocLoopListener) {
        this.tutoForLocLoopListener = tutoForLocLoopListener;
    }

    public void setTutoListener(TutoListener tutoListener) {
        this.tutoListener = tutoListener;
    }

    /**
     * Copies the values into the existing Rect, unlike the switch-button setters, which keep the
     * caller's Rect.
     */
    public void setSelectFxBtnZone(int left, int top, int right, int bottom) {
        selectFxBtnZone.set(left, top, right, bottom);
    }

    public void setFxHoldBtnZone(int left, int top, int right, int bottom) {
        holdFxBtnZone.set(left, top, right, bottom);
    }

    /**
     * Radius is half the Rect's width via a right shift, so odd widths round down; for Rect(40,
     * 60, 100, 120) the circle is centered at (70, 90) with radius 30. The height is not used, so
     * a non-square Rect gives a circle sized by its width.
     */
    public void setLocSwitchBtnZone(Rect locSwitchBtnZone) {
        this.locSwitchBtnZone = locSwitchBtnZone; //circle
        locSwitchBtnPath.reset();
        locSwitchBtnPath.addCircle(locSwitchBtnZone.exactCenterX(), locSwitchBtnZone.exactCenterY(),
                ((locSwitchBtnZone.right - locSwitchBtnZone.left) >> 1), Path.Direction.CW);
    }

    /**
     * Same circle construction as setLocSwitchBtnZone, used by slide 11's cut-out.
     */
    public void setMixSwitchBtnZone(Rect mixSwitchBtnZone) {
        this.mixSwitchBtnZone = mixSwitchBtnZone; //circle
        mixSwitchBtnPath.reset();
        mixSwitchBtnPath.addCircle(mixSwitchBtnZone.exactCenterX(), mixSwitchBtnZone.exactCenterY(),
                ((mixSwitchBtnZone.right - mixSwitchBtnZone.left) >> 1), Path.Direction.CW);
    }

    /**
     * Same circle construction; slides 12 to 16 cut this circle out and several slides place text
     * under this zone's bottom edge.
     */
    public void setFxSwitchBtnZone(Rect fxSwitchBtnZone) {
        this.fxSwitchBtnZone = fxSwitchBtnZone; //circle
        fxSwitchBtnPath.reset();
        fxSwitchBtnPath.addCircle(fxSwitchBtnZone.exactCenterX(), fxSwitchBtnZone.exactCenterY(),
                ((fxSwitchBtnZone.right - fxSwitchBtnZone.left) >> 1), Path.Direction.CW);
    }

    public DynamicTutoView(Context context) {
        this(context, null);
    }

    public DynamicTutoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Loads all strings first, then sets up the shared paint and the three buttons; defaultXMargin
     * is read last but before any layout or draw can use it.
     */
    public DynamicTutoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = getResources();
        final float density = res.getDisplayMetrics().density;

        initStrings(res);

        textPainter.setColor(Color.WHITE);
        // 18 is in density-independent units, so on a density-2 screen the text is 36 pixels tall.
        textPainter.setTextSize(18 * density);

        titleRectPaint.setColor(0xff666666);

        skipTutoBtn = new CrossButton(context);
        skipTutoBtn.setTextToDisplay(context.getString(R.string.exit_tutorial));
        skipTutoBtn.setIsDefaultButton(false);
        skipTutoBtn.setTextColor(Color.WHITE);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(states, new ColorDrawable(ThemeUtils.getPlayerColor(0)));
        sld.addState(noState, new ColorDrawable(ThemeUtils.getPlayerColor(0)));
        skipTutoBtn.setBackground(sld);
        // Since the button is not a child, this view must invalidate on press to repaint it;
        // lifting the finger ends the slides at once through finishTutorial.
        skipTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    view.setPressed(true);
                    invalidate();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    finishTutorial(); //end of tuto
                }
                return true;
            }
        });

        previousTutoBtn = new CrossButton(context);
        previousTutoBtn.setIsDefaultButton(false);
        previousTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
            }

            @Override
            public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {
                // Centers a narrow arrow box in the button: a quarter of the height wide, half the
                // height tall. For a 120 by 80 button the box is (50, 20, 70, 60).
                Rect r = new Rect((width / 2) - (height / 8),
                        (height / 4),
                        (width / 2) + (height / 8),
                        (height / 4) * 3
                );
                ArrowDrawable arrow = new ArrowDrawable(r, 0xffffffff, ArrowDrawable.Orientation.left);
                previousTutoBtn.setImageDrawable(arrow);
            }
        });
        sld = new StateListDrawable();
        sld.addState(states, new ColorDrawable(ThemeUtils.getPlayerColor(1)));
        sld.addState(noState, new ColorDrawable(ThemeUtils.getPlayerColor(1)));
        previousTutoBtn.setBackground(sld);
        // On lift the slide moves back before the pressed state clears; invalidate runs on every
        // event so the pressed look and the new slide are both repainted.
        previousTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    manageIndex(false);
                    view.setPressed(false);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    view.setPressed(true);
                }
                invalidate();
                return true;
            }
        });

        nextTutoBtn = new CrossButton(context);
        nextTutoBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        nextTutoBtn.setIsDefaultButton(false);
        // A fresh drawable from the constant state keeps the next button's state tracking separate
        // from the previous button's, while both show the same color.
        nextTutoBtn.setBackground(sld.getConstantState().newDrawable());
        nextTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int width, int height, int oldWidth, int oldHeight) {
            }

            @Override
            public void onButtonSizeHasChanged(int width, int height, int oldWidth, int oldHeight) {
                Rect r = new Rect((width / 2) - (height / 8),
                        (height / 4),
                        (width / 2) + (height / 8),
                        (height / 4) * 3
                );
                ArrowDrawable arrow = new ArrowDrawable(r, 0xffffffff, ArrowDrawable.Orientation.right);
                nextTutoBtn.setImageDrawable(arrow);
            }
        });
        // Mirror of the previous button's listener, moving forward; on the last slide a forward
        // step makes manageIndex call finishTutorial.
        nextTutoBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    manageIndex(true);
                    view.setPressed(false);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    view.setPressed(true);
                }
                invalidate();
                return true;
            }
        });

        // Read after all other setup; onLayout, onSizeChanged and every slide's text placement
        // depend on it.
        defaultXMargin = getResources().getDimension(R.dimen.default_margin);
    }

    /**
     * Routes touches to the skip, previous and next buttons drawn by this view.
     **/
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Clearing all three pressed flags at the start of each event lets only the button under
        // the finger mark itself pressed in its own listener, so sliding from one button to
        // another moves the highlight.
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        skipTutoBtn.setPressed(false);
        previousTutoBtn.setPressed(false);
        nextTutoBtn.setPressed(false);

        Rect r = new Rect();
        // Hit rectangles come from the bounds set in onLayout; they are tested skip, previous,
        // next, and the first that contains the point receives the event.
        skipTutoBtn.getHitRect(r);

        if (r.contains(x, y))
            return skipTutoBtn.dispatchTouchEvent(ev);

        previousTutoBtn.getHitRect(r);

        if (r.contains(x, y))
            return previousTutoBtn.dispatchTouchEvent(ev);

        nextTutoBtn.getHitRect(r);

        if (r.contains(x, y))
            return nextTutoBtn.dispatchTouchEvent(ev);

        // An event outside all three buttons reaches no button listener, so lifting after sliding
        // off a button does not change the slide; invalidate still repaints the cleared pressed
        // states.
        invalidate();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The title bar spans from eleven sixteenths of the width, less a margin, to the right
        // margin, one button height tall. For w 1600, margin 16 and button height 48: (1084, 16,
        // 1584, 64).
        super.onSizeChanged(w, h, oldw, oldh);
        Resources res = getResources();
        int btnHeight = res.getDimensionPixelSize(R.dimen.btn_tuto_height);
        titleRect = new Rect((int) ((w >> 4) * 11 - defaultXMargin), (int) defaultXMargin,
                (int) (w - defaultXMargin), (int) (defaultXMargin + btnHeight));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After detach the host no longer receives slide callbacks, and slide changes made while
        // detached only update this view.
        tutoListener = null;
        tutoForLocLoopListener = null;
        tutoForFxListener = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only this view's own change counts, not an ancestor's; showing the overlay switches the
        // host to the player view, matching slides 1 to 5. The slide index is not reset here.
        if (visibility == VISIBLE && changedView == this) {
            if (tutoListener != null)
                tutoListener.needToCallPlayerView();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth();
        Resources res = getResources();
        final float density = res.getDisplayMetrics().density;
        // The button row uses the right five sixteenths of the width and sits one margin below the
        // title bar. For width 1600, margin 16, button height 48 the row spans y 112 to 160.
        int sideBarWidth = getWidth() >> 4;
        int sideBarMainAreaWidth = (sideBarWidth * 5);
        int btnHeight = res.getDimensionPixelSize(R.dimen.btn_tuto_height);

        // On slide 1 only skip and next are placed: skip (1084, 112, 1459, 160) and next (1475,
        // 112, 1584, 160) with the numbers above; the previous button keeps whatever bounds it
        // last had.
        if (mCurrentSlideIndex > INITIAL_SLIDE) {
            // From slide 2 onward previous takes the left quarter of the row: (1084, 112, 1193,
            // 160) with the numbers above, and skip shifts right to start at 1209.
            previousTutoBtn.layout((int) (width - sideBarMainAreaWidth - defaultXMargin), (int) (btnHeight + defaultXMargin * 2),
                    (int) (width - ((sideBarMainAreaWidth >> 2) * 3) - (defaultXMargin * 2)),
                    (int) ((btnHeight * 2) + (defaultXMargin * 2)));
            if (mCurrentSlideIndex == NUM_SLIDES) {
                // On the last slide skip stretches to the right margin, (1209, 112, 1584, 160)
                // with the numbers above, covering the strip next used; since skip is tested first
                // in dispatchTouchEvent, touches there go to skip.
                skipTutoBtn.layout(
                        (int) (width - ((sideBarMainAreaWidth >> 2) * 3) - defaultXMargin),
                        (int) (btnHeight + (defaultXMargin * 2)),
                        (int) (width - defaultXMargin),
                        (int) ((btnHeight * 2) + (defaultXMargin * 2))
                );
                // the next button is left where it was on the last slide
                return;
            } else
                skipTutoBtn.layout(
                        (int) (width - ((sideBarMainAreaWidth >> 2) * 3) - defaultXMargin),
                        (int) (btnHeight + (defaultXMargin * 2)),
                        (int) (width - (sideBarMainAreaWidth >> 2) - defaultXMargin),
                        (int) ((btnHeight * 2) + (defaultXMargin * 2))
                );
        } else
            skipTutoBtn.layout((int) (width - sideBarMainAreaWidth - defaultXMargin), (int) (btnHeight + defaultXMargin * 2),
                    (int) (width - (sideBarMainAreaWidth >> 2) - defaultXMargin),
                    (int) ((btnHeight * 2) + (defaultXMargin * 2)));

        // Next is placed on slides 1 to 20: from width minus a quarter of the main area to the
        // right margin, (1475, 112, 1584, 160) with the numbers above.
        nextTutoBtn.layout(width - (sideBarMainAreaWidth >> 2), (int) (btnHeight + (defaultXMargin * 2)), (int) (width - defaultXMargin), (int) ((btnHeight * 2) + (defaultXMargin * 2)));
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Zones are stored in window coordinates and drawn unchanged, so they line up with the
        // real controls only when this view's origin is the window's top-left corner.
        final int keyMargin = getResources().getDimensionPixelSize(R.dimen.default_mini_margin);
        final int[] here = new int[2];
        // The position comes from the window, but width and height come from the new bounds passed
        // in, so the zone matches the view's post-layout size.
        v.getLocationInWindow(here);

        int id = v.getId();

        if (id == R.id.playBtn) {
            playBtnZone.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.syncBtn) {
            // Only the sync button is cast to CrossButton; a sync view of another type would throw
            // here.
            if (((CrossButton) v).getPlayerIdx() == 0)
                syncBtnZoneA.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
            else
                syncBtnZoneB.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.sync_meter) {
            syncMeterZone.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.lessTimeLoopButton) {
            // Left edge is this button's window x minus the mini margin; top and bottom come from
            // this button. For x 300 and margin 4 the left edge is 296, while the right edge stays
            // as set by the more-time button.
            loopZone.set(here[0] - keyMargin, here[1], loopZone.right, here[1] + (bottom - top));
        } else if (id == R.id.moreTimeLoopButton) {
            // Right edge is the more-time button's right plus the mini margin; for x 500, width 60
            // and margin 4 it is 564. Top and bottom are overwritten with this button's, so the
            // two buttons are assumed to share a row.
            loopZone.set(loopZone.left, here[1], here[0] + (right - left) + keyMargin, here[1] + (bottom - top));
        } else if (id == R.id.toggle_more_view_btn) {
            mMoreViewBtnZone.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.wave_or_store_btn) {
            mWaveViewBtnZone.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.keylockButton) {
            mKeyLockBtnZone.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.quantizeButton) {
            mQuantizeBtnZone.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.settingsButton) {
            mSettingsBtnZone.set(here[0], here[1], here[0] + (right - left), here[1] + (bottom - top));
        } else if (id == R.id.firstLocatorsLayout) {
            // Keeps the previous bottom so the second locator layout's contribution survives;
            // until the second one reports, the bottom stays at its earlier value, initially 0.
            locatorsZone.set(here[0], here[1], here[0] + (right - left),
                    locatorsZone.bottom
            );
        } else if (id == R.id.secondLocatorsLayout) {
            // Keeps the first layout's top, so the zone reaches from the first layout's top to the
            // second layout's bottom; left and right are taken from whichever layout reported
            // last.
            locatorsZone.set(here[0], locatorsZone.top,
                    here[0] + (right - left),
                    here[1] + (bottom - top)
            );
        } else if (id == R.id.pitch_view) {
            // Extended right by the mini margin, like the loop zone, so the cut-out leaves a small
            // gap beside the pitch control.
            mPitchViewARect.set(here[0], here[1], here[0] + (right - left) + keyMargin, here[1] + (bottom - top));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            // Indexes outside 1 to 21 draw no slide, only the three buttons.
            switch (mCurrentSlideIndex) {
                case 1:
                    drawTuto1(canvas);
                    break;
                case 2:
                    drawTuto2(canvas);
                    break;
                case 3:
                    drawTuto3(canvas);
                    break;
                case 4:
                    drawTuto4(canvas);
                    break;
                case 5:
                    drawTuto5(canvas);
                    break;
                case 6:
                    drawTuto6(canvas);
                    break;
                case 7:
                    drawTuto7(canvas);
                    break;
                case 8:
                    drawTuto8(canvas);
                    break;
                case 9:
                    drawTuto9(canvas);
                    break;
                case 10:
                    drawTuto10(canvas);
                    break;
                case 11:
                    drawTuto11(canvas);
                    break;
                case 12:
                    drawTuto12(canvas);
                    break;
                case 13:
                    drawTuto13(canvas);
                    break;
                case 14:
                    drawTuto14(canvas);
                    break;
                case 15:
                    drawTuto15(canvas);
                    break;
                case 16:
                    drawTuto16(canvas);
                    break;
                case 17:
                    drawTuto17(canvas);
                    break;
                case 18:
                    drawTuto18(canvas);
                    break;
                case 19:
                    drawTuto19(canvas);
                    break;
                case 20:
                    drawTuto20(canvas);
                    break;
                case 21:
                    drawTuto21(canvas);
                    break;
                default:
                    break;
            }
        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }

        // The canvas origin is this view's top-left, so each button is translated to its own
        // laid-out position before drawing; save/restore keeps each offset from leaking into the
        // next.
        canvas.save();
        canvas.translate(previousTutoBtn.getLeft(), previousTutoBtn.getTop());
        previousTutoBtn.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(nextTutoBtn.getLeft(), nextTutoBtn.getTop());
        nextTutoBtn.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(skipTutoBtn.getLeft(), skipTutoBtn.getTop());
        skipTutoBtn.draw(canvas);
        canvas.restore();
    }

    /**
     * Cuts out the vinyl circle, the top-left square and the play button, then dims the rest with
     * alpha-200 black through the remaining clip.
     */
    private void drawTuto1(Canvas canvas) {

        canvas.save();
        FontMetrics metrics = textPainter.getFontMetrics();
        float fontSpace = textPainter.getFontSpacing();
        canvas.clipPath(vinylPath, Region.Op.DIFFERENCE);
        canvas.clipRect(0, 0, collectionBtnZone, collectionBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(playBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        // The title baseline centers the text in the bar: for top 16, bottom 64, text size 36 and
        // metrics.bottom 8 it is (80 + 36 - 8) / 2 = 54. Every slide uses this same formula.
        canvas.drawText(tuto1descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);


        textPainter.setTextAlign(Align.LEFT);
        // The two welcome lines straddle the middle of the top-left square: the first baseline
        // sits one descent above the middle, the second one descent plus one line spacing below
        // it.
        canvas.drawText(welcomeTuto, collectionBtnZone + defaultXMargin, (collectionBtnZone >> 1) - metrics.descent, textPainter);
        canvas.drawText(tuto1descs[1], collectionBtnZone + defaultXMargin, (collectionBtnZone >> 1) + metrics.descent + fontSpace, textPainter);
        // Both hints are single lines vertically centered on their zone's middle and start one
        // margin to the right of it.
        canvas.drawText(tuto1descs[2], vinylZonePlayerA.right + defaultXMargin, vinylZonePlayerA.exactCenterY(), textPainter);
        canvas.drawText(tuto1descs[3], playBtnZone.right + defaultXMargin, playBtnZone.exactCenterY(), textPainter);

        // This restore also drops the clip, so the buttons drawn afterwards in onDraw are not
        // masked by the cut-outs.
        canvas.restore();
    }

    /**
     * Only the pitch view is cut out; the body text wraps as a multi-line StaticLayout.
     */
    private void drawTuto2(Canvas canvas) {
        canvas.save();
        FontMetrics metrics = textPainter.getFontMetrics();
        canvas.clipRect(mPitchViewARect, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto2descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        // The layout is given the whole canvas width, then translated to start one margin right of
        // the pitch view and one margin below its top.
        StaticLayout layout = new StaticLayout(tuto2descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mPitchViewARect.right + defaultXMargin, mPitchViewARect.top + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The dimming is restored before the title so the title, text and arc are drawn without the
     * cut-out clip.
     */
    private void drawTuto3(Canvas canvas) {
        canvas.save();
        final float density = getResources().getDisplayMetrics().density;

        FontMetrics metrics = textPainter.getFontMetrics();
        vinylPitchEditPath.reset();
        // Rounded corners of 5 dp keep the cut-out matching the rounded shape drawn on slide 4 and
        // the mixer cut-outs.
        vinylPitchEditPath.addRoundRect(pitchEditZoneA, 5 * density, 5 * density, Path.Direction.CW);
        canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        canvas.restore();

        canvas.drawRect(titleRect, titleRectPaint);
        textPainter.setTextAlign(Align.CENTER);
        canvas.drawText(tuto3descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        StaticLayout layout = new StaticLayout(tuto3descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(pitchEditZoneA.right + defaultXMargin, pitchEditZoneA.top + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        Path path = new Path();
        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Two quadratic curves both start at the zone's center and bend upward through a shared
        // control point 20 dp below the top, ending 5 dp inside the top-left and top-right corners
        // 10 dp below the top.
        path.moveTo(pitchEditZoneA.centerX(), pitchEditZoneA.centerY());
        path.quadTo(pitchEditZoneA.centerX(), pitchEditZoneA.top + (20 * density), pitchEditZoneA.left + (5 * density), pitchEditZoneA.top + (10 * density));
        path.moveTo(pitchEditZoneA.centerX(), pitchEditZoneA.centerY());
        path.quadTo(pitchEditZoneA.centerX(), pitchEditZoneA.top + (20 * density), pitchEditZoneA.right - (5 * density), pitchEditZoneA.top + (10 * density));
        arcPaint.setColor(0xff000000);
        arcPaint.setStrokeWidth(10 * density);
        arcPaint.setDither(true);
        arcPaint.setStyle(Style.STROKE);
        arcPaint.setStrokeJoin(Join.ROUND);
        arcPaint.setStrokeCap(Cap.ROUND);
        // The horizontal gradient spans the zone between the curve ends, so the stroke has higher
        // alpha at both ends and lower alpha in the middle; the corner effect rounds the joins.
        LinearGradient gradient = new LinearGradient(pitchEditZoneA.left + (5 * density), pitchEditZoneA.top + (20 * density),
                pitchEditZoneA.right - (5 * density), pitchEditZoneA.top + (20 * density),
                new int[]{0xaaffffff, 0x33ffffff, 0xaaffffff}, new float[]{0, .5f, 1}, TileMode.CLAMP);
        arcPaint.setShader(gradient);
        arcPaint.setPathEffect(new CornerPathEffect(10 * density));
        canvas.drawPath(path, arcPaint);
    }

    /**
     * Cut-out and text follow slide 3's pattern but use pitchEditZoneB, and the dimming clip stays
     * until after the text.
     */
    private void drawTuto4(Canvas canvas) {
        canvas.save();
        final float density = getResources().getDisplayMetrics().density;

        FontMetrics metrics = textPainter.getFontMetrics();
        RectF r;
        vinylPitchEditPath.reset();
        vinylPitchEditPath.addRoundRect(pitchEditZoneB, 5 * density, 5 * density, Path.Direction.CW);
        canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto4descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        StaticLayout layout = new StaticLayout(tuto4descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(pitchEditZoneB.right + defaultXMargin, pitchEditZoneB.top + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        // A 10 dp tall bar across the zone's vertical center, inset 5 dp on each side; its
        // gradient has zero alpha in the middle and higher alpha at both ends.
        r = new RectF(pitchEditZoneB.left + (5 * density), pitchEditZoneB.centerY() - (5 * density),
                pitchEditZoneB.right - (5 * density), pitchEditZoneB.centerY() + (5 * density));
        Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(0xff000000);
        LinearGradient gradient = new LinearGradient(r.left, r.centerY(), r.right, r.centerY(),
                new int[]{0xaaffffff, 0x00ffffff, 0xaaffffff}, new float[]{0, .5f, 1}, TileMode.CLAMP);
        rectPaint.setShader(gradient);
        canvas.drawRoundRect(r, 10 * density, 10 * density, rectPaint);
    }

    /**
     * Both sync buttons are cut out; the body text is laid out with the paint still
     * center-aligned.
     */
    private void drawTuto5(Canvas canvas) {
        canvas.save();
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.clipRect(syncBtnZoneA, Region.Op.DIFFERENCE);
        canvas.clipRect(syncBtnZoneB, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto5descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);
        StaticLayout layout = new StaticLayout(tuto5descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // The text block starts at half the canvas width and is lifted by its own height plus a
        // margin so its bottom ends one margin above sync button B.
        canvas.translate(canvas.getWidth() >> 1, syncBtnZoneB.top - defaultXMargin - layout.getHeight());
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Adds the sync meter as a third cut-out; the three texts are then drawn with the clip
     * removed.
     */
    private void drawTuto6(Canvas canvas) {
        canvas.save();
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.clipRect(syncBtnZoneA, Region.Op.DIFFERENCE);
        canvas.clipRect(syncBtnZoneB, Region.Op.DIFFERENCE);
        canvas.clipRect(syncMeterZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto6descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);
        canvas.restore();

        canvas.save();
        textPainter.setTextAlign(Align.LEFT);
        // The layout width ends one margin left of the meter and ALIGN_OPPOSITE pushes lines to
        // that end, so the text finishes just left of the meter and starts one margin below its
        // bottom.
        StaticLayout layout = new StaticLayout(tuto6descs[1], textPainter, (int) (syncMeterZone.left - defaultXMargin), Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, syncMeterZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        textPainter.setTextAlign(Align.CENTER);
        layout = new StaticLayout(tuto6descs[2], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // Placed like slide 5's text, ending one margin above sync button B.
        canvas.translate(canvas.getWidth() >> 1, syncBtnZoneB.top - defaultXMargin - layout.getHeight());
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The locator area and the locator switch circle stay uncovered.
     */
    private void drawTuto7(Canvas canvas) {
        canvas.save();
        FontMetrics metrics = textPainter.getFontMetrics();
        canvas.clipRect(locatorsZone, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);
        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto7descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);
        canvas.restore();

        canvas.save();
        textPainter.setTextAlign(Align.LEFT);
        // Right-aligned in a width that ends one margin left of the switch button, and top-aligned
        // with that button.
        StaticLayout layout = new StaticLayout(tuto7descs[1], textPainter, (int) (locSwitchBtnZone.left - defaultXMargin), Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, locSwitchBtnZone.top);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        textPainter.setTextAlign(Align.LEFT);
        layout = new StaticLayout(tuto7descs[2], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // Lifted by its own height so its bottom sits one margin above the locator area.
        canvas.translate(locatorsZone.left + defaultXMargin, locatorsZone.top - layout.getHeight() - defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        layout = new StaticLayout(tuto7descs[3], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // Placed one margin below the locator area, indented by a margin from its left edge.
        canvas.translate(locatorsZone.left + defaultXMargin, locatorsZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Adds the kill-locator zone to slide 7's cut-outs and keeps the clip while drawing the text.
     */
    private void drawTuto8(Canvas canvas) {
        canvas.save();
        FontMetrics metrics = textPainter.getFontMetrics();
        canvas.clipRect(locatorsZone, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(killLocatorBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto8descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        StaticLayout layout = new StaticLayout(tuto8descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // Starts at x 0 and is lifted by its own height so it ends one margin above the
        // kill-locator button.
        canvas.translate(0, killLocatorBtnZone.top - layout.getHeight() - defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The loop zone here is the span assembled from the less-time and more-time loop buttons in
     * onLayoutChange.
     */
    private void drawTuto9(Canvas canvas) { //loop
        canvas.save();
        FontMetrics metrics = textPainter.getFontMetrics();
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(loopZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto9descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        StaticLayout layout = new StaticLayout(tuto9descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(loopZone.left + defaultXMargin, loopZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Cuts out the slip button and the slip/loop area beside the locator switch circle.
     */
    private void drawTuto10(Canvas canvas) { //slip
        FontMetrics metrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(sliptLoopBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(slipLoopZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto10descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        StaticLayout layout = new StaticLayout(tuto10descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(sliptLoopBtnZone.right + defaultXMargin, sliptLoopBtnZone.top + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        layout = new StaticLayout(tuto10descs[2], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // Vertically centered on the slip/loop zone (half its own height above the zone's center)
        // and one margin to its right.
        canvas.translate(slipLoopZone.right + defaultXMargin, slipLoopZone.centerY() - (layout.getHeight() / 2));
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Six cut-outs: the mix switch circle and the five rounded mixer paths, all prepared by their
     * setters.
     */
    private void drawTuto11(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();
        canvas.save();
        canvas.clipPath(mixSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(volumePath, Region.Op.DIFFERENCE);
        canvas.clipPath(lowEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(hiEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(midEqPath, Region.Op.DIFFERENCE);
        canvas.clipPath(crossfaderPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto11descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        StaticLayout layout = new StaticLayout(tuto11descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // Left-aligned with the volume zone and ending one margin above it.
        canvas.translate(volumeZone.left, volumeZone.top - layout.getHeight() - defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        layout = new StaticLayout(tuto11descs[2], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(lowEqZone.left + defaultXMargin, lowEqZone.top - layout.getHeight() - defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        // The hint under the mix switch is drawn only when the static tablet-layout flag is false.
        if (!CrossDJActivity.sIsLayoutTablet) {
            canvas.save();
            layout = new StaticLayout(tuto11descs[3], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
            canvas.translate(mixSwitchBtnZone.right + defaultXMargin, mixSwitchBtnZone.bottom + defaultXMargin);
            layout.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        layout = new StaticLayout(tuto11descs[4], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        // Starts at the crossfader's horizontal center and ends one margin above it.
        canvas.translate(crossfaderZone.centerX(), crossfaderZone.top - layout.getHeight() - defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Cuts out the fx switch, pad, select and hold buttons, then draws two texts and a curved
     * stroke over the pad.
     */
    private void drawTuto12(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();
        final float density = getResources().getDisplayMetrics().density;

        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto12descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto12descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxPadZone.left + defaultXMargin, fxPadZone.top + (defaultXMargin * 2));
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        layout = new StaticLayout(tuto12descs[2], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxSwitchBtnZone.left + defaultXMargin, fxSwitchBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        Path path = new Path();
        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The curve runs from an eighth of the pad's width, two margins above its bottom, to three
        // quarters of the width at half height. For pad (0, 0, 800, 400) and margin 16: start
        // (100, 368), control (500, 300), end (600, 200).
        path.moveTo(fxPadZone.left + (fxPadZone.width() / 8), fxPadZone.bottom - (defaultXMargin * 2));
        path.quadTo(fxPadZone.left + (fxPadZone.width() * 5 / 8), fxPadZone.bottom - (fxPadZone.height() / 4),
                fxPadZone.left + (fxPadZone.width() * 3 / 4), fxPadZone.top + (fxPadZone.height() / 2));
        arcPaint.setColor(0xff000000);
        arcPaint.setStrokeWidth(10 * density);
        arcPaint.setDither(true);
        arcPaint.setStyle(Style.STROKE);
        arcPaint.setStrokeJoin(Join.ROUND);
        arcPaint.setStrokeCap(Cap.ROUND);
        // The gradient follows the same start and end points, so the stroke's alpha rises from its
        // start toward its end.
        LinearGradient gradient = new LinearGradient(fxPadZone.left + (fxPadZone.width() / 8), fxPadZone.bottom - (defaultXMargin * 2),
                fxPadZone.left + (fxPadZone.width() * 3 / 4), fxPadZone.top + (fxPadZone.height() / 2),
                new int[]{0x33ffffff, 0xaaffffff}, new float[]{0, 1}, TileMode.CLAMP);
        arcPaint.setShader(gradient);
        arcPaint.setPathEffect(new CornerPathEffect(10 * density));
        canvas.drawPath(path, arcPaint);
    }

    /**
     * Same cut-outs as slide 12; a single text is centered vertically on the pad, one margin to
     * its right.
     */
    private void drawTuto13(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto13descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto13descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxPadZone.right + defaultXMargin, fxPadZone.centerY() - (layout.getHeight() / 2));
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Identical layout to slide 13 with slide 14's strings; slide 14 differs in the host state
     * manageIndex requests.
     */
    private void drawTuto14(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
        canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto14descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto14descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(fxPadZone.right + defaultXMargin, fxPadZone.centerY() - (layout.getHeight() / 2));
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Uncovers the fx and locator switch circles, centers the text across the full width below the
     * fx switch, and draws two short horizontal bars beside the switches.
     */
    private void drawTuto15(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();
        final float density = getResources().getDisplayMetrics().density;

        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto15descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto15descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_CENTER, 1, 0, false);
        canvas.translate(0, fxSwitchBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();


        // Each bar is 64 dp long and 10 dp tall, centered vertically on its switch; on a density-2
        // screen that is 128 by 20 pixels.
        final float fxVsize = 64 * density;
        final float fxY = 5 * density;
        RectF r;
        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // This bar ends one margin left of the locator switch; its gradient has its highest alpha
        // at the far left end and zero at the end next to the button.
        r = new RectF(locSwitchBtnZone.left - defaultXMargin - fxVsize, locSwitchBtnZone.centerY() - fxY,
                locSwitchBtnZone.left - defaultXMargin, locSwitchBtnZone.centerY() + fxY);
        arcPaint.setColor(0xff000000);
        LinearGradient gradient = new LinearGradient(r.left, r.centerY(), r.right, r.centerY(),
                new int[]{0xaaffffff, 0x00ffffff}, new float[]{0, 1}, TileMode.CLAMP);
        arcPaint.setShader(gradient);
        canvas.drawRoundRect(r, 10 * density, 10 * density, arcPaint);

        // Mirrored bar starting one margin right of the fx switch, with zero alpha next to the
        // button and the highest alpha at its far end.
        r = new RectF(fxSwitchBtnZone.right + defaultXMargin, fxSwitchBtnZone.centerY() - fxY,
                fxSwitchBtnZone.right + defaultXMargin + fxVsize, fxSwitchBtnZone.centerY() + fxY);
        arcPaint.setColor(0xff000000);
        gradient = new LinearGradient(r.left, r.centerY(), r.right, r.centerY(),
                new int[]{0x00ffffff, 0xaaffffff}, new float[]{0, 1}, TileMode.CLAMP);
        arcPaint.setShader(gradient);
        canvas.drawRoundRect(r, 10 * density, 10 * density, arcPaint);
    }

    /**
     * Same cut-outs and centered text as slide 15, without the bars.
     */
    private void drawTuto16(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto16descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto16descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_CENTER, 1, 0, false);
        canvas.translate(0, fxSwitchBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Skipped by manageIndex when CrossUtils.isFullApp() is false; otherwise cuts out the
     * more-view and wave/store buttons.
     */
    private void drawTuto17(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipRect(mMoreViewBtnZone, Region.Op.DIFFERENCE);
        canvas.clipRect(mWaveViewBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto17descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto17descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mWaveViewBtnZone.left + defaultXMargin, mWaveViewBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        // Right-aligned in a width ending one margin left of the more-view button's right edge,
        // and placed one margin below that button.
        layout = new StaticLayout(tuto17descs[2], textPainter, (int) (mMoreViewBtnZone.right - defaultXMargin), Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, mMoreViewBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Only the keylock button stays uncovered.
     */
    private void drawTuto18(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipRect(mKeyLockBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto18descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        // Ends one margin left of the keylock button and is vertically centered on it.
        StaticLayout layout = new StaticLayout(tuto18descs[1], textPainter, (int) (mKeyLockBtnZone.left - defaultXMargin), Alignment.ALIGN_OPPOSITE, 1, 0, false);
        canvas.translate(0, mKeyLockBtnZone.centerY() - (layout.getHeight() / 2));
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Only the quantize button stays uncovered; its text sits one margin to its right, centered on
     * the button.
     */
    private void drawTuto19(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipRect(mQuantizeBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto19descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto19descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mQuantizeBtnZone.right + defaultXMargin, mQuantizeBtnZone.centerY() - (layout.getHeight() / 2));
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Only the settings button stays uncovered; its text starts one margin below it.
     */
    private void drawTuto20(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipRect(mSettingsBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto20descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto20descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(mSettingsBtnZone.left + defaultXMargin, mSettingsBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The monitor button is the only cut-out; its first text is placed horizontally by the monitor
     * zone but vertically below the fx switch zone.
     */
    private void drawTuto21(Canvas canvas) {
        FontMetrics metrics = textPainter.getFontMetrics();

        canvas.save();
        canvas.clipRect(monitorBtnZone, Region.Op.DIFFERENCE);
        canvas.drawARGB(200, 0, 0, 0);

        textPainter.setTextAlign(Align.CENTER);
        canvas.drawRect(titleRect, titleRectPaint);
        canvas.drawText(tuto21descs[0],
                (titleRect.left + titleRect.right) / 2,
                ((titleRect.top + titleRect.bottom) + textPainter.getTextSize()
                        - metrics.bottom) / 2f, textPainter);

        textPainter.setTextAlign(Align.LEFT);
        canvas.restore();

        canvas.save();
        StaticLayout layout = new StaticLayout(tuto21descs[1], textPainter, canvas.getWidth(), Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(monitorBtnZone.left + defaultXMargin, fxSwitchBtnZone.bottom + defaultXMargin);
        layout.draw(canvas);
        canvas.restore();

        canvas.save();
        // Right-aligned in seven eighths of the width, then lifted so it ends an eighth of the
        // height above the bottom. For a 1600 by 900 canvas and a 100 px block: width 1400, top
        // 900 - 112 - 100 = 688.
        layout = new StaticLayout(tuto21descs[2], textPainter, canvas.getWidth() - (canvas.getWidth() / 8), Alignment.ALIGN_OPPOSITE, 1, 0, false);
        float topPosition = canvas.getHeight() - (canvas.getHeight() / 8) - layout.getHeight();
        canvas.translate(0, topPosition);
        layout.draw(canvas);
        canvas.restore();
    }

    private void initStrings(Resources res) {
        // The welcome string takes the app name as a format argument.
        welcomeTuto = res.getString(R.string.welcome_cross_dj, res.getString(R.string.app_name));
        tuto1descs = res.getStringArray(R.array.tuto1);
        tuto2descs = res.getStringArray(R.array.tuto2);
        tuto3descs = res.getStringArray(R.array.tuto3);
        tuto4descs = res.getStringArray(R.array.tuto4);
        tuto5descs = res.getStringArray(R.array.tuto5);
        tuto6descs = res.getStringArray(R.array.tuto6);
        tuto7descs = res.getStringArray(R.array.tuto7);
        tuto8descs = res.getStringArray(R.array.tuto8);
        tuto9descs = res.getStringArray(R.array.tuto9);
        tuto10descs = res.getStringArray(R.array.tuto10);
        tuto11descs = res.getStringArray(R.array.tuto11);
        tuto12descs = res.getStringArray(R.array.tuto12);
        tuto13descs = res.getStringArray(R.array.tuto13);
        tuto14descs = res.getStringArray(R.array.tuto14);
        tuto15descs = res.getStringArray(R.array.tuto15);
        tuto16descs = res.getStringArray(R.array.tuto16);
        tuto17descs = res.getStringArray(R.array.tuto17);
        tuto18descs = res.getStringArray(R.array.tuto18);
        tuto19descs = res.getStringArray(R.array.tuto19);
        tuto20descs = res.getStringArray(R.array.tuto20);
        tuto21descs = res.getStringArray(R.array.tuto21);
    }

    /**
     * Steps the index by one in the chosen direction; the loop repeats the step when the app is
     * not the full version and the step landed on 17. From 16 forward that gives 17 then 18; from
     * 18 backward it gives 17 then 16.
     */
    private void manageIndex(boolean direction) {
        do {
            if (direction)
                mCurrentSlideIndex++;
            else
                mCurrentSlideIndex--;
        } while (!CrossUtils.isFullApp() && mCurrentSlideIndex == 17);

        // Going back from slide 1 would reach 0; the clamp keeps the overlay on slide 1.
        if (mCurrentSlideIndex < INITIAL_SLIDE)
            mCurrentSlideIndex = INITIAL_SLIDE;

        // The sync meter is turned off on every change so only slide 6, which turns it back on,
        // shows it.
        if (tutoListener != null)
            tutoListener.needToCallSyncMeter(false);

        // Stepping past the last slide ends the sequence; the requestLayout and invalidate below
        // still run on the hidden view.
        if (mCurrentSlideIndex > NUM_SLIDES) {
            finishTutorial(); //end of tuto
        } else
            switch (mCurrentSlideIndex) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (tutoListener != null)
                        tutoListener.needToCallPlayerView();
                    break;
                // Slide 6 needs the player view with the sync meter shown on top of it.
                case 6:
                    if (tutoListener != null) {
                        tutoListener.needToCallPlayerView();
                        tutoListener.needToCallSyncMeter(true);
                        break;
                    }
                    // without a listener, falls through to the locator setup
                case 7:
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();
                    if (tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, true);
                    break;
                case 8:
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();
                    if (tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, true, false, true);
                    break;
                case 9:
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();
                    if (tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, true, false);
                    break;
                case 10: //slip
                    if (tutoListener != null)
                        tutoListener.needToCallLocatorView();
                    if (tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(true, false, false, false);
                    break;
                case 11:
                    if (tutoListener != null)
                        tutoListener.needToCallMixerView();
                    if (tutoForLocLoopListener != null)
                        tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
                    break;
                case 12:
                    if (tutoListener != null)
                        tutoListener.needToCallFxView();
                    if (tutoForFxListener != null)
                        tutoForFxListener.needToCallSpecificLayout(false, false, true);
                    break;
                case 13:
                    if (tutoListener != null)
                        tutoListener.needToCallFxView();
                    if (tutoForFxListener != null)
                        tutoForFxListener.needToCallSpecificLayout(true, false, false);
                    break;
                case 14:
                    if (tutoListener != null) {
                        tutoListener.needToCallFxView();
                        tutoListener.needToCallSetMasterDownBeatView(false);
                    }
                    if (tutoForFxListener != null)
                        tutoForFxListener.needToCallSpecificLayout(false, true, true);
                    break;
                case 15:
                    if (tutoListener != null)
                        tutoListener.needToCallPlayerView();
                    break;
                case 16:
                    if (tutoListener != null)
                        tutoListener.needToCallSplitView();
                    break;
                // Reached only when isFullApp() is true, because the loop above steps over 17
                // otherwise.
                case 17:
                    if (tutoListener != null) {
                        tutoListener.needToCallPlayerView();
                        tutoListener.needToCallMoreView(false);
                    }
                    break;
                case 18:
                    if (tutoListener != null)
                        tutoListener.needToCallMoreView(true);
                    break;
                case 19:
                    if (tutoListener != null)
                        tutoListener.needToCallMoreView(true);
                    break;
                case 20:
                    if (tutoListener != null) {
                        tutoListener.needToCallMoreView(true);
                        tutoListener.needToCallPrecueingView(false);
                    }
                    break;
                // The last slide returns to the mixer with the more view off and precueing on,
                // which slide 20 had turned off.
                case 21:
                    if (tutoListener != null) {
                        tutoListener.needToCallMoreView(false);
                        tutoListener.needToCallMixerView();
                        tutoListener.needToCallPrecueingView(true);
                    }
                    break;
                default:
                    break;
            }
        // requestLayout lets onLayout re-place the buttons for the new index, such as showing
        // previous after slide 1 or widening skip on the last slide.
        requestLayout();
        invalidate();
    }

    /**
     * Also called by the skip button on lift. The index is reset first so that showing the view
     * again starts at slide 1; the listeners then get a fixed end state with sub-views restored
     * and every specific layout flag cleared.
     */
    public void finishTutorial() {
        mCurrentSlideIndex = INITIAL_SLIDE;
        if (tutoListener != null) {
            tutoListener.needToCallPlayerView();
            tutoListener.needToCallMoreView(true);
            tutoListener.needToCallSyncMeter(false);
            tutoListener.needToCallSetMasterDownBeatView(false);
            tutoListener.needToCallPrecueingView(false);
        }
        if (tutoForLocLoopListener != null)
            tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
        if (tutoForFxListener != null)
            tutoForFxListener.needToCallSpecificLayout(false, false, false);

        // Hiding with GONE lets touches reach the views beneath; onVisibilityChanged will ask for
        // the player view again the next time this view is made visible.
        setVisibility(GONE);
    }

    /**
     * Must run before slide 1 is drawn, because vinylPath is created here; slides 3 and 4 also
     * read the two zones derived here.
     */
    public void setVinylZonePlayerA(Rect vinylZonePlayerA) {
        this.vinylZonePlayerA = vinylZonePlayerA;

        vinylPath = new Path();
        // Radius is half the Rect's width using integer division, so for a 200 px wide Rect it is
        // 100.
        vinylPath.addCircle(vinylZonePlayerA.exactCenterX(), vinylZonePlayerA.exactCenterY(),
                (vinylZonePlayerA.right - vinylZonePlayerA.left) / 2, Path.Direction.CW);
        // For Rect (100, 200, 300, 400), with center (200, 300), zone A is (150, 200, 250, 350)
        // and zone B is (100, 250, 300, 350); the halving is integer division before conversion to
        // float.
        pitchEditZoneA.set((vinylZonePlayerA.left + vinylZonePlayerA.centerX()) / 2,
                vinylZonePlayerA.top,
                (vinylZonePlayerA.right + vinylZonePlayerA.centerX()) / 2,
                (vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
        pitchEditZoneB.set(vinylZonePlayerA.left,
                (vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2,
                vinylZonePlayerA.right,
                (vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
    }

    /**
     * Stored as one size and used for both sides of the top-left square, so the caller passes a
     * single edge length.
     */
    public void setCollectionBtnZone(int collectionBtnZone) {
        this.collectionBtnZone = collectionBtnZone;
    }

    public void setKillLocatorBtnZone(int left, int top, int right, int bottom) {
        this.killLocatorBtnZone.set(left, top, right, bottom);
    }

    public void setSlipLoopZone(int left, int top, int right, int bottom) {
        this.slipLoopZone.set(left, top, right, bottom);
    }

    /**
     * Fills the Rect named sliptLoopBtnZone, which slide 10 cuts out and places its first text
     * beside.
     */
    public void setSlipBtnZone(int left, int top, int right, int bottom) {
        this.sliptLoopBtnZone.set(left, top, right, bottom);
    }

    /**
     * Rounded by 5 dp like the other mixer zones; the corner radius grows with screen density so
     * the cut-out keeps its look across screens.
     */
    public void setCrossfaderZone(int left, int top, int right, int bottom) {
        final float density = getResources().getDisplayMetrics().density;
        this.crossfaderZone.set(left, top, right, bottom);
        crossfaderPath.reset();
        crossfaderPath.addRoundRect(crossfaderZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    /**
     * Float coordinates, unlike the int crossfader setter; the path is rebuilt each call, so a
     * later call fully replaces the earlier cut-out.
     */
    public void setVolumeZone(float left, float top, float right, float bottom) {
        final float density = getResources().getDisplayMetrics().density;
        this.volumeZone.set(left, top, right, bottom);
        volumePath.reset();
        volumePath.addRoundRect(volumeZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    /**
     * Same rebuild pattern as setVolumeZone; hiEqZone itself is only used to build the path, since
     * slide 11 places no text against it.
     */
    public void setHiEqZone(float left, float top, float right, float bottom) {
        final float density = getResources().getDisplayMetrics().density;
        this.hiEqZone.set(left, top, right, bottom);
        hiEqPath.reset();
        hiEqPath.addRoundRect(hiEqZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    /**
     * Same rebuild pattern; only the path is read by slide 11.
     */
    public void setMidEqZone(float left, float top, float right, float bottom) {
        final float density = getResources().getDisplayMetrics().density;
        this.midEqZone.set(left, top, right, bottom);
        midEqPath.reset();
        midEqPath.addRoundRect(midEqZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    /**
     * Same rebuild pattern; slide 11 also places its second text above this zone's top.
     */
    public void setLowEqZone(float left, float top, float right, float bottom) {
        final float density = getResources().getDisplayMetrics().density;
        this.lowEqZone.set(left, top, right, bottom);
        lowEqPath.reset();
        lowEqPath.addRoundRect(lowEqZone, 5 * density, 5 * density, Path.Direction.CW);
    }

    /**
     * Keeps the caller's Rect rather than copying it, so later changes the caller makes to that
     * Rect move slide 21's cut-out and text.
     */
    public void setMonitorBtnZone(Rect monitorBtnZone) {
        this.monitorBtnZone = monitorBtnZone;
    }

    /**
     * Copied into the existing Rect; slides 12 to 14 read it for the cut-out, the text positions
     * and the curved stroke.
     */
    public void setFxPadZone(int left, int top, int right, int bottom) {
        this.fxPadZone.set(left, top, right, bottom);
    }

}
