/*
 * A pad-style CrossButton tied to a locator number. Each size change rebuilds one
 * rounded-rectangle path and wraps it in a StateListDrawable background with different fill and
 * border per state, plus a text colour list in the same state order. A custom remove state is
 * merged into the drawable state on request, and pressing puts a grey multiply filter on whichever
 * background drawable is current. A small bar drawable, coloured by locator number or player, is
 * kept sized to a 5 dp strip at the top.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ThemeUtils;

public class LocatorButton extends CrossButton {

    /**
     * Custom state, merged into the drawable state only while mRemoveState is true.
     */
    private static final int[] STATE_REMOVE = {R.attr.state_remove};

    private int locatorNum;
    private LocatorBarDrawable barDrawable;

    PorterDuffColorFilter greyFilter;

    boolean mRemoveState;

    public LocatorButton(Context context) {
        this(context, null);
    }

    public LocatorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        barDrawable = new LocatorBarDrawable();
        // Multiplying by grey 0xBB scales each colour channel to about 187/255, roughly 73%, which
        // darkens whatever it is applied to.
        greyFilter = new PorterDuffColorFilter(0xffBBBBBB, PorterDuff.Mode.MULTIPLY);
        mRemoveState = false;

        makeDefaultButton = false;
        isPad = true;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocatorButton,
                defStyleAttr, 0);
        // Defaults to 0 when the attribute is absent. The bar colour picked here is later replaced
        // by the player colour in setPlayerIdx.
        locatorNum = a.getInteger(R.styleable.LocatorButton_locatorNumber, 0);

        barDrawable.setBarColor(CrossUtils.getLocatorColor(locatorNum));

        // Defaults to 0.25 when the attribute is not set.
        textRatio = a.getFloat(R.styleable.LocatorButton_textToDisplayRatio, 0.25f);

        a.recycle();

        // The bar starts out greyed by the same multiply filter used for presses.
        barDrawable.setColorFilter(greyFilter);
    }

    /**
     * Rebuilds the shared path, the paints and every state drawable for the given size. It runs
     * from onSizeChanged, so the background always matches the current view size.
     */
    private void constructLocator(int w, int h) {
        // Reset first so repeated size changes do not pile extra rectangles into the shared path.
        mPath.reset();
        backgroundOffPainter.setColor(0xFF595F69);
        float dpRatio = getResources().getDisplayMetrics().density;
        float border = getResources().getDimension(R.dimen.buttonBorder);
        float halfBorder = border / 2;
        borderPaint.setColor(0xFF4A4D54);
        borderPaint.setStrokeWidth(border);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Radial gradient centred in the view with a radius of half the width, using colours
        // chosen per player index.
        RadialGradient shader = new RadialGradient(w / 2, h / 2, w / 2,
                ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx),
                Shader.TileMode.CLAMP);

        // Inset by half the border width so a stroke centred on the edge stays inside the inset
        // area. For example, with border 2 and left inset 4, the left edge is 5.
        RectF activeRect = new RectF(mInsetLeft + halfBorder, mInsetTop + halfBorder,
                w - mInsetRight - halfBorder, h - mInsetBottom - halfBorder);
        mPath.addRoundRect(activeRect, roundedCorner, Path.Direction.CCW);

        mPath.close();

        backgroundOnPainter.setShader(shader);
        // All three drawables share mPath and differ only in the fill and border painters passed
        // in. The remove drawable combines the gradient fill with a red border.
        DefaultButtonDrawable bkgNormalDrawable = new DefaultButtonDrawable(mPath, null,
                backgroundOnPainter, null);
        DefaultButtonDrawable bkgDrawable = new DefaultButtonDrawable(mPath, mPath,
                backgroundOffPainter, borderPaint);

        Paint removeBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        removeBorderPaint.setStrokeWidth(border);
        removeBorderPaint.setStyle(Paint.Style.STROKE);
        removeBorderPaint.setColor(0xFFE8313F);

        DefaultButtonDrawable removeDrawable = new DefaultButtonDrawable(mPath, mPath,
                backgroundOnPainter, removeBorderPaint);

        // StateListDrawable uses the first entry that matches, in insertion order. Selected plus
        // remove must therefore come before selected alone, and the empty state set must come last
        // as the fallback.
        StateListDrawable backgroundDrawable = new StateListDrawable();
        backgroundDrawable.addState(new int[]{android.R.attr.state_selected, R.attr.state_remove},
                removeDrawable);
        backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, bkgNormalDrawable);
        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, bkgNormalDrawable);
        backgroundDrawable.addState(new int[]{}, bkgDrawable);

        setBackground(backgroundDrawable);


        // Uses the same state order as the background: red text for selected plus remove, black
        // when selected or pressed, and white otherwise.
        stateTextColors = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected, R.attr.state_remove},
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        }, new int[]{
                0xFFE8313F,
                0xFF000000,
                0xFF000000,
                0xFFFFFFFF
        });
        // Sets the paint colour for the current state right away, rather than waiting for the next
        // state change.
        currentTextColor = stateTextColors.getColorForState(getDrawableState(), 0xFFFFFFFF);
        textPainter.setColor(currentTextColor);
    }

    public int getLocatorNum() {
        return locatorNum;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so mergeDrawableStates has room for STATE_REMOVE.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mRemoveState) {
            mergeDrawableStates(drawableState, STATE_REMOVE);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Bar bounds span between the horizontal paddings and are 5 dp tall from the top padding;
        // at density 2 with top padding 4, the bottom is 14.
        Rect bounds = barDrawable.getBounds();
        bounds.left = getPaddingLeft();
        bounds.right = w - getPaddingRight();
        bounds.top = getPaddingTop();
        bounds.bottom = (int) (getPaddingTop() + 5 * density);
        barDrawable.setBounds(bounds);

        // The background is rebuilt after the bar bounds, using the new size.
        constructLocator(w, h);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // The bar colour now follows the player rather than the locator number.
        barDrawable.setBarColor(ThemeUtils.getPlayerColor(playerIdx));
    }

    @Override
    public void setPressed(boolean pressed) {
        // When releasing, the filter is cleared on the current drawable before the state changes.
        // After super.setPressed switches states, the drawable that is now current gets the grey
        // filter if pressed, or no filter otherwise.
        if (!pressed) {
            getBackground().getCurrent().setColorFilter(null);
        }
        super.setPressed(pressed);

        if (pressed) {
            getBackground().getCurrent().setColorFilter(greyFilter);
        } else {
            getBackground().getCurrent().setColorFilter(null);
        }

        invalidate();
    }

    public void setRemoveState(boolean removeState) {
        mRemoveState = removeState;
        // refreshDrawableState calls onCreateDrawableState again. The remove entries only match
        // when the button is also selected.
        refreshDrawableState();
        invalidate();
    }

    public void setState(boolean on) {
        postSelected(on);
    }

    /**
     * Fills its whole bounds with the bar colour; the colour filter goes to the paint, which is
     * how the grey filter tints it.
     */
    private class LocatorBarDrawable extends Drawable {

        Paint painter;

        public LocatorBarDrawable() {
            painter = new Paint();
            painter.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            float density = getContext().getResources().getDisplayMetrics().density;

            RectF outerRectBkg = new RectF(getBounds().left, getBounds().top, getBounds().right,
                    getBounds().bottom);


            canvas.drawRect(outerRectBkg, painter);
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        public void setBarColor(int color) {
            painter.setColor(color);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            painter.setColorFilter(cf);
        }
    }
}
