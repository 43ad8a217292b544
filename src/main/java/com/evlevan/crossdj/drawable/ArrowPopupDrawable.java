/*
 * Draws a popup background: a rounded rectangle with a triangular arrow on its top or bottom edge,
 * filled in one anti-aliased colour. The outline is built only in onBoundsChange, from the arrow
 * gravity, height and centre and the corner radius. Set these values before the bounds are set.
 * draw only fills the cached path.
 */
package com.evlevan.crossdj.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class ArrowPopupDrawable extends Drawable {

    private final Path mPath = new Path();
    private final RectF mRoundedRect = new RectF();

    /**
     * Only TOP and BOTTOM are handled; any other value adds nothing to the path.
     */
    private int mArrowGravity = Gravity.TOP;
    private int mArrowHeight;
    /**
     * X coordinate of the arrow tip, in the same space as the bounds. The arrow's base is twice
     * mArrowHeight wide.
     */
    private int mArrowCenter;
    private int mRadius;

    private int mBackgroundColor = Color.WHITE;
    private int mAlpha = 255;
    private final Paint mPaint;

    public ArrowPopupDrawable() {

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mBackgroundColor);
        mPaint.setAlpha(Color.alpha(mBackgroundColor) * mAlpha / 255);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mPath.reset();
        // The rectangle gives up mArrowHeight pixels on the arrow side, and the triangle fills
        // that strip. For a bounds top of 0, height 10 and centre 50, a TOP arrow runs from
        // (40,10) up to (50,0) and down to (60,10).
        switch (mArrowGravity) {
            case Gravity.TOP:
                mRoundedRect.set(bounds.left, bounds.top + mArrowHeight, bounds.right, bounds.bottom);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.top);
                mPath.lineTo(mArrowCenter, bounds.top);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.top);
                break;
            case Gravity.BOTTOM:
                mRoundedRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom - mArrowHeight);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.bottom);
                mPath.lineTo(mArrowCenter, bounds.bottom);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.bottom);
                break;
            default:
                break;
        }
        // Closing the path joins the arrow's last point back to its first, so the triangle is
        // filled together with the rounded rectangle.
        mPath.close();

    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    public void setArrowCenter(int center) {
        mArrowCenter = center;
        invalidateSelf();
    }

    public void setArrowGravity(int gravity) {
        mArrowGravity = gravity;
        invalidateSelf();
    }

    public void setArrowHeight(int arrowHeight) {
        this.mArrowHeight = arrowHeight;
        invalidateSelf();
    }

    public void setBackgroundColor(int bgColor) {
        mBackgroundColor = bgColor;
        invalidateSelf();
    }

    public void setBackgroundColor(Resources resources, int bgColorRes) {
        mBackgroundColor = resources.getColor(bgColorRes);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    public void setRoundedCorners(int radius) {
        this.mRadius = radius;
        invalidateSelf();
    }
}
