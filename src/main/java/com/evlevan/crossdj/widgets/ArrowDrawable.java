/*
 * Draws a triangular arrow that fills a rectangle and points left, right, up or down, with an
 * optional stroked border and optional rounded corners through CornerPathEffect. The constructor
 * arguments go into an ArrowConstantState, and init builds the fill paint, the border paint and
 * the triangle path from it. draw fills the path and, when a border width was given, strokes the
 * same path over it. The path is built once and is built again only in onBoundsChange after
 * clearBoundsAndPath has emptied the stored bounds.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ArrowDrawable extends Drawable {

    /**
     * Holds every setting and is returned as the ConstantState itself, so onBoundsChange writing
     * mBounds affects every drawable made from it.
     */
    private ArrowConstantState mArrowState;

    Paint arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null unless the border width is positive; draw and setAlpha check for that.
     */
    Paint arrowBorderPainter;

    /**
     * Built by appending, and constructPath never resets it, so it has to be reset before a
     * different triangle is built.
     */
    private Path arrowPath = new Path();

    public ArrowDrawable(Rect bounds, int color, Orientation orientation) {
        // This form has no border colour, zero border width and no corner rounding.
        this(bounds, color, 0, orientation, 0);
    }

    public ArrowDrawable(Rect bounds, int color, int colorBorder, Orientation orientation, float borderSize) {
        this(bounds, color, colorBorder, orientation, borderSize, 0);
    }

    public ArrowDrawable(Rect bounds, int color, int colorBorder, Orientation orientation, float borderSize, float rounded) {
        this.mArrowState = new ArrowConstantState();
        // The Rect passed in is stored as is, so onBoundsChange and clearBoundsAndPath write into
        // the caller's object.
        mArrowState.mBounds = bounds;
        mArrowState.mColor = color;
        mArrowState.mColorBorder = colorBorder;
        mArrowState.mCurrentOrientation = orientation;
        mArrowState.mBorderWidth = borderSize;
        mArrowState.mRoundedPath = rounded;
        init();
    }

    public ArrowDrawable(ArrowConstantState state) {
        this.mArrowState = state;
        init();
    }

    private void init() {
        arrowPainter.setColor(mArrowState.mColor);
        arrowPainter.setStyle(Paint.Style.FILL);

        if (mArrowState.mIsRounded) {
            constructRoundedPath(mArrowState.mBounds, mArrowState.mCurrentOrientation);
        } else {
            constructPath(mArrowState.mBounds, mArrowState.mCurrentOrientation);
        }

        // A positive radius rounds the triangle's corners in both paints, because the path itself
        // has only sharp vertices.
        if (mArrowState.mRoundedPath > 0)
            arrowPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));

        // A border is created only for a positive width; the stroke is centred on the path, so
        // half its width falls outside the triangle.
        if (mArrowState.mBorderWidth > 0) {
            arrowBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            arrowBorderPainter.setColor(mArrowState.mColorBorder);
            arrowBorderPainter.setStyle(Paint.Style.STROKE);
            arrowBorderPainter.setStrokeWidth(mArrowState.mBorderWidth);

            if (mArrowState.mRoundedPath > 0)
                arrowBorderPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));
        }
    }

    /**
     * Each case runs from one base corner to a tip at the middle of the opposite edge and back to
     * the other base corner. For left with bounds (0,0,20,40) the path goes (20,0) to (0,20) to
     * (20,40) and closes.
     */
    private void constructPath(Rect bounds, Orientation orientation) {
        switch (orientation) {
            case left:
                arrowPath.moveTo(bounds.right, bounds.top);
                arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case right:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.left, bounds.bottom);
                arrowPath.close();
                break;
            case top:
                arrowPath.moveTo(bounds.left, bounds.bottom);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case bottom:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
                arrowPath.lineTo(bounds.right, bounds.top);
                arrowPath.close();
                break;
            default:
                break;
        }
    }

    private void constructRoundedPath(Rect bounds, Orientation orientation) {
        int rounded = 5 >> 2;
        switch (orientation) {
            case left:
                arrowPath.moveTo(bounds.right, bounds.top);
                arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case right:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
                arrowPath.lineTo(bounds.left, bounds.bottom);
                arrowPath.close();
                break;
            case top:
                arrowPath.moveTo(bounds.left, bounds.bottom);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
                arrowPath.lineTo(bounds.right, bounds.bottom);
                arrowPath.close();
                break;
            case bottom:
                arrowPath.moveTo(bounds.left, bounds.top);
                arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
                arrowPath.lineTo(bounds.right, bounds.top);
                arrowPath.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The border is stroked after the fill so that it stays on top.
        canvas.drawPath(arrowPath, arrowPainter);
        if (arrowBorderPainter != null)
            canvas.drawPath(arrowPath, arrowBorderPainter);
    }

    @Override
    public void setAlpha(int alpha) {
        arrowPainter.setAlpha(alpha);
        if (arrowBorderPainter != null)
            arrowBorderPainter.setAlpha(alpha);
    }

    /**
     * Only the fill paint receives the filter.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arrowPainter.setColorFilter(colorFilter);
    }

    /**
     * While set, the shader replaces the fill paint's solid colour; the border keeps its own
     * colour.
     */
    public void setPaintShader(Shader shader) {
        arrowPainter.setShader(shader);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the triangle is never drawn.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // A triangle is built only when no bounds were recorded, that is after clearBoundsAndPath
        // or after construction with an empty Rect; otherwise the new bounds are stored but the
        // arrow keeps its old shape and position.
        if (mArrowState.mBounds.isEmpty()) {
            if (mArrowState.mIsRounded)
                constructRoundedPath(bounds, mArrowState.mCurrentOrientation);
            else
                constructPath(bounds, mArrowState.mCurrentOrientation);
        }
        mArrowState.mBounds.set(bounds);
    }

    /**
     * Call this before setBounds to have the arrow drawn for new bounds: it empties both the
     * stored bounds and the path, so onBoundsChange builds a fresh triangle.
     */
    public void clearBoundsAndPath() {
        mArrowState.mBounds.setEmpty();
        arrowPath.reset();
    }

    @Override
    public ConstantState getConstantState() {
        return mArrowState;
    }

    public enum Orientation {
        left, right, top, bottom
    }

    static final class ArrowConstantState extends ConstantState {

        Rect mBounds;
        int mColor;
        Orientation mCurrentOrientation;
        int mColorBorder;
        float mBorderWidth;
        float mRoundedPath;
        boolean mIsRounded = false;

        @Override
        public Drawable newDrawable() {
            // The new drawable receives this same state instance, not a copy.
            return new ArrowDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            // Returning 0 declares that no configuration change affects this state.
            return 0;
        }
    }
}
