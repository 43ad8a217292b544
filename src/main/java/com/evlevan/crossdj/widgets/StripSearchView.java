/*
 * Draws a track strip on top of a SeekBar: a cue line with a square flag, eight locator markers, a
 * thumb that darkens everything left of the playhead, an active loop region and a cache bar in the
 * player's color. The listener methods store positions pushed from outside, then request a redraw
 * on the UI thread. onSizeChanged computes paddedWidth and the drawable bounds that turn those
 * positions into pixels; loop positions are scaled against getMax, which setTrackDuration sets.
 * Cue, loop and progress state is guarded by synchronized(this), and touches beyond the cached
 * part of the track are swallowed.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;

public class StripSearchView extends SeekBar {

    /**
     * Width inside the horizontal padding, set in onSizeChanged; every position-to-pixel
     * conversion multiplies by it, so it is 0 until the first size change.
     */
    int paddedWidth;
    /**
     * Installed as the SeekBar thumb in onSizeChanged, and also drawn by hand in onDraw.
     */
    private ThumbDrawable thumb = new ThumbDrawable();
    private LoopDrawable loopDrawable = new LoopDrawable();
    int playerIdx;


    boolean loopActive = false;

    // flag and loop displayed onScreen
    private ArrayList<LocatorDrawable> locators = new ArrayList<LocatorDrawable>();
    Paint cueFlagPainter = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    Paint cachePainter = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    /**
     * A negative value means no duration is set yet; the width clamps in onMeasure and
     * onSizeChanged apply only once it is 0 or more.
     */
    private double trackDuration = -1;//TODO find the corresponding attr to set the value in XML
    /**
     * Cached fraction of the track, from 0 to 1; a full cache is stored as Integer.MAX_VALUE,
     * which hides the cache bar in onDraw and lets onTouchEvent accept any x.
     */
    double cachingProgress = 0;
    /**
     * Loop start and length use the same unit as getMax; -1 means no loop is set yet.
     */
    float startLoopMs = -1;
    float lengthLoopMs = -1;
    /**
     * Cue position from 0 to 1 across paddedWidth; a negative value hides the cue line and flag.
     */
    float currentCuePositionNormalized = -1;
    /**
     * Side of the square cue flag: 5 dp converted to pixels.
     */
    int sizeFlag;


    public StripSearchView(Context context) {
        this(context, null);
    }

    public StripSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public StripSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getContext().getResources().getDisplayMetrics().density;
        cueFlagPainter.setColor(Color.WHITE);
        cueFlagPainter.setStrokeWidth(density);
        // Eight locators numbered 1 to 8 and stored at indices 0 to 7; that index is what
        // locatorListener reads from locatorsInfo[0].
        for (int i = 0; i < 8; i++) {
            locators.add(new LocatorDrawable(density, i + 1));
        }
        sizeFlag = (int) (5 * density);
    }

    /**
     * Listeners may run off the UI thread: an Activity context gets invalidate posted through
     * runOnUiThread, and any other context falls back to postInvalidate, which the framework
     * accepts from any thread.
     */
    private void sendInvalidateOnUIThread() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else
            postInvalidate();
    }

    public void cacheProgressListener(double progress) {
        // Any value of 1 or more becomes Integer.MAX_VALUE, so a finished cache is never treated
        // as a partial fraction.
        if (progress >= 1.f) {
            cachingProgress = Integer.MAX_VALUE;
        } else
            cachingProgress = progress;

        sendInvalidateOnUIThread();
    }

    /**
     * Only cuePos[0] is read.
     */
    public void cuePosListener(float[] cuePos, int size) {
        synchronized (this) {
            currentCuePositionNormalized = cuePos[0];
            sendInvalidateOnUIThread();
        }
    }

    /**
     * Element 0 is the locator index and element 1 its normalized position; a negative position
     * removes the locator, and an index outside 0 to 7 throws from locators.get.
     */
    public void locatorListener(float[] locatorsInfo, int size) {
        if (size < 3)
            return;

        int idx = (int) locatorsInfo[0];
        if (locatorsInfo[1] >= 0) {
            locators.get(idx).setLocator(locatorsInfo[1], paddedWidth);
        } else {
            locators.get(idx).removeLocator();
        }
        sendInvalidateOnUIThread();
    }

    /**
     * Element 0 is the loop start, element 1 the length, and element 3 above zero marks the loop
     * active. Example: getMax 200000, start 50000, length 10000 and paddedWidth 800 give left 200
     * and width 40.
     */
    public void loopListener(float[] loopsInfo, int size) {
        if (size < 4)
            return;
        synchronized (this) {
        startLoopMs = loopsInfo[0];
        lengthLoopMs = loopsInfo[1];
        loopActive = loopsInfo[3] > 0;
        if (loopActive) {
            int leftLoop = (int) ((double) startLoopMs / getMax() * paddedWidth);//TODO find a better formula
            int width = (int) (((double) lengthLoopMs / getMax()) * paddedWidth);
            // A loop shorter than one pixel is widened to 1 so it stays visible.
            if (width == 0)
                width = 1;
            loopDrawable.setBounds(leftLoop, 0, leftLoop+width, getHeight());
        }
        sendInvalidateOnUIThread();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            canvas.save();
            // Drawing happens inside the padding, so x values scaled by paddedWidth can be used
            // directly.
            canvas.translate(getPaddingLeft(), getPaddingTop());

            // Vertical lines run from 0 to the view's bottom coordinate in its parent.
            int midY = getBottom();
            if (currentCuePositionNormalized >= 0) {
                int leftCue = (int) (currentCuePositionNormalized * paddedWidth);
                // cue line
                canvas.drawLine(leftCue, 0,
                        leftCue, midY, cueFlagPainter);
                // cue flag
                canvas.drawRect(leftCue, 0, leftCue + sizeFlag, sizeFlag, cueFlagPainter);
            }


            for (LocatorDrawable locDrawables : locators) {
                locDrawables.draw(canvas);
            }

            // The thumb is drawn after the locators, so its translucent shade also dims the
            // locators left of the playhead.
            thumb.draw(canvas);

            if (loopActive) {
                loopDrawable.draw(canvas);
            }

            // The cache bar is drawn only for a partial cache while a mix session and media loader
            // exist and no analysis is running for this player.
            if (cachingProgress <= 1 && MixSession.getDjMixInstance() != null
                    && MixSession.getDjMixInstance().mediaLoader() != null
                    && !MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(playerIdx)) {
                // don't show the cache bar while analysis is in progress
                canvas.clipRect(0, 0,
                        (int) (cachingProgress * paddedWidth), midY);
                // drawPaint fills only the clipped region: progress 0.25 with paddedWidth 800
                // tints x from 0 to 200.
                canvas.drawPaint(cachePainter);
            }

            canvas.restore();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        synchronized (this) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = getMeasuredWidth();
            // If the measured width exceeds the track duration, the width drops to getMax, so
            // there is never more than one pixel per duration unit.
            if (trackDuration >= 0 && w > trackDuration) {
                setMeasuredDimension(getMax(), getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Same clamp as onMeasure, so paddedWidth is derived from the clamped width.
        if (trackDuration >= 0 && w > trackDuration) {
            w = getMax();
        }
        super.onSizeChanged(w, h, oldw, oldh);
        Rect thumbBounds = thumb.getBounds();
        thumbBounds.top = 0;
        thumbBounds.bottom = h;
        float density = getContext().getResources().getDisplayMetrics().density;
        // The thumb is one density-pixel wide and spans the full height; setThumb hands it back so
        // the SeekBar places it with these bounds.
        thumbBounds.right = (int) (thumbBounds.left + density);
        thumb.setBounds(thumbBounds);
        setThumb(thumb);

        paddedWidth = w - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < 8; i++) {
            LocatorDrawable locDrawable = locators.get(i);
            locDrawable.computeSize(h, false);
            // Locators are resized and moved for the new width, because their pixel positions
            // depend on paddedWidth.
            locDrawable.changePositionLocator(paddedWidth);
        }

        // Loop bounds are rebuilt with the same formula as loopListener, even when the loop is
        // inactive, so a later activation draws at the right place.
        if(startLoopMs>=0 && lengthLoopMs>0){
            int leftLoop = (int) ((double) startLoopMs / getMax() * paddedWidth);//TODO find a better formula
            int width = (int) (((double) lengthLoopMs / getMax()) * paddedWidth);
            if (width == 0)
                width = 1;
            loopDrawable.setBounds(leftLoop, 0, leftLoop+width, h);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // Touches right of the cached part are consumed without seeking, so the user cannot seek
        // into audio not cached yet.
        if (x > cachingProgress * paddedWidth) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void resetLocatorsAndLoops() {
        // Only the active flag is cleared; loop start and length stay as they were.
        loopActive = false;
        for (int i = 0; i < locators.size(); i++) {
            locators.get(i).removeLocator();
        }
        sendInvalidateOnUIThread();
    }

    public void setFloatProgress(float progress) {
        synchronized (this) {
            // The fractional part is truncated.
            super.setProgress((int) progress);
        }
    }

    @Override
    public void setProgress(int progress) {
        // Synchronized with onDraw, so progress and thumb position do not change halfway through a
        // frame.
        synchronized (this) {
            super.setProgress(progress);
        }
    }

    /**
     * Shades the already-played part of the strip from x 0 to the thumb's right edge in
     * translucent black, then draws a white playhead line at its left edge.
     */
    private class ThumbDrawable extends Drawable {
        private Paint thumbPainter;

        public ThumbDrawable() {
            float density = getContext().getResources().getDisplayMetrics().density;
            thumbPainter = new Paint();
            thumbPainter.setAntiAlias(true);
            thumbPainter.setColor(Color.WHITE);
            thumbPainter.setStyle(Paint.Style.STROKE);
            thumbPainter.setStrokeWidth(density);
        }

        @Override
        public void draw(Canvas canvas) {
            // Synchronized on the drawable itself, not on the enclosing view.
            synchronized (this) {
                canvas.save();
                canvas.clipRect(0, getBounds().top, getBounds().right, getBounds().bottom);
                canvas.drawARGB(120, 0, 0, 0);
                canvas.restore();
                canvas.drawLine(getBounds().left, getBounds().top,
                        getBounds().left, getBounds().bottom, thumbPainter);
            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public int getIntrinsicHeight() {
            // Intrinsic size reports the current bounds, so the SeekBar keeps the size set in
            // onSizeChanged.
            return getBounds().bottom - getBounds().top;
        }

        @Override
        public int getIntrinsicWidth() {
            return getBounds().right - getBounds().left;
        }
    }


    /**
     * Draws white lines at both loop edges and a translucent triangle that points right, built in
     * setBounds.
     */
    private class LoopDrawable extends Drawable {
        private Paint borderLoopPainter;
        private Paint loopPainter;
        private Path trianglePath;
        float borderWidth;


        public LoopDrawable() {
            trianglePath=new Path();
            float density = getContext().getResources().getDisplayMetrics().density;
            borderLoopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderLoopPainter.setColor(Color.WHITE);
            borderWidth = density;
            borderLoopPainter.setStrokeWidth(density);
            loopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            loopPainter.setStyle(Paint.Style.FILL);
            loopPainter.setColor(Color.argb(150, 255, 255, 255));
        }


        @Override
        public void draw(Canvas canvas) {
            Rect rect = getBounds();
            canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, borderLoopPainter);
            canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, borderLoopPainter);
            canvas.drawPath(trianglePath, loopPainter);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // The triangle is rebuilt on every bounds change. Bounds (200,0,240,60) give the
            // points (200,0), (200,60) and (240,30); the tip uses bottom>>1, which is the middle
            // only while top is 0.
            super.setBounds(left, top, right, bottom);
            Rect rect=getBounds();
            trianglePath.reset();
            trianglePath.moveTo(rect.left,rect.top);
            trianglePath.lineTo(rect.left,rect.bottom);
            trianglePath.lineTo(rect.right,rect.bottom>>1);
            trianglePath.lineTo(rect.left,rect.top);
        }
    }


    public void setTrackDuration(double trackDuration) {
        this.trackDuration = trackDuration;
        // The duration becomes the SeekBar maximum, truncated to an int.
        setMax((int) trackDuration);
    }

    public void setPlayerIdx(int playerIdx){
        // The cache bar uses the player's theme color at alpha 120; playerIdx also selects which
        // player's analysis status onDraw checks.
        cachePainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
        cachePainter.setAlpha(120);
        this.playerIdx = playerIdx;
    }
}
