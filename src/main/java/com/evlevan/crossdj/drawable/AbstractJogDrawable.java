/*
 * Base drawable for a DJ jog wheel. It paints a static background bitmap, a second bitmap turned
 * by a rotation matrix, a cover drawn by the subclass, and optional plus and minus bend
 * pictograms. A bounds change recomputes the jog and inner-circle radii, places the bend icons and
 * rebuilds the images. setCoverUri records the artwork location and triggers the same rebuild.
 * Subclasses supply both bitmaps, the Picasso target and transformation that receive the loaded
 * cover, the cover drawing, and whether covers are loaded at all.
 */
package com.evlevan.crossdj.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.evlevan.crossdj.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;

public abstract class AbstractJogDrawable extends Drawable {

    protected final Context mContext;

    /**
     * radius of the jog, inside its border.
     */
    protected float mJogRadius;
    /**
     * radius of the inner circle.
     */
    protected float mInnerCircleRadius;
    /**
     * Mirrors the last accepted bounds. It stays empty until the first accepted onBoundsChange,
     * and while empty it blocks cover generation.
     */
    protected RectF mBounds = new RectF();

    /**
     * the index of this Jog's player
     */
    protected int mPlayerIdx;

    //rotating part
    protected Bitmap mRotatingImg;
    protected Bitmap mBackgroundImg;
    /**
     * Set by rotateJog and applied only to mRotatingImg in draw.
     */
    protected Matrix mRotatingMatrix = new Matrix();


    //bend mode infos
    protected boolean mBendMode = false;
    protected float mBendEffectState = 0;
    protected Drawable mMinusDrawable;
    protected Drawable mPlusDrawable;
    protected boolean mIsInPitchMode = false;
    protected boolean mShowBendInfos = false;

    /**
     * Set by setCoverUri; nothing in this class clears it.
     */
    protected boolean mTrackIsLoaded = false;

    /**
     * Null or empty means no artwork. A string that passes URLUtil.isValidUrl is loaded as a URL;
     * anything else is loaded as a file path.
     */
    protected String mArtworkUri;

    public AbstractJogDrawable(Context context) {
        this.mContext = context;

        mPlusDrawable = mContext.getResources().getDrawable(R.drawable.picto_bend_plus);
        mMinusDrawable = mContext.getResources().getDrawable(R.drawable.picto_bend_minus);
    }

    /**
     * Populates mJogRadius and mInnerCircleRadius.
     */
    protected void computeRadius() {
        // Only the width is used, so a non-square box gets radii from its width. For 400 px and a
        // 10 px border, mJogRadius is 200 - 10 = 190 and mInnerCircleRadius is 190 * 0.36 = 68.4.
        float borderSize = mContext.getResources().getDimension(R.dimen.jog_border_width);
        mJogRadius = (mBounds.right - mBounds.left) * 0.5f - borderSize;
        mInnerCircleRadius = mJogRadius * 0.36f;

        invalidateSelf();
    }

    /* (non-Javadoc)
     * @see android.graphics.drawable.Drawable#getOpacity()
     */
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.graphics.drawable.Drawable#onBoundsChange(android.graphics.Rect)
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        int totalHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        int totalWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // ignore bounds larger than the screen
        if (bounds.width() <= totalWidth && bounds.height() <= totalHeight) {
            super.onBoundsChange(bounds);
            mBounds.set(bounds);
            computeRadius();

            // Both icons are squares one eighth of the width, vertically centred and inset by
            // inset_small. Coordinates come from width and height, not left and top, so they are
            // relative to the drawable's own origin. For 400 x 400 bounds and a 16 px inset, the
            // plus icon spans x 334 to 384 and y 175 to 225.
            int bendArrowPic_Y_center = (bounds.bottom - bounds.top) / 2;
            int bendArrowWidth = (int) (mBounds.width() / 8f);
            int bendArrowHeight = bendArrowWidth;
            int bendArrowPadding = mContext.getResources().getDimensionPixelSize(R.dimen.inset_small);

            mPlusDrawable.setBounds(bounds.width() - bendArrowPadding - bendArrowWidth, bendArrowPic_Y_center - bendArrowHeight / 2, bounds.width() - bendArrowPadding, bendArrowPic_Y_center + bendArrowHeight / 2);
            mMinusDrawable.setBounds(bendArrowPadding, bendArrowPic_Y_center - bendArrowHeight / 2, bendArrowPadding + bendArrowWidth, bendArrowPic_Y_center + bendArrowHeight / 2);

            // Rebuilds the images at the new size; the call does nothing while shouldLoadCovers is
            // false.
            generateCoverAsyncRequest();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        //draw background
        if (mBackgroundImg != null)
            canvas.drawBitmap(mBackgroundImg, 0, 0, null);

        //draw rotating bitmap with matrix
        if (mRotatingImg != null)
            canvas.drawBitmap(mRotatingImg, mRotatingMatrix, null);

        //draw cover
        onDrawCover(canvas);

        //draw bend infos
        if (mShowBendInfos) {
            // The bend icons are painted last, above the cover, using the bounds set in
            // onBoundsChange.
            mMinusDrawable.draw(canvas);
            mPlusDrawable.draw(canvas);
        }

    }

    /**
     * The cover is requested as a square of the full bounds width, truncated to an int.
     */
    protected int getCoverRequestedSize() {
        return (int) mBounds.width();
    }

    /**
     * With no artwork, both bitmaps are rebuilt in low resolution. With artwork, only the
     * background is rebuilt in high resolution, and the cover arrives later through getCoverTarget
     * after a square crop and the subclass transformation.
     */
    protected void generateCoverAsyncRequest() {
        if (shouldLoadCovers() && !mBounds.isEmpty()) {
            if (TextUtils.isEmpty(mArtworkUri)) {
                mBackgroundImg = generateBackgroundImage(false);
                mRotatingImg = generateRotatingImage(false);
            } else {
                if (URLUtil.isValidUrl(mArtworkUri)) {
                    mBackgroundImg = generateBackgroundImage(true);
                    Picasso.get().load(mArtworkUri).centerCrop().resize(getCoverRequestedSize(), getCoverRequestedSize()).transform(getCoverTransformation()).into(getCoverTarget());
                } else {
                    mBackgroundImg = generateBackgroundImage(true);
                    Picasso.get().load(new File(mArtworkUri)).centerCrop().resize(getCoverRequestedSize(), getCoverRequestedSize()).transform(getCoverTransformation()).into(getCoverTarget());
                }
            }
        }
    }

    /**
     * Matrix.setRotate replaces the previous rotation rather than adding to it, so the angle is
     * absolute, in degrees, about the centre of the bounds. No invalidation happens here, so the
     * new angle appears on the next draw.
     */
    public void rotateJog(float angle) {
        float centerx = (mBounds.right - mBounds.left) * 0.5f;
        float centery = (mBounds.bottom - mBounds.top) * 0.5f;

        mRotatingMatrix.setRotate(angle, centerx, centery);
    }

    public void setPitchMode(boolean pitchMode) {
        mIsInPitchMode = pitchMode;
        invalidateSelf();
    }

    public void setPitchPosition(PointF normalizedPosition) {
    }

    /**
     * Marks a track as loaded even when artworkUri is null or empty, which selects the no-artwork
     * images.
     */
    public void setCoverUri(String artworkUri) {
        this.mTrackIsLoaded = true;
        this.mArtworkUri = artworkUri;
        generateCoverAsyncRequest();
        invalidateSelf();
    }


    public void setPlayerIdx(int playerIdx) {
        this.mPlayerIdx = playerIdx;
    }

    public void showHideBendInfos(boolean showBendInfos) {
        mShowBendInfos = showBendInfos;
        invalidateSelf();
    }

    protected abstract Bitmap generateRotatingImage(boolean showHiRes);

    protected abstract Bitmap generateBackgroundImage(boolean showHiRes);

    public abstract Target getCoverTarget();

    public abstract Transformation getCoverTransformation();

    public abstract void onDrawCover(Canvas canvas);

    public abstract boolean shouldLoadCovers();

    public void showHideBendArrows(boolean showBendArrows) {
    }

    public void showHidePitchArrow(boolean showPitchArrow) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * Only stored; this class's draw does not read it.
     */
    public void setBendEffect(float bendEffectState) {
        mBendEffectState = bendEffectState;
    }

    public void setBendArrowAlpha(int bendArrowAlpha) {
    }

}
