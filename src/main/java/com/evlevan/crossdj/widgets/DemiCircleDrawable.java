/*
 * Draws a circle inset from its bounds as two stroked halves, left and right, each of which can be
 * filled ("opened") and recoloured. Callers pick halves by code: 0 is left, 1 is right, 10 is
 * both. setBorderOpened toggles the fills, setBorderActive switches a border to a theme colour,
 * and setColorBorder fades an inactive border between grey and white. The fill colour follows the
 * pressed state, and each setter ends with invalidateSelf so the next draw shows the change.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class DemiCircleDrawable extends Drawable {
    private boolean mLeftBorderOpened = false;
    private boolean mRightBorderOpened = false;
    private boolean mLeftBorderActive = false;
    private boolean mRightBorderActive = false;
    RectF mCircle = new RectF();

    Paint mLeftBorderPainter;
    Paint mRightBorderPainter;
    Paint mCenterPainter;

    /**
     * Used as the stroke width and as the inset applied to the circle in onBoundsChange.
     */
    int mBorderOffset;

    int mCenter;
    int mHeight;
    int mWidth;

    private static final int[] pressedStateSet = {android.R.attr.state_pressed};

    public DemiCircleDrawable(Resources r) {
        mLeftBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRightBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        setupPainter(r);
    }

    private void setupPainter(Resources r) {
        mBorderOffset = r.getDimensionPixelSize(R.dimen.buttonBorder);
        mLeftBorderPainter.setStyle(Paint.Style.STROKE);
        mRightBorderPainter.setStyle(Paint.Style.STROKE);
        mCenterPainter.setStyle(Paint.Style.FILL);
        mLeftBorderPainter.setStrokeWidth(mBorderOffset);
        mRightBorderPainter.setStrokeWidth(mBorderOffset);
        mLeftBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mRightBorderPainter.setColor(Color.argb(255, 106, 109, 115));
        mCenterPainter.setColor(0xFF4A4D53);
    }

    @Override
    public void draw(Canvas canvas) {
        // Angles run clockwise from three o'clock, so starting at 90 (the bottom) a +180 sweep
        // covers the left half and -180 the right half. With a FILL paint and no centre point,
        // each arc fills a half-disc. The fills are drawn first so the border strokes are painted
        // over them.
        if (mLeftBorderOpened)
            canvas.drawArc(mCircle, 90, 180, false, mCenterPainter);
        if (mRightBorderOpened)
            canvas.drawArc(mCircle, 90, -180, false, mCenterPainter);
        canvas.drawArc(mCircle, 90, 180, false, mLeftBorderPainter);
        canvas.drawArc(mCircle, 90, -180, false, mRightBorderPainter);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        final int colorFrom = mCenterPainter.getColor();

        // A pressed state selects one fill colour and any other state the default. The return
        // value is true only when the colour actually changed, which signals that a redraw is
        // needed.
        if (StateSet.stateSetMatches(pressedStateSet, state)) {
            if (colorFrom != 0xFF404445) {
                mCenterPainter.setColor(0xFF404445);
                invalidateSelf();
            }
        } else if (colorFrom != 0xFF4A4D53) {
            mCenterPainter.setColor(0xFF4A4D53);
            invalidateSelf();
        }

        return mCenterPainter.getColor() != colorFrom;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Insetting by the stroke width keeps the stroke, which is centred on the arc, inside the
        // bounds.
        mCircle.set((bounds.left + mBorderOffset), (bounds.top + mBorderOffset), (bounds.right - mBorderOffset), (bounds.bottom - mBorderOffset));
        mCenter = bounds.centerX();
    }

    // which: 0 = left border, 1 = right border, 10 = both borders
    public void setBorderOpened(boolean isOpen, int which) {
        switch (which) {
            case 0:
            case 10:
                mLeftBorderOpened = isOpen;
                if (which != 0)
                    mRightBorderOpened = isOpen;
                invalidateSelf();
                break;
            case 1:
                mRightBorderOpened = isOpen;
                invalidateSelf();
                break;
            default:
                invalidateSelf();
                break;
        }
    }

    public void setBorderActive(boolean isActive, int which) {
        switch (which) {
            case 0:
            case 10:
                mLeftBorderActive = isActive;
                if (which != 0)
                    mRightBorderActive = isActive;
                // The active flag is set before calling setColorBorder, which skips active
                // borders, so the now-inactive border is recoloured: grey (offset 0) when closed,
                // white (offset 1) when opened.
                if (!isActive) {
                    setColorBorder(!mLeftBorderOpened ? 0 : 1, which);
                } else {
                    // Active borders take the colour ThemeUtils.getPlayerColor returns for the
                    // same code.
                    mLeftBorderPainter.setColor(ThemeUtils.getPlayerColor(which));
                    if (which != 0)
                        mRightBorderPainter.setColor(ThemeUtils.getPlayerColor(which));
                }
                invalidateSelf();
                break;
            case 1:
                mRightBorderActive = isActive;
                if (!isActive)
                    setColorBorder(!mRightBorderOpened ? 0 : 1, which);
                else
                    mRightBorderPainter.setColor(ThemeUtils.getPlayerColor(which));
                invalidateSelf();
                break;
            default:
                invalidateSelf();
                break;
        }
    }

    public void setColorBorder(float offset, int type) {

        int targetR = 149, targetG = 146, targetB = 140;
        // This is a linear blend per channel. Offset 0 gives 106,109,115, the grey set in
        // setupPainter; offset 1 gives 255,255,255; offset 0.5 gives (int)180.5 = 180, then 182
        // and 185.
        final int r = (int) (targetR * offset + 106);
        final int g = (int) (targetG * offset + 109);
        final int b = (int) (targetB * offset + 115);

        switch (type) {
            case 0:
            case 10:
                // Active borders keep their theme colour; only inactive ones follow the fade.
                if (!mLeftBorderActive)
                    mLeftBorderPainter.setColor(Color.argb(255, r, g, b));
                if (type != 0)
                    if (!mRightBorderActive)
                        mRightBorderPainter.setColor(Color.argb(255, r, g, b));
                invalidateSelf();
                break;
            case 1:
                if (!mRightBorderActive)
                    mRightBorderPainter.setColor(Color.argb(255, r, g, b));
                invalidateSelf();
                break;
            default:
                invalidateSelf();
                break;
        }
    }
}
