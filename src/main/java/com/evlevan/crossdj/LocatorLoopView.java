/*
 * Connects one deck's locator pads, locator kill toggle, time-loop pad with shorter and longer
 * arrow buttons, and slip-loop panel to the mix engine reached through
 * MixSession.getDjMixInstance().player(). After inflation, setPlayerIdx must run first: it stores
 * the deck index, wires the children through initLocatorView and initLoopView, hooks tutorial
 * layout listeners, and mirrors the layout for deck 1. Engine callbacks loopListener and
 * stateListener are registered by name when the mix mode changes. They update the shared volatile
 * loop state and post widget changes through runOnUiThread. Touch handlers read that state to
 * decide whether a loop toggle will start or stop a loop.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.LocatorButton;

/**
 * A layout to handle all Locator and Time loop interactions
 */
public final class LocatorLoopView
        extends RelativeLayout
        implements View.OnClickListener, DynamicTutoView.TutoForLocLoopListener, MixSession.ModeListener {

    /**
     * Sent as the LOOP parameter each time a loop is toggled. Callers check isLoopActive first, so
     * the same value both starts and stops a loop.
     */
    final static int TRIG_LOOP  = -1;
    final static boolean IS_SLIP_LOOP_IN_APP_PURCHASE = false;

    /**
     * Each row's pads are assumed to carry consecutive locator numbers in child order, which
     * getLocatorButton relies on to turn a number into a child index.
     */
    ViewGroup firstLocatorButtonsLayout = null;
    ViewGroup secondLocatorButtonsLayout = null;
    /**
     * Stays null until initLoopView runs, and loopListener ignores engine reports until then.
     */
    CrossButton timeLoopButton = null;
    int playerIdx;
    /**
     * Built lazily on the first onClick and reused afterwards, so the start and end X values
     * computed on later clicks are not applied to it.
     */
    TranslateAnimation switchingAnimation = null;
    /**
     * The view that onClick slides in. When the animation ends, it is swapped with currentView.
     */
    ViewGroup oldView;
    ViewGroup currentView;
    /**
     * Toggled by the kill button. While true, a pad press sends nothing and its release sends
     * REMOVE instead of TOUCHED_UP.
     */
    boolean isInRemoveLocatorMode = false;

    /**
     * Written by loopListener, which hands its widget work to runOnUiThread, and read by touch
     * handlers. Volatile makes each write visible across those threads.
     */
    volatile boolean isLoopActive = false;
    /**
     * Set by the slip button. While true, loopListener stops after recording isLoopActive, so
     * currentLoopId keeps its value from before slip mode.
     */
    volatile boolean isInSlipLoopMode = false;
    private ViewGroup slipLoopLayout;

    /**
     * Last loop length reported by the engine. Its ordinal is the LOOP_LENGTH value sent, so the
     * enum's declaration order defines the length index.
     */
    volatile DjMixPlayer.AutoLoopLengthId currentLoopId = DjMixPlayer.AutoLoopLengthId.beat4;
    private CrossButton mTimeLessBtn;
    private CrossButton mTimeMoreBtn;

    public LocatorLoopView(Context context) {
        this(context, null);
    }

    public LocatorLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only calls the superclass, so every field that refers to a child view stays null until
     * setPlayerIdx wires them.
     */
    public LocatorLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /**
     * Reads the locator numbers of the first row's first and last pads. A number inside that range
     * indexes the first row by its offset from the first number, and any other number indexes the
     * second row from that row's first number. Example: first row holds 0 to 3 and second row
     * starts at 4, so locator 5 maps to second-row child 1. A number matching no pad gives an
     * out-of-range index, which ViewGroup.getChildAt answers with null.
     */
    private LocatorButton getLocatorButton(int locatorNum) {
        // get Last locator num for the first layout
        ViewGroup firstLayout = firstLocatorButtonsLayout;
        int lastLocatorNum = ((LocatorButton) firstLayout.getChildAt(firstLayout.getChildCount() - 1)).getLocatorNum();
        int firstLocatorNum = ((LocatorButton)this.firstLocatorButtonsLayout.getChildAt(0)).getLocatorNum();
        LocatorButton locatorButton;
        if (locatorNum >= firstLocatorNum && locatorNum <= lastLocatorNum) {
            //In first Layout
            locatorButton = (LocatorButton) this.firstLocatorButtonsLayout.getChildAt(locatorNum-firstLocatorNum);
        } else {
            //Second Layout
            int secondFirstLocatorNum = ((LocatorButton) this.secondLocatorButtonsLayout.getChildAt(0)).getLocatorNum();
            locatorButton = (LocatorButton) this.secondLocatorButtonsLayout.getChildAt(locatorNum - secondFirstLocatorNum);
        }
        return locatorButton;
    }

    /**
     * Builds the label drawn on the time-loop pad, padded with a space on each side, e.g. beat16
     * gives " 16 " and quarterBeat gives " 1/4 ". Any constant not listed falls to the default and
     * gives an empty label.
     */
    public static String getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId loopId){
        switch (loopId){
            case thirtySecondthBeat:
                return " 1/32 ";
            case sixteenthBeat:
                return " 1/16 ";
            case eighthBeat:
                return " 1/8 ";
            case quarterBeat:
                return " 1/4 ";
            case halfBeat:
                return " 1/2 ";
            case singleBeat:
                return " 1 ";
            case beat2:
                return " 2 ";
            case beat4:
                return " 4 ";
            case beat8:
                return " 8 ";
            case beat16:
                return " 16 ";
            case beat32:
                return " 32 ";
            default:
                return  "";
        }
    }

    /**
     * Every child of parentLayout is cast to LocatorButton, so the layout must hold only pads.
     * Press sends TOUCHED_DOWN and release sends the up action through the locatorPadTouched
     * methods.
     */
    private void initLocatorPads( ViewGroup parentLayout) {
        for (int childNum = 0; childNum < parentLayout.getChildCount(); childNum++) {
            final LocatorButton button = (LocatorButton) parentLayout.getChildAt(childNum);
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View view, MotionEvent event) {
                    int eventAction = event.getAction();
                    if (eventAction == MotionEvent.ACTION_DOWN) {
                        locatorPadTouchedOn(button.getLocatorNum());
                    } else if (eventAction == MotionEvent.ACTION_UP) {
                        locatorPadTouchedOff(button.getLocatorNum());
                    }
                    // Returning false leaves the event to the pad's own handling, so its pressed
                    // state and click behaviour still run.
                    return false;
                }
            });
        }
    }

    /**
     * Only deck 0 feeds the tutorial, and only when the activity has a tutoView. The context must
     * be a CrossDJActivity. The arrow buttons must already be set, so this has to run after
     * initLoopView.
     */
    private void registerViewLayoutForTuto() {
        DynamicTutoView tuto = ((CrossDJActivity) this.getContext()).tutoView;
        if (playerIdx == 0 && tuto != null) {
            this.firstLocatorButtonsLayout.addOnLayoutChangeListener(tuto);
            this.secondLocatorButtonsLayout.addOnLayoutChangeListener(tuto);
            mTimeLessBtn.addOnLayoutChangeListener(tuto);
            mTimeMoreBtn.addOnLayoutChangeListener(tuto);
        }
    }

    /**
     * Mirror of registerViewLayoutForTuto with the same deck and null conditions, called when the
     * view is detached.
     */
    private void unRegisterViewLayoutForTuto() {
        DynamicTutoView tuto = ((CrossDJActivity) this.getContext()).tutoView;
        if (playerIdx == 0 && tuto != null) {
            this.firstLocatorButtonsLayout.removeOnLayoutChangeListener(tuto);
            this.secondLocatorButtonsLayout.removeOnLayoutChangeListener(tuto);
            mTimeLessBtn.removeOnLayoutChangeListener(tuto);
            mTimeMoreBtn.removeOnLayoutChangeListener(tuto);
        }
    }

    /**
     * currentLoopId is not changed here. It is reassigned only when loopListener reports the
     * engine's value, so the label updates only after that report. At ordinal 0, newIdx becomes -1
     * and nothing is sent.
     */
    void decreaseLoopLength() {
        int newIdx = currentLoopId.ordinal();
        newIdx --;
        if (newIdx >= 0) {
            MixSession.getDjMixInstance().player()
                    .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH,
                            newIdx);
        }
    }

    /**
     * Upper bound mirrors decreaseLoopLength: at the last constant, newIdx equals values().length
     * and nothing is sent.
     */
    void increaseLoopLength() {
        int newIdx = currentLoopId.ordinal();
        newIdx ++;
        if (newIdx < DjMixPlayer.AutoLoopLengthId.values().length) {
            MixSession.getDjMixInstance().player()
                    .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH,
                            newIdx);
        }
    }

    /**
     * The kill listener is attached before the row fields are looked up. This works because it
     * only reads them when clicked, after this method has assigned both.
     */
    public void initLocatorView() {

        //Connect "KILL" button to toggle the locator remove mode
        CrossButton killButton = (CrossButton) findViewById(R.id.killButton);
        killButton.setPlayerIdx(playerIdx);
        killButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single flag drives both the button's selected look and every pad's remove
                // state. The loop uses the first row's child count for both rows, so the second
                // row needs at least as many pads.
                isInRemoveLocatorMode = !isInRemoveLocatorMode;
                v.setSelected(isInRemoveLocatorMode);
                for (int padNum = 0; padNum < firstLocatorButtonsLayout.getChildCount(); padNum++) {
                    ((LocatorButton) firstLocatorButtonsLayout.getChildAt(padNum)).setRemoveState(isInRemoveLocatorMode);
                    ((LocatorButton) secondLocatorButtonsLayout.getChildAt(padNum)).setRemoveState(isInRemoveLocatorMode);
                }
            }
        });
        firstLocatorButtonsLayout = (ViewGroup) this.findViewById(R.id.firstLocatorsLayout);
        initLocatorPads(firstLocatorButtonsLayout);

        secondLocatorButtonsLayout = (ViewGroup) this.findViewById(R.id.secondLocatorsLayout);
        initLocatorPads(secondLocatorButtonsLayout);
    }

    /**
     * Wires the slip-mode switch, the slip-loop pads, the time-loop pad, and both length arrows.
     * For deck 0, it also reports their window rectangles to the tutorial. It reads the locator
     * rows only inside click handlers, and the slip listener sets timeLoopButton, so all loop
     * handling waits for this call.
     */
    public void initLoopView() {
        final View loopLayout = findViewById(R.id.loopLayout);
        slipLoopLayout = (ViewGroup) this.findViewById(R.id.slipLoopLayout);
        final CrossButton killButton = (CrossButton) this.findViewById(R.id.killButton);
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Screen density, used to turn the 5 dp corner radius of the slip button's highlight into
        // pixels.
        final float dp = metrics.density;

        final CrossButton slipButton = (CrossButton) this.findViewById(R.id.slipButton);
        slipButton.setPlayerIdx(playerIdx);
        slipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // True when the normal loop controls are showing, meaning this click enters slip
                // mode. The value also becomes the button's selected state and the LOOP_MODE
                // value.
                boolean isSlipModeActivated = loopLayout.getVisibility() == VISIBLE;

                if (isSlipModeActivated) {
                    loopLayout.setVisibility(GONE);
                    firstLocatorButtonsLayout.setVisibility(GONE);
                    secondLocatorButtonsLayout.setVisibility(GONE);
                    killButton.setVisibility(GONE);
                    slipLoopLayout.setVisibility(VISIBLE);
                    slipLoopLayout.invalidate();

                    // A running normal loop is toggled off before entering slip mode. Slip pads
                    // start a loop only when none is active, so they begin from a stopped loop.
                    if (isLoopActive)
                        MixSession.getDjMixInstance().player()
                                .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
                    timeLoopButton.setSelected(false);
                } else {
                    loopLayout.setVisibility(VISIBLE);
                    firstLocatorButtonsLayout.setVisibility(VISIBLE);
                    secondLocatorButtonsLayout.setVisibility(VISIBLE);
                    killButton.setVisibility(VISIBLE);
                    slipLoopLayout.setVisibility(GONE);
                    // Resends the loop length kept from before slip mode. Slip pads changed the
                    // engine's length while loopListener was not updating currentLoopId.
                    MixSession.getDjMixInstance().player()
                            .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH,
                                    currentLoopId.ordinal());
                }

                v.setSelected(isSlipModeActivated);
                // LOOP_MODE gets 1 in slip mode and 0 in normal mode.
                MixSession.getDjMixInstance().player()
                        .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_MODE,
                                isSlipModeActivated ? 1 : 0);
                isInSlipLoopMode = isSlipModeActivated;
            }
        });

        slipButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeHasChanged(int left, int top, int right, int bottom) {

            }

            @Override
            public void onButtonSizeWillChange(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                // Keeps the current background as the fallback and adds a rounded gradient for the
                // selected and pressed states.
                final Drawable basicDrawable = slipButton.getBackground();
                StateListDrawable temp = new StateListDrawable();

                // Integer division centres the gradient, with a radius of half the width. Example:
                // 200 by 100 gives centre (100, 50) and radius 100.
                RadialGradient rg = new RadialGradient(newWidth / 2, newHeight / 2, newWidth / 2,
                        ThemeUtils.getPadBrightGradientColor(playerIdx),
                        ThemeUtils.getPadDarkGradientColor(playerIdx),
                        Shader.TileMode.CLAMP);

                Path path = new Path();
                RectF rect = new RectF(0, 0, (float) newWidth, (float) newHeight);

                path.addRoundRect(rect, 5f * dp, 5f * dp, Path.Direction.CCW);
                Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                selectedPaint.setShader(rg);
                CrossButton.DefaultButtonDrawable selectedDrawable = slipButton.new DefaultButtonDrawable(path, null, selectedPaint, null);

                // StateListDrawable uses the first entry whose states match. The empty state array
                // matches everything, so it must come last or the gradient would never show.
                temp.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
                temp.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
                temp.addState(new int[]{}, basicDrawable);
                slipButton.setBackground(temp);
            }
        });


        // When this layout's listener sees a release, it toggles off an active loop and clears
        // every slip pad's selection. Returning false lets the layout's own touch handling
        // continue.
        slipLoopLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if(action == MotionEvent.ACTION_UP) {
                    //stop loop (if key was not already DOWN)
                    if (isLoopActive)
                        MixSession.getDjMixInstance().player()
                                .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);

                    int buttonNum = slipLoopLayout.getChildCount();
                    for (int buttonId = 0; buttonId < buttonNum; buttonId++) {
                        View button = slipLoopLayout.getChildAt(buttonId);
                        button.setSelected(false);
                    }
                }
                return false;
            }
        });
        // Each slip pad sets the loop length to sixteenthBeat's ordinal plus an offset. The first
        // three pads use their own index, and later pads use 8 minus their index. With six pads,
        // the offsets run 0, 1, 2, 5, 4, 3. Every child is cast to CrossButton.
        int slipLoopButtonNum = slipLoopLayout.getChildCount();
        for (int buttonId = 0; buttonId < slipLoopButtonNum; buttonId++) {
            CrossButton button = (CrossButton) slipLoopLayout.getChildAt(buttonId);
            //the first three buttons map in order, the following ones are mirrored
            final int buttonIdBis = buttonId < 3 ?
                    buttonId : 8 - buttonId;
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    switch (action) {
                        // Starts a loop only when none is reported active, then sets this pad's
                        // length. isLoopActive changes only when loopListener reports back.
                        case MotionEvent.ACTION_DOWN:
                            //start the loop if it was not Active
                            if (!isLoopActive)
                                MixSession.getDjMixInstance().player()
                                        .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP,TRIG_LOOP);
                            MixSession.getDjMixInstance().player()
                                    .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH,
                                            DjMixPlayer.AutoLoopLengthId.sixteenthBeat.ordinal() + buttonIdBis);
                            view.setSelected(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setSelected(false);
                            break;
                    }
                    // Consuming every event keeps the following move and release events on this
                    // pad.
                    return true;
                }
            });
        }

        // The label starts from the default beat4 until the first engine report replaces it. A
        // press toggles the loop, and returning false keeps the pad's own pressed handling.
        timeLoopButton = (CrossButton) findViewById(R.id.timeLoopButton);
        timeLoopButton.setTextToDisplay(getStringDescFromAutoloopId(currentLoopId));
        timeLoopButton.setPlayerIdx(playerIdx);
        timeLoopButton.setIsPad(true);
        timeLoopButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                int eventAction = event.getAction();
                if (eventAction == MotionEvent.ACTION_DOWN) {
                    loopButtonTouched();
                }
                return false;
            }
        });

        mTimeLessBtn = (CrossButton) findViewById(R.id.lessTimeLoopButton);
        mTimeLessBtn.setPlayerIdx(playerIdx);
        mTimeLessBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseLoopLength();
            }
        });

        mTimeLessBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeHasChanged(int left, int top, int right, int bottom) {

            }

            @Override
            public void onButtonSizeWillChange(int width, int height, int newWidth, int newHeight) {
                float dp = getResources().getDisplayMetrics().density;
                float buttonBorderSize = getResources().getDimension(R.dimen.buttonBorder);
                int borderMargin = (int) (buttonBorderSize / 2);
                // Insets the arrow by half the border so the stroke stays inside the button.
                // Example: border 4 px on a 100 by 60 button gives Rect(2, 2, 98, 58).
                Rect mRectangle = new Rect(borderMargin,
                        borderMargin,
                        (int) (width - buttonBorderSize / 2),
                        ((int) (height - buttonBorderSize / 2)));
                ArrowDrawable basicDrawable = new ArrowDrawable(
                        mRectangle,
                        0xFF595F69,
                        0xFF6A6D73,
                        ArrowDrawable.Orientation.left,
                        buttonBorderSize, 8f * dp);
                // The highlight is centred two-thirds across with a radius of one-third of the
                // width. Example: 90 by 60 gives centre (60, 30) and radius 30.
                RadialGradient rg = new RadialGradient(width * 2 / 3, height / 2, width / 3,
                        ThemeUtils.getPadBrightGradientColor(playerIdx),
                        ThemeUtils.getPadDarkGradientColor(playerIdx),
                        Shader.TileMode.CLAMP);
                ArrowDrawable selectedDrawable = new ArrowDrawable(
                        mRectangle,
                        Color.BLACK,
                        ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f),
                        ArrowDrawable.Orientation.left,
                        buttonBorderSize, 8f * dp);
                selectedDrawable.setPaintShader(rg);
                StateListDrawable temp = new StateListDrawable();
                // Pressed and selected share one highlighted arrow, and the empty state array is
                // the fallback, placed last.
                temp.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
                temp.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
                temp.addState(new int[]{}, basicDrawable);
                mTimeLessBtn.setBackground(temp);
            }
        });

        mTimeMoreBtn = (CrossButton) this.findViewById(R.id.moreTimeLoopButton);
        mTimeMoreBtn.setPlayerIdx(playerIdx);
        mTimeMoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseLoopLength();
            }
        });


        mTimeMoreBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeHasChanged(int left, int top, int right, int bottom) {

            }

            @Override
            public void onButtonSizeWillChange(int width, int height, int newWidth, int newHeight) {
                float dp = getResources().getDisplayMetrics().density;
                float buttonBorderSize = getResources().getDimension(R.dimen.buttonBorder);
                int borderMargin = (int) (buttonBorderSize / 2);
                Rect mRectangle = new Rect(borderMargin,
                        borderMargin,
                        (int) (width - buttonBorderSize / 2),
                        ((int) (height - buttonBorderSize / 2)));
                ArrowDrawable basicDrawable = new ArrowDrawable(
                        mRectangle,
                        0xFF595F69,
                        0xFF6A6D73,
                        ArrowDrawable.Orientation.right,
                        buttonBorderSize, 8f * dp);
                // The gradient centre sits one-third across, mirroring the left arrow. Example:
                // width 90 gives centre x 30 and radius 30.
                RadialGradient rg = new RadialGradient(width  / 3, height / 2, width / 3,
                        ThemeUtils.getPadBrightGradientColor(playerIdx),
                        ThemeUtils.getPadDarkGradientColor(playerIdx),
                        Shader.TileMode.CLAMP);
                ArrowDrawable selectedDrawable = new ArrowDrawable(
                        mRectangle,
                        Color.BLACK,
                        ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f),
                        ArrowDrawable.Orientation.right,
                        buttonBorderSize, 8f * dp);
                selectedDrawable.setPaintShader(rg);
                StateListDrawable temp = new StateListDrawable();
                temp.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
                temp.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
                temp.addState(new int[]{}, basicDrawable);
                mTimeMoreBtn.setBackground(temp);
            }
        });
        // Deck 0 reports each zone to the tutorial as window coordinates. The left and top come
        // from getLocationInWindow, and the width and height come from the new bounds. Example: a
        // view at (40, 300) sized 120 by 80 gives (40, 300, 160, 380).
        if (playerIdx == 0) {
            slipLoopLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] coordinates = new int[2];
                    v.getLocationInWindow(coordinates);
                    ((CrossDJActivity) LocatorLoopView.this.getContext()).tutoView.
                            setSlipLoopZone(coordinates[0], coordinates[1], coordinates[0] + right - left, coordinates[1] + bottom - top);
                }
            });
            killButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] coordinates = new int[2];
                    v.getLocationInWindow(coordinates);
                    ((CrossDJActivity) LocatorLoopView.this.getContext()).tutoView.
                            setKillLocatorBtnZone(coordinates[0], coordinates[1], coordinates[0] + right - left, coordinates[1] + bottom - top);
                }
            });

            slipButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] coordinates = new int[2];
                    v.getLocationInWindow(coordinates);
                    ((CrossDJActivity) LocatorLoopView.this.getContext()).tutoView.
                            setSlipBtnZone(coordinates[0], coordinates[1], coordinates[0] + right - left, coordinates[1] + bottom - top);
                }
            });
        }
    }

    /**
     * In remove mode a locator is removed on release, because locatorPadTouchedOn sends nothing in
     * that mode.
     */
    void locatorPadTouchedOff(int locatorNum){
        if(isInRemoveLocatorMode){
            MixSession.getDjMixInstance().player()
                    .locatorAction(playerIdx, locatorNum, IMixPlayer.LocatorAction.REMOVE);
        } else {
            MixSession.getDjMixInstance().player()
                    .locatorAction(playerIdx, locatorNum, IMixPlayer.LocatorAction.TOUCHED_UP);
        }
    }

    /**
     * Press is ignored in remove mode, so a removal never starts the locator first.
     */
    void locatorPadTouchedOn(int locatorNum){
        if(!isInRemoveLocatorMode) {
            MixSession.getDjMixInstance().player()
                    .locatorAction(playerIdx, locatorNum, IMixPlayer.LocatorAction.TOUCHED_DOWN);
        }
    }

    /**
     * Only toggles the engine's loop. The pad's selected state follows later, when loopListener
     * reports the new state.
     */
    void loopButtonTouched(){
        MixSession.getDjMixInstance().player()
                .setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP,TRIG_LOOP);
    }

    /**
     * Reads data[2] as the loop length ordinal and data[3] > 0 as whether a loop is active.
     * Reports with fewer than four values, or that arrive before initLoopView, are ignored. The
     * change flag is computed before isLoopActive is overwritten. Example: with isLoopActive false
     * and data[3] = 1, the flag is true and the pad becomes selected. The context must be an
     * Activity.
     */
    public void loopListener(final float[] data, int size) {
        if(size >= 4){
            if(timeLoopButton != null) {
                final boolean needToChangeLoopState = isLoopActive != (data[3] > 0);
                isLoopActive = data[3] > 0;
                if (isInSlipLoopMode) {
                    //we don't even care for slip loop
                    return;
                }
                // The float is truncated to an index, so data[2] must hold a valid ordinal of
                // AutoLoopLengthId.
                currentLoopId = DjMixPlayer.AutoLoopLengthId.values()[(int) data[2]];

                final String finalDescStr = getStringDescFromAutoloopId(currentLoopId);
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (needToChangeLoopState) {
                            timeLoopButton.setSelected(isLoopActive);
                        }
                        timeLoopButton.setTextToDisplay(finalDescStr);
                    }
                });
            }
        }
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
    public void needToCallSpecificLayout(boolean isSlipZoneActive, boolean isKillZoneActive, boolean isTimeLoopBtnActive, boolean isFirstLocatorBtnActive) {
        View slipBtn = this.findViewById(R.id.slipButton);
        View killBtn = this.findViewById(R.id.killButton);

        if (slipBtn.isSelected() != isSlipZoneActive)
            slipBtn.performClick();
        if (killBtn.isSelected() != isKillZoneActive)
            killBtn.performClick();
        this.timeLoopButton.setSelected(isTimeLoopBtnActive);
        this.firstLocatorButtonsLayout.getChildAt(0).setSelected(isFirstLocatorBtnActive);

    }

    @Override
    protected void onAttachedToWindow() {
        // Paired with the unregister in onDetachedFromWindow, so the mode listener exists only
        // while the view is attached.
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    public void onClick(View v) {
        synchronized (this) {
            boolean slideLeft = playerIdx == 0;

            float startX = (slideLeft) ? -currentView.getWidth() : getRight();
            float endX = (slideLeft) ? 0 : getWidth() - currentView.getWidth();

            if (switchingAnimation == null) {
                switchingAnimation = new TranslateAnimation(startX, endX, 0, 0);
                switchingAnimation.setDuration(300);
                switchingAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removes the view that was showing and swaps the references, so the view
                        // just slid in is the one replaced on the next click.
                        removeView(currentView);
                        ViewGroup toReplace = currentView;
                        currentView = oldView;
                        oldView = toReplace;

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            } else {
                //If animation has been started but is not ended, don't replay
                if (switchingAnimation.hasStarted() && !switchingAnimation.hasEnded()) {
                    return;
                }
            }

            // oldView is re-added if a previous slide removed it, then raised above currentView so
            // it slides over it.
            if (oldView.getParent() == null) {
                this.addView(oldView);
            }
            this.bringChildToFront(oldView);

            oldView.startAnimation(switchingAnimation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the mode listener and the tutorial layout listeners added in setPlayerIdx.
        super.onDetachedFromWindow();
        MixSession.unRegisterModeListener(this);
        unRegisterViewLayoutForTuto();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // LayoutParams are changed before super.onMeasure so this same pass uses them. On tablets,
        // an oversized width caps and centres the locator group and fixes the loop pad width. An
        // oversized height gives the group a fixed height.
        if (CrossDJActivity.sIsLayoutTablet) {
            //get view maximum width
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int layoutLoopWidthMax = getResources().getDimensionPixelSize(R.dimen.layoutLoopWidthMax);
            int layoutLoopHeightMax = getResources().getDimensionPixelSize(R.dimen.layoutLoopHeightMax);
            int layoutLoopHeightToSetToLocatorGroup = getResources().getDimensionPixelSize(R.dimen.groupLocatorHeight);
            RelativeLayout.LayoutParams groupLocatorLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.locatorsGroupLayout).getLayoutParams();
            if (width > layoutLoopWidthMax) {
                groupLocatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                groupLocatorLayoutParams.width = layoutLoopWidthMax;
                LinearLayout.LayoutParams loopButtonParams = (LinearLayout.LayoutParams) findViewById(R.id.timeLoopButton).getLayoutParams();
                loopButtonParams.weight = 0;
                loopButtonParams.width = getResources().getDimensionPixelSize(R.dimen.loopButtonMaxWidth);
            }
            if (height > layoutLoopHeightMax) {
                groupLocatorLayoutParams.height = layoutLoopHeightToSetToLocatorGroup;
                // Passing 0 clears the ABOVE anchor, so the fixed height is not overridden by that
                // anchor.
                groupLocatorLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            }
        } else {
            // On phones, the loop row takes one third of the height left after the button row and
            // two default margins. Example: 900 px with a 120 px button row and 15 px margin
            // leaves 750, so 250 each.
            int heightSpec = heightMeasureSpec;
            int nonLoopViewHeight = getResources().getDimensionPixelSize(R.dimen.btn_loop_view);
            int margins = getResources().getDimensionPixelSize(R.dimen.default_margin) * 2;
            int otherViewsHeight = nonLoopViewHeight + margins;
            int heightSize = MeasureSpec.getSize(heightSpec) - otherViewsHeight;
            int heightOfEachView = heightSize / 3;

            LayoutParams loopParams = (LayoutParams) findViewById(R.id.loopLayout).getLayoutParams();
            loopParams.height = heightOfEachView;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void registerNativeListeners() {
        // The callbacks are named as strings that match the public methods loopListener and
        // stateListener. Renaming those methods requires changing these strings too.
        MixSession.getDjMixInstance().player()
                .registerListener(playerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player()
                .registerListener(playerIdx, IMixPlayer.ListenableParam.LOCATORSTATE,
                        "stateListener", this);
    }

    public void setPlayerIdx(int otherPlayerIdx) {

        playerIdx = otherPlayerIdx;
        initLocatorView();
        initLoopView();

        registerViewLayoutForTuto();

        if (1 == otherPlayerIdx) {
            if (CrossDJActivity.sIsLayoutTablet) {

                // Tablet mirroring: the loop row sits between kill and slip, the slip button moves
                // to the right edge, and its margins swap sides.
                LayoutParams loopLayoutParams = (LayoutParams) findViewById(R.id.loopLayout).getLayoutParams();
                loopLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.killButton);
                loopLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);


                LayoutParams slipButtonLayoutParams = (LayoutParams) findViewById(R.id.slipButton).getLayoutParams();
                slipButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                slipButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int swap = slipButtonLayoutParams.leftMargin;
                slipButtonLayoutParams.leftMargin = slipButtonLayoutParams.rightMargin;
                slipButtonLayoutParams.rightMargin = swap;

                LayoutParams killButtonLayoutParams = (LayoutParams) findViewById(R.id.killButton).getLayoutParams();
                // The kill button moves to the left edge, taking its former right margin as its
                // left margin.
                killButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                killButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                killButtonLayoutParams.leftMargin = killButtonLayoutParams.rightMargin;
                killButtonLayoutParams.rightMargin = 0;

                RelativeLayout.LayoutParams locatorGroupParams = (RelativeLayout.LayoutParams) findViewById(R.id.locatorsGroupLayout).getLayoutParams();
                int swapMargin = locatorGroupParams.leftMargin;
                locatorGroupParams.leftMargin = locatorGroupParams.rightMargin;
                locatorGroupParams.rightMargin = swapMargin;

                // The slip-loop panel moves to the left edge beside the slip button, with its
                // margins swapped.
                LayoutParams slipLoopLayoutParams = (LayoutParams) this.slipLoopLayout.getLayoutParams();
                slipLoopLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                slipLoopLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                slipLoopLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);
                swap = slipLoopLayoutParams.leftMargin;
                slipLoopLayoutParams.leftMargin = slipLoopLayoutParams.rightMargin;
                slipLoopLayoutParams.rightMargin = swap;
                // Leaving here skips the phone mirroring below, which would reapply rules to the
                // same views.
                return;
            }
            // Set Zone Space in good orientation
            View loopLayout = this.findViewById(R.id.loopLayout);
            LayoutParams loopLayoutParams = (LayoutParams) loopLayout.getLayoutParams();
            // On phones, deck 1's loop row takes the player-side spacing on its left.
            loopLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.zone_space_player);
            loopLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.zone_space);
            loopLayout.setLayoutParams(loopLayoutParams);

            //Invert both slip button and Locator Kill button
            LayoutParams slipzonePlayButtonsLayoutParams = (LayoutParams) findViewById(R.id.slipButton).getLayoutParams();
            slipzonePlayButtonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            slipzonePlayButtonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            slipzonePlayButtonsLayoutParams = (LayoutParams) findViewById(R.id.killButton).getLayoutParams();
            slipzonePlayButtonsLayoutParams.addRule(RelativeLayout.RIGHT_OF);
            slipzonePlayButtonsLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);

            //Invert slip loop layout
            LayoutParams slipLoopLayoutParams = (LayoutParams) this.slipLoopLayout.getLayoutParams();
            // Clears the previous horizontal anchors before aligning the panel to the left edge.
            // It then swaps the margins and aligns its right edge with the slip button.
            slipLoopLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
            slipLoopLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            slipLoopLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int swap = slipLoopLayoutParams.leftMargin;
            slipLoopLayoutParams.leftMargin = slipLoopLayoutParams.rightMargin;
            slipLoopLayoutParams.rightMargin = swap;
            slipLoopLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.slipButton);

            // This view is optional in the layout, and the method stops when it is absent.
            View layoutSwitchAvoider = findViewById(R.id.buttonSwitchAvoider);
            if (layoutSwitchAvoider == null)
                return;
            LayoutParams layoutSwitchAvoiderParams = (LayoutParams) layoutSwitchAvoider.getLayoutParams();
            layoutSwitchAvoiderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutSwitchAvoiderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


        } else {
            // Only the deck that is not 1 answers the tutorial's layout requests, and only when
            // the activity has a tutoView.
            if (((CrossDJActivity) getContext()).tutoView != null) {
                ((CrossDJActivity) getContext()).tutoView.setTutoForLocLoopListener(this);
            }
        }
    }

    public void stateListener(float[] data, int size) {
        // Reports that arrive before initLocatorView, or with fewer than two values, are ignored.
        // data[0] is the locator number, and data[1] >= 0 means the locator is set. Example: {5,
        // -1} turns locator 5's pad off.
        if (firstLocatorButtonsLayout == null || size < 2) {
            return;
        }
        final LocatorButton locatorButton = getLocatorButton((int) data[0]);
        // A number with no matching pad yields null and is skipped. The pad's state changes on the
        // UI thread.
        if (locatorButton != null && getContext() instanceof Activity) {
            final boolean isSetToOn = data[1] >= 0;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    locatorButton.setState(isSetToOn);
                }
            });
        }
    }


    protected void unRegisterNativeListeners() {
        // Removes every engine listener this view registered for its deck, covering both
        // registerListener calls.
        MixSession.getDjMixInstance().player()
                .unRegisterListener(playerIdx, this);
    }

}
