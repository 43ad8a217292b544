/*
 * Draws a DJ jog wheel in one player color, built from a background disc, a rotating image and
 * overlays painted on every frame. The rotating image is either a Picasso-loaded cover, cropped to
 * a square, made gray, tinted and grooved by mCoverTransformation, or grooves generated in code.
 * onDrawCover adds the inner circle and cursor turned by mDegrees, the pitch circle, the bend and
 * pitch arrows, and the bend gradient clipped to the disc. onBoundsChange lays out the arrows,
 * clip path and gradients, then rebuilds the inner circle path. The Picasso target swaps the
 * rotating image when a cover loads or fails.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
 * Geometry comes from the base class fields mBounds, mInnerCircleRadius and mJogRadius, and color
 * comes from mPlayerIdx.
 */
public final class MonoChromaticJogDrawable extends AbstractJogDrawable {

    /**
     * Stroke width of the player-colored ring drawn around the inner circle, used only when a
     * cover is shown.
     */
    private float mInnerCircleBorderWidth;

    private float mPitchRotationDegrees;
    /**
     * Set to half of mInnerCircleRadius in onBoundsChange.
     */
    private float mPitchCircleRadius;
    /**
     * Center of the pitch circle. It is null until setPitchPosition is called, so that call must
     * come before any draw in pitch mode.
     */
    private PointF mPositionPitch;

    /**
     * Each gradient covers half the drawable and is drawn only while the bend state has the
     * matching sign.
     */
    private Drawable mGradientDrawableMinus;
    private Drawable mGradientDrawablePlus;

    /**
     * Holds the inner disc and, when there is no artwork, the cursor bar as well, so both fill in
     * one drawPath call.
     */
    private Path mInnerCirclePath;
    /**
     * Cursor bar used only with artwork. It is kept apart from the path so that pitch mode can
     * skip it.
     */
    private RectF mCursorRect;
    private Paint mInnerCirclePaint;
    private Paint mLittleCirclePaint;
    private float mlittleCircleRadius;

    /**
     * Chooses the cursor form in computeInnerCirclePath and turns on the ring and separate cursor
     * in onDrawCover.
     */
    private boolean mHasArtwork;
    /**
     * These hold the last requested visibility, so the show and hide methods can ignore repeated
     * requests.
     */
    private boolean mShowBendArrows = false;
    private boolean mShowPitchArrow = false;
    /**
     * Disc of radius mJogRadius that limits the bend gradients to the wheel.
     */
    private Path mClipCirclePath = new Path();
    private ArrowDrawable mLeftBendDrawable;
    private ArrowDrawable mRightBendDrawable;
    private ArrowDrawable mTopPitchDrawable;
    /**
     * Last jog angle. The inner circle overlay rotates by it, so the cursor turns with the wheel.
     */
    private float mDegrees;

    public MonoChromaticJogDrawable(Context context) {
        super(context);
        mHasArtwork = false;

        mInnerCirclePath = new Path();
        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorRect = new RectF();
        mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // All three arrows start fully transparent, which matches the false starting values of the
        // show flags.
        mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
        mRightBendDrawable.setAlpha(0);

        mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);
        mTopPitchDrawable.setAlpha(0);


        // White fades to transparent toward the center: white sits at the right edge for the plus
        // half and the left edge for the minus half. setPlayerIdx later tints both with a MULTIPLY
        // filter.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, Color.TRANSPARENT});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, Color.TRANSPARENT});

        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);

        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        // Alpha 0xbf is 191 of 255, about 75% opacity.
        mLittleCirclePaint.setColor(0xbf808080);
    }

    private final Transformation mCoverTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // Crops to a centered square. For a 400x300 source, squareSize is 300, x is 50 and y
            // is 0, and the shader is shifted by -50 so the middle 300 columns land on the result.
            final int squareSize = Math.min(source.getWidth(), source.getHeight());
            final int x = (source.getWidth() - squareSize) / 2;
            final int y = (source.getHeight() - squareSize) / 2;
            final Bitmap result = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);
            final Paint paint = new Paint();
            final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            if (x != 0 || y != 0) {
                final Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The circle's center is taken from the drawable bounds, not from squareSize.
            final float radius = (mBounds.right - mBounds.left) * 0.5f;
            final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

            final int brigtherPlayerColor = ThemeUtils.getBrighterPlayerColor(mPlayerIdx, 0.75f);

            // tint the desaturated cover with the player color.
            final float r = Color.red(brigtherPlayerColor) / 255f;
            final float g = Color.green(brigtherPlayerColor) / 255f;
            final float b = Color.blue(brigtherPlayerColor) / 255f;
            final ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 turns the cover gray first. Scaling then multiplies each gray channel
            // by the player color fraction, so a gray of 200 with r=1.0 and g=0.5 gives red 200
            // and green 100. Alpha is scaled to 75%.
            colorMatrix.setSaturation(0f);
            final ColorMatrix playerColorMatrix = new ColorMatrix();
            playerColorMatrix.setScale(r, g, b, 0.75f);
            colorMatrix.postConcat(playerColorMatrix);
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(colorFilter);
            canvas.drawCircle(radius, centerY, mJogRadius, paint);

            // reset paint
            paint.setShader(null);

            // draw grooves
            Paint paintGrooves = new Paint();
            // Grooves are translucent black, so they darken the tinted cover.
            paintGrooves.setColor(0x25000000);
            paintGrooves.setAntiAlias(true);
            paintGrooves.setStyle(Paint.Style.STROKE);

            // The stroke width is still the Paint default of 0 here, which draws a one-pixel
            // hairline at the inner radius.
            canvas.drawCircle(radius, centerY, mInnerCircleRadius, paintGrooves);

            final float bigGroove = mContext.getResources().getDimension(R.dimen.big_groove_size);
            final float minorGroove = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            final float spaceBetweenGroove = mContext.getResources().getDimension(R.dimen.space_between_groove);
            int counter = 1;
            float currentRadius = mInnerCircleRadius;
            // Rings step outward by spaceBetweenGroove until they reach mJogRadius, and every
            // fourth ring (counter 4, 8, 12…) is thick. A positive spacing is needed for the loop
            // to end.
            while (currentRadius < mJogRadius) {
                if (counter % 4 == 0) {
                    paintGrooves.setStrokeWidth(bigGroove);
                } else {
                    paintGrooves.setStrokeWidth(minorGroove);
                }
                canvas.drawCircle(radius, centerY, currentRadius, paintGrooves);
                currentRadius += spaceBetweenGroove;
                counter++;
            }

            // Picasso requires a transformation that returns a new bitmap to recycle its input.
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            // Picasso caches by this key, so adding the player color keeps a cover tinted for one
            // color from being reused for another.
            return "MonoChromaticCoverTransform" + ThemeUtils.getPlayerColor(mPlayerIdx);
        }
    };

    /**
     * Rebuilds the inner disc path around the bounds center. With false, a cursor bar from the
     * center to half a border short of the right edge joins the path. With true, the bar goes to
     * mCursorRect instead, runs from the circle's edge and stops a full border short.
     */
    private void computeInnerCirclePath(boolean resourceLoaded) {
        final float left = mBounds.right - mBounds.left;
        final float right = mBounds.bottom - mBounds.top;
        float x = left * 0.5f;
        float y = right * 0.5f;


        // Reset so repeated calls do not pile up circles and bars.
        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(x, y);
        mInnerCirclePath.addCircle(x, y, mInnerCircleRadius, Path.Direction.CW);

        // Half the bar thickness. At a height of 200 px it is 6 px, so the bar is 12 px thick.
        final float lineHeight = mBounds.height() * 0.03f;
        final float pixelBorder = mContext.getResources().getDimension(R.dimen.jog_border_width);
        if (!resourceLoaded) {
            RectF rect = new RectF(x, y - lineHeight, mBounds.width() - pixelBorder * 0.5f, y + lineHeight);
            mInnerCirclePath.addRect(rect, Path.Direction.CW);
        } else {
            mCursorRect.set(x + mInnerCircleRadius, y - lineHeight, mBounds.width() - pixelBorder, y + lineHeight);
        }

        mInnerCirclePath.close();

    }

    @Override
    public void onDrawCover(Canvas canvas) {

        if (mTrackIsLoaded) {
            canvas.save();
            final float centerX = (mBounds.right - mBounds.left) / 2.0f;
            final float centerY = (mBounds.bottom - mBounds.top) / 2.0f;
            // Rotating about the center by the jog angle keeps the cursor lined up with the
            // spinning image.
            canvas.rotate(mDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
            if (mHasArtwork) {
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                final int playerColor = ThemeUtils.getPlayerColor(mPlayerIdx);
                mInnerCirclePaint.setColor(playerColor);
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);

                // The cursor rectangle is hidden while pitch mode is on.
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    // Drawn at about 75% opacity, then alpha returns to full for the next use of
                    // the shared paint.
                    mInnerCirclePaint.setAlpha(0xbf);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(0xff);
                }
            }
            // The center dot is drawn inside the rotation, on top of the inner circle.
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);

            canvas.restore();
        }

        // Dereferences mPositionPitch, so setPitchPosition must have been called first.
        if (mIsInPitchMode) {
            canvas.save();
            final float centerX = (mBounds.right - mBounds.left) / 2.0f;
            final float centerY = (mBounds.bottom - mBounds.top) / 2.0f;
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            mInnerCirclePaint.setAlpha(0xbf);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(0xff);
            canvas.restore();
        }

        // Arrows are always drawn. Whether they show depends only on their alpha, which the fade
        // animators change.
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
        // The clip keeps the gradient inside the jog disc. The sign of mBendEffectState picks the
        // half to draw, and zero draws neither.
        canvas.clipPath(mClipCirclePath);
        if (mBendEffectState > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0) {
            mGradientDrawableMinus.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    protected Bitmap generateRotatingImage(boolean hasArtwork) {
        // The bitmap size truncates the bounds to whole pixels.
        Bitmap rotatingImage = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotatingImage);
        if (mTrackIsLoaded) {
            // With a track loaded, only grooves are baked into the bitmap. The inner circle path
            // is rebuilt here but drawn each frame in onDrawCover so it can rotate separately.
            createGrooves(canvas);
            computeInnerCirclePath(hasArtwork);
        } else {
            // With no track, only the dark inner disc is baked.
            createInnerCircleWithoutCursor(canvas);
        }
        return rotatingImage;
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean hasArtwork) {

        // The previous background is recycled before its replacement is made, which frees the old
        // pixels early.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }

        Bitmap result = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float radius = mJogRadius;
        float x = (mBounds.right - mBounds.left) * 0.5f;
        float y = (mBounds.bottom - mBounds.top) * 0.5f;

        // A solid player-colored disc is painted only when there is no cover, because the cover
        // image supplies the face otherwise.
        if (!hasArtwork) {
            final int playerColor = ThemeUtils.getPlayerColor(mPlayerIdx);
            paint.setColor(playerColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, radius, paint);
        }
        // draw a black circle border
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        final float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        paint.setStrokeWidth(borderWidth);
        // The stroke is centered half a border outside the radius, so its inner edge meets the
        // disc. With radius 100 and border 4, it covers 100 to 104.
        canvas.drawCircle(x, y, radius + borderWidth * 0.5f, paint);

        return result;
    }

    private void createGrooves(Canvas canvas) {
        float x = (mBounds.right - mBounds.left) * 0.5f;
        float y = (mBounds.bottom - mBounds.top) * 0.5f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 0x25 is about 15%, which keeps the grooves faint.
        paint.setColor(0x251E1E1E);
        paint.setStyle(Paint.Style.STROKE);

        final float bigGroove = mContext.getResources().getDimension(R.dimen.big_groove_size);
        final float minorGroove = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        final float spaceBetweenGroove = mContext.getResources().getDimension(R.dimen.space_between_groove);

        final float firstGroove = mContext.getResources().getDimension(R.dimen.first_groove_size);
        // The first ring sits on the inner radius with the firstGroove width. The regular rings
        // start one firstGroove further out.
        float currentRadius = mInnerCircleRadius + firstGroove;
        paint.setStrokeWidth(firstGroove);
        canvas.drawCircle(x, y, mInnerCircleRadius, paint);
        int counter = 1;

        while (currentRadius < mJogRadius) {

            // Every fourth ring is drawn with the big groove width.
            if (counter % 4 == 0) {
                paint.setStrokeWidth(bigGroove);
            } else {
                paint.setStrokeWidth(minorGroove);
            }

            canvas.drawCircle(x, y, currentRadius, paint);

            currentRadius += spaceBetweenGroove;
            counter++;
        }

    }

    /**
     * Fills the inner disc in translucent dark gray, for use when no track is loaded.
     */
    private void createInnerCircleWithoutCursor(Canvas canvas) {
        Path path = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xbf1e1e1e);

        float x = (mBounds.right - mBounds.left) * 0.5f;
        float y = (mBounds.bottom - mBounds.top) * 0.5f;
        path.moveTo(x, y);
        path.addCircle(x, y, mInnerCircleRadius, Path.Direction.CW);
        path.close();
        canvas.drawPath(path, paint);
        if (TextUtils.isEmpty(mArtworkUri)) {
            paint.setColor(0xbf1e1e1e);
        } else {
            final int playerColor = ThemeUtils.getPlayerColor(mPlayerIdx);
            paint.setColor(playerColor);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Half the width and height, in integer division, which gives the center coordinates.
        final int width = (bounds.right - bounds.left) / 2;
        final int height = (bounds.bottom - bounds.top) / 2;


        // Arrow centers sit half the inner radius right of, left of, and above the center. With
        // bounds of 400x400 and an inner radius of 80, the centers are x=240, x=160 and y=160.
        int xBounds = (int) (width + mInnerCircleRadius / 2.0f);
        int xBounds2 = (int) (width - mInnerCircleRadius / 2.0f);
        int yBounds2 = (int) (height - mInnerCircleRadius / 2.0f);

        int arrowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int arrowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);
        int offSetTop = arrowHeight >> 1;
        int offSetLeft = arrowWidth >> 1;

        Rect right = new Rect(xBounds - offSetLeft, height - offSetTop, xBounds + offSetLeft, height + offSetTop);
        Rect left = new Rect(xBounds2 - offSetLeft, height - offSetTop, xBounds2 + offSetLeft, height + offSetTop);
        // The top arrow swaps its width and height offsets so its rectangle is turned a quarter
        // turn from the side arrows.
        Rect top = new Rect(width - offSetTop, yBounds2 - offSetLeft, width + offSetTop, yBounds2 + offSetLeft);
        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(left);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(right);

        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(top);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(width, height);
        mClipCirclePath.addCircle(width, height, mJogRadius, Path.Direction.CW);

        // The plus gradient fills the right half and the minus gradient fills the left half.
        final Rect plusBound = new Rect(width, 0, width * 2, bounds.height());
        final Rect minusBound = new Rect(0, 0, width, bounds.height());
        mGradientDrawablePlus.setBounds(plusBound);
        mGradientDrawableMinus.setBounds(minusBound);

        // The center and radii may have changed, so the path is rebuilt, with mHasArtwork choosing
        // the cursor form.
        computeInnerCirclePath(mHasArtwork);

        // Both radii come from the current bounds and inner radius after the superclass update.
        mlittleCircleRadius = 0.02f * mBounds.height();
        mPitchCircleRadius = mInnerCircleRadius / 2.0f;
    }

    @Override
    public void rotateJog(float degrees) {
        super.rotateJog(degrees);
        // Stored for the inner circle overlay in onDrawCover.
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF position) {
        mPositionPitch = position;
    }

    @Override
    public void setPitchMode(boolean mPitchMode) {
        super.setPitchMode(mPitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // MULTIPLY tints the white part of each gradient to a darker player color, while the
        // transparent end stays clear.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * ObjectAnimator calls this by the property name "bendArrowAlpha" through reflection, so
     * renaming it breaks the fade.
     */
    @Override
    public void setBendArrowAlpha(int alpha) {
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Animated by name through "pitchArrowAlpha" in showHidePitchArrow.
     */
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float bendState) {
        super.setBendEffect(bendState);
        // Only the half matching the sign gets its tint again. Zero changes no filter but still
        // redraws.
        if (bendState < 0.0f) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        } else if (bendState > 0.0f) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(boolean state) {
        // Returns early when the state is unchanged, so repeated calls do not restart the fade.
        if (state == mShowBendArrows) {
            return;
        }
        mShowBendArrows = state;

        final int startValue;
        final int endValue;


        if (!mShowBendArrows) {
            startValue = 0xff;
            endValue = 0;
        } else {
            startValue = 0;
            endValue = 0xff;
        }

        // Fades 0→255 to show or 255→0 to hide, using the animator's default duration.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "bendArrowAlpha", startValue, endValue);
        objectAnimator.start();
    }

    @Override
    public void showHidePitchArrow(boolean state) {
        // The superclass is told about every call, even those that return early below.
        super.showHidePitchArrow(state);
        if (state == mShowPitchArrow) {
            return;
        }
        mShowPitchArrow = state;

        final int startValue;
        final int endValue;


        if (!mShowPitchArrow) {
            startValue = 0xff;
            endValue = 0;
        } else {
            startValue = 0;
            endValue = 0xff;
        }

        final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "pitchArrowAlpha", startValue, endValue);
        objectAnimator.start();
    }

    @Override
    public boolean shouldLoadCovers() {
        // Always asks for covers to be loaded for this style.
        return true;
    }

    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // The loaded bitmap becomes the rotating image, and the cursor moves to the separate
            // rectangle so pitch mode can hide it.
            mHasArtwork = true;
            mRotatingImg = bitmap;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            // On failure, both images are generated again without artwork, which brings back the
            // player-colored disc and code-made grooves.
            mHasArtwork = false;
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    @Override
    public Target getCoverTarget() {
        // Returns the same field instance each time. Picasso holds targets weakly, so the field is
        // what keeps this one alive.
        return mTarget;
    }

    @Override
    public Transformation getCoverTransformation() {
        // Also a single shared instance, and its key changes with the player color.
        return mCoverTransformation;
    }
}
