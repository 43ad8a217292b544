/*
 * Draws a jog wheel with a small circular album cover at its centre, built from a static
 * background bitmap (a filled disc with a black rim), a rotating bitmap of grooves, and overlays
 * painted on every frame in onDrawCover. Cover loading runs through Picasso: mCoverTransformation
 * crops the loaded image into the inner circle and paints the grooves onto it, then mTarget stores
 * the result as the rotating image, or regenerates both bitmaps if loading fails. onBoundsChange
 * lays out the arrows, the clip circle, the gradient halves and the cursor geometry, all of which
 * onDrawCover reads. The bend and pitch arrows fade in and out through ObjectAnimator, which calls
 * setBendArrowAlpha or setPitchArrowAlpha by property name.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

/**
 * Jog drawable for the small cover layout.
 */

public final class SmallCoverJogDrawable extends AbstractJogDrawable {
    /**
     * Last requested bend-arrow visibility, so showHideBendArrows starts an animation only when
     * the value actually changes.
     */
    private boolean mShowBendArrows = false;
    /**
     * A circle of radius mJogRadius that clips the bend gradients to the jog disc in onDrawCover.
     */
    private Path mClipCirclePath = new Path();
    /**
     * Plus and minus gradients fade from white to transparent. setPlayerIdx and setBendEffect tint
     * them with MULTIPLY, and onBoundsChange places them over the right and left halves.
     */
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    private boolean mShowPitchArrow = false;
    private float mInnerCircleBorderWidth;
    /**
     * Current jog angle. onDrawCover rotates the rotating overlays by this angle around the
     * centre.
     */
    private float mDegrees;
    /**
     * Must be set through setPitchPosition before onDrawCover runs in pitch mode, because its x
     * and y are read there.
     */
    private PointF mPositionPitch;
    private float mlittleCircleRadius;
    private float mPitchCircleRadius;
    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used only when there is no artwork: the inner circle, plus the cursor bar when that bar is
     * merged into the path.
     */
    private Path mInnerCirclePath = new Path();
    /**
     * With artwork, the cursor bar is kept here and drawn as a separate rectangle on top of the
     * cover.
     */
    private RectF mCursorRect = new RectF();
    private float mPitchRotationDegrees;

    /**
     * Set by the Picasso target. It decides whether the cursor is separate and which branch
     * onDrawCover draws.
     */
    private boolean mHasArtwork = false;

    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public String key() {
            // A fixed key, so Picasso's cache treats every result of this transformation as the
            // same transform.
            return "SmallCoverTransform";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // Centres the source on a square whose side is the smaller bounds dimension. Example:
            // a 300x300 source with 200x240 bounds gives side 200 and dx = dy = 50, so the shader
            // shifts by -50 and the middle of the cover is what gets drawn.
            int coverSizeForLayout = (int) Math.min(mBounds.width(), mBounds.height());
            int dx = (source.getWidth() - coverSizeForLayout) / 2;
            int dy = (source.getHeight() - coverSizeForLayout) / 2;

            Bitmap output = Bitmap.createBitmap(coverSizeForLayout, coverSizeForLayout, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            RectF bRectF = mBounds;
            final float centerX = (bRectF.right - bRectF.left) * .5f;
            final float centerY = (bRectF.bottom - bRectF.top) * .5f;
            final BitmapShader shader =
                    new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The shift is applied only when the sizes differ. If the source is smaller than the
            // square, dx and dy are negative and the image moves the other way.
            if (dx != 0 || dy != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-dx, -dy);
                shader.setLocalMatrix(matrix);
            }

            paint.setShader(shader);
            paint.setAntiAlias(true);

            // Only pixels inside the inner circle get cover content; the rest of the square stays
            // transparent.
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, paint);
            paint.setShader(null);

            Paint innerCircleBorderPaint = new Paint();
            // A translucent dark hairline (default stroke width) outlines the cover's edge.
            innerCircleBorderPaint.setColor(0x25000000);
            innerCircleBorderPaint.setAntiAlias(true);
            innerCircleBorderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, innerCircleBorderPaint);

            // Grooves are painted into the same bitmap, because this output replaces mRotatingImg
            // as a whole.
            createGrooves(canvas);

            // Picasso expects a transformation that returns a new bitmap to recycle its source.
            source.recycle();
            return output;
        }
    };

    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The transformed cover becomes the rotating image. Passing true moves the cursor bar
            // into mCursorRect so it can be drawn over the cover.
            mHasArtwork = true;
            mRotatingImg = bitmap;
            // true means the cursor is drawn separately from the inner circle path
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // On failure, both bitmaps are rebuilt in no-artwork mode, with the cursor merged back
            // into the inner circle path.
            mHasArtwork = false;
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);

    public SmallCoverJogDrawable(Context context) {
        super(context);
        // All arrows start fully transparent until a showHide call fades them in.
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);
        // With RIGHT_LEFT the plus gradient is white at its right edge and fades toward the
        // centre; the minus gradient mirrors it on the left.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, Color.TRANSPARENT});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, Color.TRANSPARENT});

        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);
        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        // A semi-opaque grey fill for the small dot at the jog's centre.
        mLittleCirclePaint.setColor(0xDF808080);
    }

    @Override
    public boolean shouldLoadCovers() {
        return true;
    }

    @Override
    protected int getCoverRequestedSize() {
        // Requests a cover the size of the inner circle's diameter, e.g. radius 60 gives 120.
        return (int) (mInnerCircleRadius * 2);
    }

    @Override
    public Target getCoverTarget() {
        return mTarget;
    }

    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    /**
     * Rebuilds the inner circle path. With false, a bar from the centre to just inside the outer
     * edge is added to the path so it fills together with the circle. With true, the bar instead
     * goes into mCursorRect, starting at the circle's edge and ending a full border width before
     * the bounds' right side.
     */
    private void computeInnerCirclePath(boolean smallCoverCursor) {
        RectF bRectF = mBounds;
        final float centerX = (bRectF.right - bRectF.left) * .5f;
        final float centerY = (bRectF.bottom - bRectF.top) * .5f;

        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // Half-thickness of the bar: 3% of the bounds height, e.g. a height of 400 gives 12, so
        // the bar is 24 tall.
        float cursorHeight = (mBounds.height() * .03f);
        float jogBorderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        if (!smallCoverCursor) {
            RectF cursorRect = new RectF(centerX, centerY - cursorHeight, (mBounds.width() - (jogBorderWidth * .5f)), centerY + cursorHeight);
            mInnerCirclePath.addRect(cursorRect, Path.Direction.CW);
        } else {
            mCursorRect.set(centerX + mInnerCircleRadius, centerY - cursorHeight, (mBounds.width() - (jogBorderWidth)), centerY + cursorHeight);
        }

        mInnerCirclePath.close();
    }

    private void createGrooves(Canvas canvas) {
        RectF bRectF = mBounds;
        final float centerX = (bRectF.right - bRectF.left) * .5f;
        final float centerY = (bRectF.bottom - bRectF.top) * .5f;

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(0x251E1E1E);
        circlePaint.setStyle(Paint.Style.STROKE);

        float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenCircle = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);

        float circleStart = mInnerCircleRadius + firstGrooveSize;
        float circleRadius = circleStart;

        circlePaint.setStrokeWidth(firstGrooveSize);
        // The first ring's stroke is centred at half its width beyond the inner radius, so its
        // inner edge touches the cover circle.
        canvas.drawCircle(centerX, centerY, mInnerCircleRadius + (firstGrooveSize / 2f), circlePaint);

        int ctr = 1;
        // Draws rings every spaceBetweenCircle from the inner radius plus the first groove size
        // until reaching mJogRadius, making every fourth ring thick. Example: inner 60, first 4,
        // spacing 6, jog 90 gives radii 64, 70, 76, 82, 88, and the ring at 82 uses the big width.
        while (circleRadius < mJogRadius) {
            if (ctr % 4 == 0) {
                circlePaint.setStrokeWidth(bigGrooveSize);
            } else {
                circlePaint.setStrokeWidth(minorGrooveSize);
            }

            canvas.drawCircle(centerX, centerY, circleRadius, circlePaint);
            circleRadius += spaceBetweenCircle;
            ctr++;
        }
    }

    /**
     * Fills only the inner circle in translucent dark grey. This is used when no track is loaded,
     * so no grooves or cursor are drawn.
     */
    private void createInnerCircleWithoutCursor(Canvas canvas) {
        Path path = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xBF1E1E1E);

        RectF bRectF = mBounds;
        final float centerX = (bRectF.right - bRectF.left) * .5f;
        final float centerY = (bRectF.bottom - bRectF.top) * .5f;

        path.moveTo(centerX, centerY);
        path.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        path.close();
        canvas.drawPath(path, paint);

        if (!TextUtils.isEmpty(mArtworkUri)) {
            paint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        } else {
            paint.setColor(0xBF1E1E1E);
        }
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean smallCoverCursor) {
        // Recycles the previous background before allocating a new bitmap of the bounds' size.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }

        Bitmap outputBitmap = Bitmap.createBitmap(((int) mBounds.width()),
                ((int) mBounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF bRectF = mBounds;
        float centerX = (bRectF.right - bRectF.left) * .5f;
        float centerY = (bRectF.bottom - bRectF.top) * .5f;

        // jog
        paint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        paint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(centerX, centerY, mJogRadius, paint);

        // jog border
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        float jogBorderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        paint.setStrokeWidth(jogBorderWidth);
        // The rim stroke is centred half its width beyond mJogRadius, so it lies fully outside the
        // filled disc.
        canvas.drawCircle(centerX, centerY, mJogRadius + (jogBorderWidth * .5f), paint);

        return outputBitmap;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean smallCoverCursor) {
        Bitmap outputBitmap = Bitmap.createBitmap(((int) mBounds.width()),
                ((int) mBounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        // check if a jog has been requested to be rendered.
        if (mTrackIsLoaded) {
            //Create grooves
            createGrooves(canvas);
            //Init inner circle path
            computeInnerCirclePath(smallCoverCursor);
        } else {
            createInnerCircleWithoutCursor(canvas);
        }

        return outputBitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The arrows sit half the inner radius away from the centre. For 400x400 bounds and an
        // inner radius of 80, the top arrow is at (200,160), the right at (240,200) and the left
        // at (160,200).
        int halfBoundsWidth = (bounds.right - bounds.left) / 2;
        int halfBoundsHeight = (bounds.bottom - bounds.top) / 2;

        int topArrowX = halfBoundsWidth;
        int topArrowY = (int) (halfBoundsHeight - (mInnerCircleRadius / 2.0f));

        int rightArrowX = (int) (halfBoundsWidth + (mInnerCircleRadius / 2.0f));
        int rightArrowY = halfBoundsHeight;
        int leftArrowX = (int) (halfBoundsWidth - (mInnerCircleRadius / 2.0f));
        int leftArrowY = halfBoundsHeight;

        int heightArrow = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int widthArrow = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);

        int heightArrowHalf = heightArrow >> 1;
        int widthArrowHalf = widthArrow >> 1;
        Rect rightArrowRect = new Rect(rightArrowX - widthArrowHalf, rightArrowY - heightArrowHalf, rightArrowX + widthArrowHalf, rightArrowY + heightArrowHalf);
        Rect leftArrowRect = new Rect(leftArrowX - widthArrowHalf, leftArrowY - heightArrowHalf, leftArrowX + widthArrowHalf, leftArrowY + heightArrowHalf);
        // The top arrow's rectangle swaps width and height, because that arrow points up instead
        // of sideways.
        Rect topArrowRect = new Rect(topArrowX - heightArrowHalf, topArrowY - widthArrowHalf, topArrowX + heightArrowHalf, topArrowY + widthArrowHalf);

        // Each arrow's cached bounds and path are cleared before its new rectangle is set.
        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(leftArrowRect);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(rightArrowRect);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(topArrowRect);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(halfBoundsWidth, halfBoundsHeight);
        mClipCirclePath.addCircle(halfBoundsWidth, halfBoundsHeight, mJogRadius, Path.Direction.CW);

        // The plus gradient covers the right half and the minus gradient the left half, each at
        // full height.
        final Rect plusRightGradientRect = new Rect(halfBoundsWidth, 0, halfBoundsWidth * 2, bounds.height());
        final Rect minusLeftGradientRect = new Rect(0, 0, halfBoundsWidth, bounds.height());

        mGradientDrawablePlus.setBounds(plusRightGradientRect);
        mGradientDrawableMinus.setBounds(minusLeftGradientRect);

        // Cursor geometry follows whether a cover has already loaded, so a resize keeps the
        // current mode.
        computeInnerCirclePath(mHasArtwork);
        // The centre dot is 2% of the height. The pitch marker is half the inner radius.
        mlittleCircleRadius = mBounds.height() * 0.02f;
        mPitchCircleRadius = mInnerCircleRadius / 2f;
    }

    @Override
    public void onDrawCover(Canvas canvas) {

        // check if a jog has been requested to be rendered.
        if (mTrackIsLoaded) {
            //Draw rotating jog
            canvas.save();
            RectF bRectF = mBounds;
            final float centerX = (bRectF.right - bRectF.left) / 2.0f;
            final float centerY = (bRectF.bottom - bRectF.top) / 2.0f;


            canvas.rotate(mDegrees, centerX, centerY);
            if (mHasArtwork) {
                // The separate cursor bar is shown only over a cover and only outside pitch mode.
                if (!mIsInPitchMode) {
                    //We're showing the cover so draw the cursor
                    mInnerCirclePaint.setColor(0xBF1E1E1E);
                    // using alpha 191 / 255.0f = 0.75f alpha
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }

                // A ring in a brighter player colour, 1.5 times the border width, frames the
                // cover.
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth * 1.5f);
                mInnerCirclePaint.setColor(ThemeUtils.getBrighterPlayerColor(mPlayerIdx, 0.4f));
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
            } else {
                // Without a cover, the dark path (circle, plus the bar when merged) is filled and
                // turns with the jog.
                mInnerCirclePaint.setStyle(Paint.Style.FILL);
                mInnerCirclePaint.setColor(0xBF1E1E1E);
                canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
            }

            // The centre dot is drawn last inside the rotation, so it sits above the cover or
            // path.
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }

        if (mIsInPitchMode) {
            //Draw the pitch position
            canvas.save();
            RectF bRectF = mBounds;
            float centerX = (bRectF.right - bRectF.left) / 2.0f;
            float centerY = (bRectF.bottom - bRectF.top) / 2.0f;
            // The pitch marker uses its own rotation, independent of the jog angle.
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xBF1E1E1E);
            // using alpha 191 / 255.0f = 0.75f alpha
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);
            canvas.restore();
        }

        if (mLeftBendDrawable != null) {
            mLeftBendDrawable.draw(canvas);
        }

        if (mRightBendDrawable != null) {
            mRightBendDrawable.draw(canvas);
        }

        if (mTopPitchDrawable != null) {
            mTopPitchDrawable.draw(canvas);
        }
        canvas.save();
        // The clip keeps the gradient inside the jog disc. The sign of mBendEffectState chooses
        // the side, and zero draws neither.
        canvas.clipPath(mClipCirclePath);

        if (mBendEffectState > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0) {
            mGradientDrawableMinus.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void rotateJog(float degrees) {
        super.rotateJog(degrees);
        // The angle is only stored here; onDrawCover applies it on the next draw.
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF pitchPosition) {
        // The point is kept by reference, not copied.
        mPositionPitch = pitchPosition;
    }

    @Override
    public void setPitchMode(boolean pitchMode){
        super.setPitchMode(pitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // Both gradients are tinted with the player colour darkened by half.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void showHideBendArrows(boolean showArrows) {

        // Repeated calls with the same value return early, so no duplicate animations start.
        if (showArrows == mShowBendArrows) {
            return;
        }

        mShowBendArrows = showArrows;

        int start = 0;
        int end = 255;
        if (!showArrows) {
            end = 0;
            start = 255;
        }

        // Fades the bend arrows 0 to 255 when showing, or 255 to 0 when hiding. The
        // "bendArrowAlpha" name maps to setBendArrowAlpha.
        final ObjectAnimator arrowAlphaAnimator = ObjectAnimator.ofInt(this, "bendArrowAlpha", start, end);
        arrowAlphaAnimator.start();
    }

    @Override
    public void setBendEffect(float effectState) {
        super.setBendEffect(effectState);
        // Re-tints only the gradient that the sign will show, then redraws.
        if (effectState < 0) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        } else if (effectState > 0) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    @Override
    @SuppressWarnings("unused")
    public void setBendArrowAlpha(int alpha) {
        // Changes only the left and right bend arrows; the top pitch arrow has its own setter.
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void showHidePitchArrow(boolean showArrow) {
        // super runs before the duplicate check, so the base class sees every call, including
        // repeats.
        super.showHidePitchArrow(showArrow);
        if (showArrow == mShowPitchArrow) {
            return;
        }
        mShowPitchArrow = showArrow;

        int start = 0;
        int end = 255;
        if (!showArrow) {
            end = 0;
            start = 255;
        }

        // Fades the top pitch arrow through the "pitchArrowAlpha" property, which maps to
        // setPitchArrowAlpha.
        final ObjectAnimator arrowAlphaAnimator = ObjectAnimator.ofInt(this, "pitchArrowAlpha", start, end);
        arrowAlphaAnimator.start();
    }

    @SuppressWarnings("unused")
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

}
