/*
 * A square-capable image button that can persist a toggled selected state, draw an optional line
 * of text over its content, and build its own rounded state-dependent background when none was
 * supplied. The constructor reads styled attributes for text, corners, insets, alignment, colours
 * and size binding, and restores the selected flag from default shared preferences when a key is
 * given. Each real size change recomputes the text size and baseline, then, for a default button,
 * rebuilds either a path-based button background or a gradient pad background for the new
 * dimensions. Selection changes from blinking callbacks are posted to the main thread, and the
 * selected and pressed states pick the lit background and the text colour.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class CrossButton extends AppCompatImageButton implements BlinkingCentral.BlinkingClient {

    public interface OnButtonSizeChangedListener {
        void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

        void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
    }

    Paint borderPaint = new Paint();
    Paint backgroundOffPainter = new Paint();
    Paint backgroundOnPainter = new Paint();
    TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected boolean mDrawColoredPlayerBackground = true;
    Handler guiHandler = new Handler();
    protected Path mPath = new Path();
    boolean makeDefaultButton = true;
    private boolean mWithShadow = true;
    /**
     * Also the fallback colour index used when player colouring is off, so an unset button and an
     * uncoloured one look the same.
     */
    int playerIdx = 10;
    protected boolean isPad = false;
    private String keySetting = null;
    private SharedPreferences sharedPrefs = null;
    OnButtonSizeChangedListener buttonSizeListener;
    protected String textToDisplay;
    protected float topTextToDisplay;
    float mRadiusTopLeft;
    float mRadiusTopRight;
    float mRadiusBottomLeft;
    float mRadiusBottomRight;
    float mInsetLeft;
    float mInsetRight;
    float mInsetTop;
    float mInsetBottom;
    protected float textRatio;
    float[] roundedCorner;
    int paddingTop;
    int paddingBottom;
    int paddingRight;
    int paddingLeft;
    ColorStateList stateTextColors;
    int currentTextColor;
    /**
     * Holds one of the SIZE_BIND_* values read from the sizeBound attribute and chooses the branch
     * in onMeasure.
     */
    private int sizeBound;
    private static final int SIZE_BIND_NONE = 0;
    private static final int SIZE_BIND_WIDTH = 1;
    private static final int SIZE_BIND_HEIGHT = 2;
    private static final int SIZE_BIND_MINSIZE = 3;

    public CrossButton(Context context) {
        this(context, null);
    }

    public CrossButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CrossButton, defStyleAttr, 0);

        // With a preference key the button acts as a persisted toggle: its state is loaded now,
        // and each click flips selection and writes it back.
        keySetting = typedArray.getString(R.styleable.CrossButton_keySetting);
        if (keySetting != null) {
            final boolean defaultValue = typedArray.getBoolean(R.styleable.CrossButton_keySettingDefault, false);
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            loadState(defaultValue);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(!isSelected());
                    saveState();
                }
            });
        }
        setClickable(true);

        backgroundOnPainter.setStyle(Paint.Style.FILL);
        textPainter.density = context.getResources().getDisplayMetrics().density;
        textToDisplay = typedArray.getString(R.styleable.CrossButton_textToDisplay);
        int tStyle = typedArray.getInt(R.styleable.CrossButton_textToDisplayStyle, 0);
        String fontName = typedArray.getString(R.styleable.CrossButton_textToDisplayFont);
        Typeface tf;
        if (fontName != null) {
            tf = Typeface.create(fontName, tStyle);
        } else {
            tf = Typeface.defaultFromStyle(tStyle);
        }
        textPainter.setTypeface(tf);
        mRadiusTopLeft = typedArray.getDimension(R.styleable.CrossButton_cornerRadiusTopLeft, 0);
        mRadiusTopRight = typedArray.getDimension(R.styleable.CrossButton_cornerRadiusTopRight, 0);
        mRadiusBottomLeft = typedArray.getDimension(R.styleable.CrossButton_cornerRadiusBottomLeft, 0);
        mRadiusBottomRight = typedArray.getDimension(R.styleable.CrossButton_cornerRadiusBottomRight, 0);
        // The -1 sentinel means an absent cornerRadiusAll leaves the four per-corner values alone,
        // and only a positive value overrides all four.
        float r = -1;
        r = typedArray.getDimension(R.styleable.CrossButton_cornerRadiusAll, r);
        if (r > 0) {
            mRadiusTopLeft = r;
            mRadiusTopRight = r;
            mRadiusBottomLeft = r;
            mRadiusBottomRight = r;
        }
        mInsetLeft = typedArray.getDimension(R.styleable.CrossButton_insetLeft, 0);
        mInsetRight = typedArray.getDimension(R.styleable.CrossButton_insetRight, 0);
        mInsetTop = typedArray.getDimension(R.styleable.CrossButton_insetTop, 0);
        mInsetBottom = typedArray.getDimension(R.styleable.CrossButton_insetBottom, 0);
        mWithShadow = typedArray.getBoolean(R.styleable.CrossButton_withShadow, true);
        // Alignment defaults to centre (1); values outside 0 to 2 keep the paint's existing
        // alignment.
        int align = typedArray.getInt(R.styleable.CrossButton_textToDisplayAlign, 1);
        switch (align) {
            case 0:
                textPainter.setTextAlign(Paint.Align.LEFT);
                break;
            case 1:
                textPainter.setTextAlign(Paint.Align.CENTER);
                break;
            case 2:
                textPainter.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        // A negative ratio, the default, makes computeTextSize use its built-in fractions of the
        // height.
        textRatio = typedArray.getFloat(R.styleable.CrossButton_textToDisplayRatio, -1);
        stateTextColors = typedArray.getColorStateList(R.styleable.CrossButton_android_textColor);
        updateTextColors();
        isPad = typedArray.getBoolean(R.styleable.CrossButton_isPad, false);
        sizeBound = typedArray.getInt(R.styleable.CrossButton_sizeBound, SIZE_BIND_NONE);
        typedArray.recycle();

        // Path.addRoundRect and GradientDrawable.setCornerRadii take x and y radius pairs
        // clockwise from top-left, so the bottom-right pair comes before the bottom-left.
        float[] corner = new float[8];
        corner[0] = corner[1] = mRadiusTopLeft;
        corner[2] = corner[3] = mRadiusTopRight;
        corner[4] = corner[5] = mRadiusBottomRight;
        corner[6] = corner[7] = mRadiusBottomLeft;

        roundedCorner = corner;

        // Padding is captured once here and used as the base for text sizing, so later padding
        // changes do not affect it.
        paddingBottom = getPaddingBottom();
        paddingTop = getPaddingTop();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // Needed because a background from XML is set during the super constructor, before this
        // class's field initialisers run and reset makeDefaultButton to true.
        if (getBackground() != null) {
            makeDefaultButton = false;
        }
    }

    private void constructDefaultButton(int w, int h) {
        mPath.reset();
        // The horizontal centre is w >> 1 (w 120 gives 60), so the off state shades top to bottom,
        // and the on state glows from the centre with radius h.
        backgroundOffPainter.setShader(new LinearGradient(w >> 1, 0, w >> 1, h, 0xFF595F69, 0xFF4C5159, Shader.TileMode.CLAMP));
        backgroundOnPainter.setShader(new RadialGradient(w >> 1, h >> 1, h, ThemeUtils.getPadBrightGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10)), ThemeUtils.getPadDarkGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10)), Shader.TileMode.CLAMP));
        float strikeWith = getResources().getDimension(R.dimen.buttonBorder);
        // Inset by half the stroke width so a stroke centred on the edge stays inside the view
        // bounds and is not clipped.
        float strikeHalf = strikeWith / 2.f;

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strikeWith);

        Paint onStrikePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        onStrikePaint.setStyle(Paint.Style.STROKE);
        onStrikePaint.setStrokeWidth(strikeWith);

        mPath.addRoundRect(new RectF(mInsetLeft + strikeHalf, mInsetTop + strikeHalf, w - strikeHalf - mInsetRight, h - strikeHalf - mInsetBottom), roundedCorner, Path.Direction.CCW);
        mPath.close();

        Path borderPath = new Path();
        borderPath.addRoundRect(new RectF(mInsetLeft + strikeHalf, strikeHalf + mInsetTop, w - strikeHalf - mInsetRight, h - strikeHalf - mInsetBottom), roundedCorner, Path.Direction.CCW);
        borderPath.close();


        StateListDrawable background = new StateListDrawable();
        // Both drawables share mPath and the fill paints with this view and get a null border
        // paint, so only the filled shape is drawn.
        Drawable onBackground = new DefaultButtonDrawable(mPath, borderPath, backgroundOnPainter, null);
        Drawable offBackground = new DefaultButtonDrawable(mPath, borderPath, backgroundOffPainter, null);

        // StateListDrawable uses the first matching entry, so selected or pressed show the lit
        // fill and the empty set, being last, catches every other state.
        background.addState(new int[]{android.R.attr.state_selected}, onBackground);
        background.addState(new int[]{android.R.attr.state_pressed}, onBackground);
        background.addState(new int[]{}, offBackground);

        setBackground(background);
    }

    private void constructDefaultPad(int w, int h) {
        mPath.reset();

        GradientDrawable offBackground = new GradientDrawable();
        offBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // A radius of half the width, centred at 0.5, makes the radial shading reach the left and
        // right edges.
        offBackground.setGradientRadius(w * 0.5f);
        offBackground.setDither(true);
        offBackground.setCornerRadii(roundedCorner);
        offBackground.setGradientCenter(0.5f, 0.5f);
        offBackground.setColors(new int[]{0xFF595F69, 0xFF4C5159});


        GradientDrawable onBackground = new GradientDrawable();
        onBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        onBackground.setGradientRadius(w * 0.5f);
        onBackground.setDither(true);
        onBackground.setCornerRadii(roundedCorner);
        onBackground.setGradientCenter(0.5f, 0.5f);
        onBackground.setColors(new int[]{ThemeUtils.getPadBrightGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10)), ThemeUtils.getPadDarkGradientColor((mDrawColoredPlayerBackground ? playerIdx : 10))});

        StateListDrawable background = new StateListDrawable();
        // With a shadow the pad sits on top of the shadow drawable in a layer, and without one it
        // gets a stroke and is inset by the configured insets instead.
        if (mWithShadow) {
            Drawable shadow = getResources().getDrawable(R.drawable.bg_shadow_btns);
            Drawable onBack = new LayerDrawable(new Drawable[]{shadow, onBackground});
            Drawable offBack = new LayerDrawable(new Drawable[]{shadow, offBackground});
            background.addState(new int[]{android.R.attr.state_selected}, onBack);
            background.addState(new int[]{android.R.attr.state_pressed}, onBack);
            background.addState(new int[]{}, offBack);
        } else {
            int strike = getResources().getDimensionPixelSize(R.dimen.buttonBorder);

            borderPaint.setColor(0xFF6A6D73);
            borderPaint.setStrokeWidth(strike);
            borderPaint.setStyle(Paint.Style.STROKE);

            offBackground.setStroke(strike, 0xFF6A6D73);
            // The lit stroke is a darker version of the player colour, factor 0.4, and the unlit
            // stroke is the fixed grey also set on borderPaint.
            onBackground.setStroke(strike, ThemeUtils.getDarkerPlayerColor((mDrawColoredPlayerBackground ? playerIdx : 10), 0.4f));
            Drawable onBack = new InsetDrawable(onBackground, (int) mInsetLeft, (int) mInsetTop, (int) (mInsetRight), (int) (mInsetBottom));
            Drawable offBack = new InsetDrawable(offBackground, (int) mInsetLeft, (int) mInsetTop, (int) (mInsetRight), (int) (mInsetBottom));
            background.addState(new int[]{android.R.attr.state_selected}, onBack);
            background.addState(new int[]{android.R.attr.state_pressed}, onBack);
            background.addState(new int[]{}, offBack);
        }

        setBackground(background);
    }

    private void loadState(boolean defaultValue) {
        // Skipped in the layout editor preview, where the button keeps its default unselected
        // state.
        if (isInEditMode()) {
            return;
        }
        if (keySetting != null) {
            setSelected(sharedPrefs.getBoolean(keySetting, defaultValue));
        }
    }

    private void saveState() {
        if (isInEditMode()) {
            return;
        }
        if (keySetting != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(keySetting, isSelected());
            // commit writes synchronously, so the value is stored before the click handler
            // returns.
            editor.commit();
        }
    }

    private void updateTextColors() {
        if (stateTextColors == null) {
            return;
        }
        // Colours are resolved for the current drawable state, falling back to 0, and the view is
        // invalidated only when the colour actually changes.
        int color = stateTextColors.getColorForState(getDrawableState(), 0);
        if (color != currentTextColor) {
            currentTextColor = color;
            textPainter.setColor(currentTextColor);
            invalidate();
        }
    }

    /**
     * Sets the text size from the given height and then the vertical baseline in topTextToDisplay,
     * which onDraw uses.
     */
    protected void computeTextSize(int height) {
        float ts;
        int bottomOffset = 0;
        // With a visible drawable the text takes a quarter of the height (or ratio times height)
        // and is pushed down by half the sum of the drawable's bottom edge and the height, placing
        // it under the image.
        if (getDrawable() != null && getScaleType() != ImageView.ScaleType.MATRIX) {
            if (textRatio < 0) {
                ts = (height >> 2);
            } else {
                ts = textRatio * height;
            }
            bottomOffset = (getDrawable().getBounds().bottom + height) / 2;
        } else {
            // Without a drawable the text fills half the padded height; for example height 100
            // with padding 10 and 10 gives 80 >> 1 = 40.
            if (textRatio < 0) {
                ts = (height - paddingTop - paddingBottom) >> 1;
            } else {
                ts = textRatio * (height - paddingTop - paddingBottom);
            }
        }
        textPainter.setTextSize(ts);
        if (textToDisplay != null) {
            float ms = textPainter.measureText(textToDisplay);
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            // Text wider than the content area is scaled down proportionally: measured 200 against
            // a width of 150 multiplies the size by 0.75.
            if (ms > width &&  width >=0) {
                textPainter.setTextSize(textPainter.getTextSize() * (width / ms));
            }
        }
        // Centres the baseline: with height 100, size 50, no offset and descent 10, the baseline
        // is (100 + 50 - 10) / 2 = 70.
        topTextToDisplay = (height + textPainter.getTextSize() + bottomOffset - textPainter.getFontMetricsInt().descent) / 2;
    }

    @Override
    public void doBlink(boolean status) {
        // Blinking callbacks may come from another thread, so the selected state is changed
        // through the main looper.
        postSelected(status);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (stateTextColors != null && stateTextColors.isStateful()) {
            updateTextColors();
        }
    }

    @Override
    public void finishTransition() {
        postSelected(false);
    }

    public float getInsetBottom() {
        return mInsetBottom;
    }

    public float getInsetLeft() {
        return mInsetLeft;
    }

    public float getInsetRight() {
        return mInsetRight;
    }

    public float getInsetTop() {
        return mInsetTop;
    }


    public int getPlayerIdx() {
        return playerIdx;
    }

    public TextPaint getTextPainter() {
        return textPainter;
    }

    public String getTextToDisplay() {
        return textToDisplay;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textToDisplay != null) {
            // The x position is the middle of the content area, so the paint's alignment decides
            // whether the text starts, centres or ends there.
            canvas.drawText(textToDisplay, getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1), topTextToDisplay, textPainter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (sizeBound) {
            case SIZE_BIND_NONE:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
            // The width spec is passed as both specs, so the height follows the width's size and
            // mode.
            case SIZE_BIND_WIDTH:
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            case SIZE_BIND_HEIGHT: {
                int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
                // The height's size becomes an exact width, giving a square whose side is the
                // available height.
                int measureWidth = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);

                super.onMeasure(measureWidth, heightMeasureSpec);

            }
            break;
            case SIZE_BIND_MINSIZE:
                // Both sides become the smaller available size, exactly; for example 300 by 200 is
                // measured as 200 by 200.
                int heightMeasure = MeasureSpec.getSize(heightMeasureSpec);
                int widthMeasure = MeasureSpec.getSize(widthMeasureSpec);
                int nSize = heightMeasure;
                if (nSize > widthMeasure) {
                    nSize = widthMeasure;
                }
                int nSizeSpec = MeasureSpec.makeMeasureSpec(nSize, MeasureSpec.EXACTLY);
                super.onMeasure(nSizeSpec, nSizeSpec);
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes are ignored entirely, which also keeps the radial gradients from being built
        // with a zero radius.
        if (w <= 0 || h <= 0) {
            return;
        }
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener is told before and after the text is resized, so it can adjust or read the
        // new text metrics.
        if (buttonSizeListener != null) {
            buttonSizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
        }
        computeTextSize(h);
        if (buttonSizeListener != null) {
            buttonSizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);
        }

        if (!makeDefaultButton) {
            return;
        }
        if (isPad) {
            constructDefaultPad(w, h);
        } else {
            constructDefaultButton(w, h);
        }
        // Building the background calls setBackground, which clears this flag; restoring it makes
        // every later size change rebuild the default background for the new size.
        makeDefaultButton = true;

        // A default button always gets fixed text colours, black when pressed or selected and
        // white otherwise, replacing any colours set earlier.
        stateTextColors = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}}, new int[]{0xFF000000, 0xFF000000, 0xFFFFFFFF});

        currentTextColor = stateTextColors.getColorForState(getDrawableState(), 0xFFFFFFFF);
        textPainter.setColor(currentTextColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void postSelected(final boolean status) {

        // The runnable is queued, so the new selection is applied on the main thread later, even
        // when called from the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                setSelected(status);
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        // Any explicit non-null background turns off the default background construction in
        // onSizeChanged.
        if (background != null) {
            makeDefaultButton = false;
        }
    }

    /**
     * Takes effect at the next size change, which builds the default background only while this
     * flag is true.
     */
    public void setIsDefaultButton(boolean isButton) {
        makeDefaultButton = isButton;
    }

    public void setIsPad(boolean isPad) {
        this.isPad = isPad;
    }

    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener onButtonSizeChangedListener) {
        this.buttonSizeListener = onButtonSizeChangedListener;
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }

    /**
     * Sets the paint directly, and a stateful colour list set before will overwrite it at the next
     * drawable state change.
     */
    public void setTextColor(int color) {
        textPainter.setColor(color);
    }

    public void setTextColors(ColorStateList colors) {
        stateTextColors = colors;
        updateTextColors();
    }

    public void setTextToDisplay(String textToDisplay) {
        this.textToDisplay = textToDisplay;
        // Recomputing with the current height keeps the size and baseline right for the new
        // string; postInvalidate allows calling this from any thread.
        computeTextSize(getHeight());
        postInvalidate();
    }

    public void setTypeface(Typeface tf) {
        textPainter.setTypeface(tf);
    }

    /**
     * Drawable used to draw the specified path.
     */
    public class DefaultButtonDrawable extends Drawable {
        /**
         * The paths and paints are those passed in, so changes made to them by the owning button
         * show up at the next draw.
         */
        Path mPath;
        Path mBorderPath;
        Paint mFillPaint;
        Paint mBorderPaint;

        private boolean mMutated;

        public DefaultButtonDrawable(Path path, Path borderPath, Paint fillPaint, Paint borderPaint) {
            this.mPath = path;
            this.mBorderPath = borderPath;
            this.mFillPaint = fillPaint;
            this.mBorderPaint = borderPaint;
        }

        @Override
        public void draw(Canvas canvas) {
            // Fill is drawn before the border so the border stays on top; a null path or paint
            // just skips that layer.
            if (mFillPaint != null && mPath != null) {
                canvas.drawPath(mPath, mFillPaint);
            }
            if (mBorderPaint != null && mBorderPath != null) {
                canvas.drawPath(mBorderPath, mBorderPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            //nothing here
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter is applied to the shared paints themselves, so it also reaches any other
            // drawable using the same paint.
            if (mFillPaint != null) {
                mFillPaint.setColorFilter(colorFilter);
            }
            if (mBorderPaint != null) {
                mBorderPaint.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            // Reported translucent because the rounded path leaves the corners outside the shape
            // undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
