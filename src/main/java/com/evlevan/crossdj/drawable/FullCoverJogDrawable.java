/*
 * Draws a DJ jog wheel whose rotating face can be a track's cover art, loaded through Picasso with
 * the transformation and target held here. The transformation crops the cover to a centred square
 * and paints it as a disc with groove rings. The target then installs that bitmap as the rotating
 * image, or regenerates plain images on failure. onBoundsChange lays out the geometry (arrow
 * bounds, clip circle, gradient halves, inner-circle path), and onDrawCover draws the rotated
 * centre, pitch marker, arrows and bend gradient from it. mHasArtwork decides whether the cursor
 * bar is part of the inner path or a separate rectangle drawn in the player colour.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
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

public final class FullCoverJogDrawable extends AbstractJogDrawable {


    private Paint mLittleCirclePaint;
    private boolean mShowBendArrows = false;
    private boolean mShowPitchArrow = false;
    private float mInnerCircleBorderWidth;
    /**
     * Circle of radius mJogRadius rebuilt in onBoundsChange; onDrawCover clips the bend gradients
     * to it so they never spill outside the wheel.
     */
    private Path mClipCirclePath = new Path();
    /**
     * Latest jog angle from rotateJog, applied around the centre on the next onDrawCover.
     */
    private float mDegrees;
    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mInnerCirclePath = new Path();
    /**
     * Cursor bar used only when artwork is shown; filled by computeInnerCirclePath(true) and drawn
     * separately so it can take the player colour.
     */
    private RectF mCursorRect = new RectF();
    private float mlittleCircleRadius, mPitchRotationDegrees, mPitchCircleRadius;
    /**
     * Set by the Picasso target; selects which cursor layout computeInnerCirclePath builds and
     * whether onDrawCover draws the coloured ring and cursor.
     */
    private boolean mHasArtwork = false;
    /**
     * Set through setPitchPosition; must be non-null before a draw in pitch mode, because
     * onDrawCover reads its x and y.
     */
    private PointF mPositionPitch;

    /**
     * Picasso transformation that turns the cover into the rotating disc; it recycles the source
     * bitmap and returns a new one.
     */
    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            // Offsets that centre the square crop; e.g. a 300x200 source gives size 200, x 50, y
            // 0.
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(squaredBitmap);


            Paint paint = new Paint();
            BitmapShader shader;
            shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (x != 0 || y != 0) {
                // source isn't square, move viewport to center
                Matrix matrix = new Matrix();
                // Shifting the shader by the offsets makes the square's origin map to the centre
                // of the source rather than its top-left corner.
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The disc is centred on the drawable bounds, not on the square bitmap, so it lines up
            // with the other layers drawn at the same centre.
            float centerX = (mBounds.right - mBounds.left) * 0.5f;
            float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
            canvas.drawCircle(centerX, centerY, mJogRadius, paint);
            paint.setShader(null);

            Paint p = new Paint();
            p.setColor(0x25000000);
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            // Faint ring marking the edge of the inner circle; the groove loop below reuses this
            // translucent stroke paint.
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, p);

            int counter = 1;
            float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
            float grooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            float spaceBetweenGroove = mContext.getResources().getDimension(R.dimen.space_between_groove);
            float firstGrooveSize = mInnerCircleRadius;
            // Rings are drawn from the inner radius outward every spaceBetweenGroove, with every
            // fourth ring thick. With inner radius 40, spacing 10 and jog radius 80, rings fall at
            // 40, 50, 60 and 70, and the one at 70 is thick.
            while (firstGrooveSize < mJogRadius) {
                if (counter % 4 == 0) {
                    p.setStrokeWidth(bigGrooveSize);
                } else {
                    p.setStrokeWidth(grooveSize);
                }
                canvas.drawCircle(centerX, centerY, firstGrooveSize, p);
                firstGrooveSize += spaceBetweenGroove;
                counter++;
            }
            // The source is no longer needed once copied into squaredBitmap, so it is recycled
            // here.
            source.recycle();
            return squaredBitmap;

        }

        @Override
        public String key() {
            // Picasso uses this key in the cache key of transformed images, so it must differ from
            // any other transformation in use.
            return "FullCoverTransform";
        }
    };

    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;

    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mHasArtwork = true;
            mRotatingImg = bitmap;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            mHasArtwork = false;
            mRotatingImg = mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    /**
     * All three arrows get real bounds in onBoundsChange; until then their Rect is empty.
     */
    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(), -1, ArrowDrawable.Orientation.left);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(), -1, ArrowDrawable.Orientation.right);
    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(), -1, ArrowDrawable.Orientation.top);

    public FullCoverJogDrawable(Context context) {
        super(context);
        // Arrows start fully transparent, matching the false values of mShowBendArrows and
        // mShowPitchArrow, so the first show animates 0 to 255.
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);
        // White-to-transparent gradients, tinted later by a MULTIPLY colour filter; RIGHT_LEFT
        // puts white at the right edge, LEFT_RIGHT at the left.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xffffffff, 0x00000000});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xffffffff, 0x00000000});
        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);
        mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        mLittleCirclePaint.setColor(0xbf808080);
    }

    /**
     * Builds the dark centre shape that rotates with the jog. It depends on mBounds and
     * mInnerCircleRadius, so it is rerun when bounds change or artwork state changes.
     */
    private void computeInnerCirclePath(boolean isArtwork) {
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // Half-height of the cursor bar: 3% of the bounds height, e.g. 12 px on a 400 px wheel,
        // giving a 24 px bar.
        float rectHeight = mBounds.height() * 0.03f;

        float borderThickness = mContext.getResources().getDimension(R.dimen.jog_border_width);

        // Without artwork the bar joins the path, from the centre to the middle of the border
        // stroke, and is filled in the same dark colour as the circle.
        if (!isArtwork) {
            //Compute full rect between the groove and the border
            RectF rect = new RectF(centerX,
                    centerY - rectHeight,
                    mBounds.width() - borderThickness * 0.5f,
                    centerY + rectHeight);
            mInnerCirclePath.addRect(rect, Path.Direction.CW);
        } else {
            //Construct the cursor RectF which will be display if it is rotating cover
            mCursorRect.set(centerX + mInnerCircleRadius,
                    centerY - rectHeight,
                    mBounds.width() - borderThickness,
                    centerY + rectHeight);
        }
        // mCursorRect keeps its old value when isArtwork is false; onDrawCover only draws it when
        // mHasArtwork is true.
        mInnerCirclePath.close();
    }

    /**
     * Create grooves on jog wheels
     *
     * @param canvas
     */
    private void createGrooves(Canvas canvas) {
        // Centre is taken from the bounds size, as elsewhere, so all layers share one origin.
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setColor(0x251e1e1e);
        gradientPaint.setStyle(Paint.Style.STROKE);
        float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float grooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenGroove = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);
        float grooveRadius = mInnerCircleRadius + firstGrooveSize;
        gradientPaint.setStrokeWidth(firstGrooveSize);
        // The first ring sits on the inner circle edge with a stroke as wide as first_groove_size;
        // the loop starts one such width further out.
        canvas.drawCircle(centerX, centerY, mInnerCircleRadius, gradientPaint);

        int counter = 1;
        // Same cadence as the cover transformation: thin rings, with every fourth one thick, until
        // the jog radius is reached.
        while (grooveRadius < mJogRadius) {
            if (counter % 4 == 0) {
                gradientPaint.setStrokeWidth(bigGrooveSize);
            } else {
                gradientPaint.setStrokeWidth(grooveSize);
            }
            canvas.drawCircle(centerX, centerY, grooveRadius, gradientPaint);
            grooveRadius += spaceBetweenGroove;
            counter++;
        }
    }

    /**
     * Used while no track is loaded: only the dark inner circle is drawn, with no grooves or
     * cursor.
     */
    private void createInnerCircleWithoutCursor(Canvas canvas) {
        Path innerCirclePath = new Path();
        Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(0xbf1e1e1e);
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        innerCirclePath.moveTo(centerX, centerY);
        innerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        innerCirclePath.close();
        canvas.drawPath(innerCirclePath, innerPaint);
        if (TextUtils.isEmpty(mArtworkUri)) {
            innerPaint.setColor(0xbf1e1e1e);
        } else {
            innerPaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean isValidArtworkUri) {
        // The previous background is recycled before being replaced, so callers must not keep
        // drawing the old bitmap.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }
        Bitmap img = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(img);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;


        // With valid artwork the disc is left transparent, because the cover bitmap supplies the
        // face.
        if (!isValidArtworkUri) {
            backgroundPaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
            backgroundPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, mJogRadius, backgroundPaint);
        }
        //draw border
        backgroundPaint.setColor(0xff000000);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        float borderThickness = mContext.getResources().getDimension(R.dimen.jog_border_width);
        backgroundPaint.setStrokeWidth(borderThickness);
        float halfBorderThickness = borderThickness * 0.5f;
        // The stroke is centred on its radius, so adding half the thickness puts the inner edge of
        // the black border exactly on the jog edge.
        canvas.drawCircle(centerX, centerY, mJogRadius + halfBorderThickness, backgroundPaint);
        return img;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean isValidArtworkUri) {
        Bitmap img = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(img);
        // computeInnerCirclePath only updates the shared path; the grooves are the only part
        // painted into this bitmap.
        if (mTrackIsLoaded) {
            createGrooves(canvas);
            computeInnerCirclePath(isValidArtworkUri);
        } else {
            createInnerCircleWithoutCursor(canvas);
        }
        return img;
    }

    @Override
    public Target getCoverTarget() {
        return mTarget;
    }

    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Integer division on the int bounds, so an odd size rounds down, e.g. width 301 gives
        // centreX 150.
        float centerX = (bounds.right - bounds.left) / 2;
        float centerY = (bounds.bottom - bounds.top) / 2;
        // Bend arrows sit halfway between the centre and the inner-circle edge: the one named
        // xPosLeft places the right arrow, xPosRight the left one.
        float xPosLeft = (centerX + mInnerCircleRadius / 2);
        float xPosRight = (centerX - mInnerCircleRadius / 2);
        float yPos = (centerY - mInnerCircleRadius / 2);

        int arrowheight = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int arrowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);
        Rect rightBendRect = new Rect((int) xPosLeft - (arrowWidth >> 1), (int) centerY - (arrowheight >> 1), (int) xPosLeft + (arrowWidth >> 1), (int) centerY + (arrowheight >> 1));
        Rect leftBendRect = new Rect((int) xPosRight - (arrowWidth >> 1), (int) centerY - (arrowheight >> 1), (int) xPosRight + (arrowWidth >> 1), (int) centerY + (arrowheight >> 1));
        // The pitch arrow is vertical, so width and height are swapped relative to the bend
        // arrows, and it is placed above the centre.
        Rect topPitchRect = new Rect((int) centerX - (arrowheight >> 1), (int) yPos - (arrowWidth >> 1), (int) centerX + (arrowheight >> 1), (int) yPos + (arrowWidth >> 1));

        // Each arrow's cached geometry is cleared before new bounds are set, so it rebuilds for
        // the new size.
        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(leftBendRect);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(rightBendRect);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(topPitchRect);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(centerX, centerY);
        mClipCirclePath.addCircle(centerX, centerY, mJogRadius, Path.Direction.CW);

        // The wheel is split into two halves for the bend gradients; the right half ends at twice
        // the rounded centre.
        Rect rightRect = new Rect(((int) centerX), 0, ((int) centerX) * 2, bounds.height());
        Rect leftRect = new Rect(0, 0, ((int) centerX), bounds.height());

        mGradientDrawablePlus.setBounds(rightRect);
        mGradientDrawableMinus.setBounds(leftRect);

        // The inner path and the sizes below use mInnerCircleRadius as it stands after
        // super.onBoundsChange.
        computeInnerCirclePath(mHasArtwork);
        // Centre dot radius is 2% of the height; the pitch marker is half the inner-circle radius.
        mlittleCircleRadius = mBounds.height() * .02f;

        mPitchCircleRadius = mInnerCircleRadius / 2f;
    }

    @Override
    public void onDrawCover(Canvas canvas) {

        // The centre, cursor and dot only appear when a track is loaded, and they turn with the
        // jog angle.
        if (mTrackIsLoaded) {
            canvas.save();
            float centerX = (mBounds.right - mBounds.left) / 2.f;
            float centerY = (mBounds.bottom - mBounds.top) / 2.f;
            canvas.rotate(mDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);

            if (mHasArtwork) {
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                mInnerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
                // The cursor is hidden in pitch mode, where the pitch marker takes its place.
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    // setColor above reset the alpha to opaque, so the cursor is drawn at 191 of
                    // 255, the same alpha as the 0xbf dark fill. Alpha is then restored to 255 for
                    // later draws.
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }
            }

            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }

        if (mIsInPitchMode) {
            canvas.save();
            float centerX = (mBounds.right - mBounds.left) / 2.f;
            float centerY = (mBounds.bottom - mBounds.top) / 2.f;
            // The pitch marker turns by its own angle, independent of mDegrees.
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);
            canvas.restore();
        }

        // Arrows are drawn unrotated on top of the wheel; their visibility comes only from their
        // alpha.
        if (mLeftBendDrawable != null)
            mLeftBendDrawable.draw(canvas);
        if (mRightBendDrawable != null)
            mRightBendDrawable.draw(canvas);
        if (mTopPitchDrawable != null) {
            mTopPitchDrawable.draw(canvas);
        }

        canvas.save();
        canvas.clipPath(mClipCirclePath);
        // The sign of the bend state picks the side: positive lights the right half, negative the
        // left, and zero draws no gradient.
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
        // The angle is only stored; it takes effect on the next draw.
        mDegrees = degrees;
    }

    @Override
    public void setBendArrowAlpha(int alpha) {
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float state) {
        super.setBendEffect(state);
        // Only the active side is re-tinted with the player colour darkened by a 0.5 factor.
        if (state < 0) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        } else if (state > 0) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    /**
     * Setter for the "pitchArrowAlpha" animation property, found by name through reflection;
     * renaming it breaks showHidePitchArrow.
     */
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setPitchMode(boolean pitchMode) {
        super.setPitchMode(pitchMode);
    }

    @Override
    public void setPitchPosition(PointF currentPosition) {
        // The point is stored without copying, so later changes to the caller's object move the
        // marker.
        mPositionPitch = currentPosition;
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // Both gradients are re-tinted so the bend effect follows the newly selected player's
        // colour.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, .5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, .5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public boolean shouldLoadCovers() {
        return true;
    }

    @Override
    public void showHideBendArrows(boolean show) {
        // Returning early when the state is unchanged avoids restarting a fade that is already
        // running or done.
        if (show == mShowBendArrows)
            return;

        mShowBendArrows = show;

        // Fades both bend arrows from 0 to 255 on show, or from 255 to 0 on hide.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "bendArrowAlpha", new int[]{(show ? 0 : 255), (show ? 255 : 0)});
        animator.start();

    }

    @Override
    public void showHidePitchArrow(boolean show) {
        // The superclass is told of every call, even when the arrow's visible state does not
        // change.
        super.showHidePitchArrow(show);
        if (show == mShowPitchArrow)
            return;
        mShowPitchArrow = show;

        ObjectAnimator animator = ObjectAnimator.ofInt(this, "pitchArrowAlpha", new int[]{(show ? 0 : 255), (show ? 255 : 0)});
        animator.start();
    }
}
