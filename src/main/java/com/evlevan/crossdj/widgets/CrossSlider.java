/*
 * A seek-bar-like slider, horizontal (crossfader) or vertical (volumes, EQ, pitch). Progress runs
 * from 0 to getMaxProgress(); a user move reports progress / max (0..1) to its
 * OnCrossSliderChangeListener, which hands it to the engine. The engine's answer comes back
 * through progressListener(double), registered by name, off the UI thread; setting the progress
 * from code does not report it again.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Holds a single int progress. Touch, drawing and the thumb rectangle all turn it into a pixel
 * position through the same track mapping, so a drawn thumb and a touch at the same spot agree.
 */
public class CrossSlider extends View {

    public interface OnCrossSliderChangeListener {
        /**
         * Called only from userSetProgress, that is, for touches and the goTo calls, with progress
         * divided by MAX_PROGRESS.
         */
        void onSliderProgressWillChange(CrossSlider slider, double progress);
    }

    /**
     * Progress resolution: an engine value of 0.5 becomes 500.
     */
    private static final int MAX_PROGRESS = 1000;

    private final Paint trackPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbLinePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect thumbRect = new Rect();
    private final RectF drawRect = new RectF();
    /**
     * Used by progressListener to move updates that arrive off the main thread onto it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final boolean vertical;
    /**
     * Both sizes are fixed at construction from dp: at density 2, thumbLength is 32 px along the
     * track and thumbThickness is 72 px across it.
     */
    private final int thumbLength;
    private final int thumbThickness;
    private int progress;
    /**
     * onDraw only tests for Gravity.LEFT. Any other value fills from the middle.
     */
    private int fillGravity = Gravity.CENTER;
    /**
     * Blocks touches here and double taps in OnBlockingSliderTouchListener. Changes made from code
     * still go through.
     */
    private boolean userActionLocked;
    private boolean thumbHidden;
    private Drawable thumb;
    private String textToDisplay;
    private OnCrossSliderChangeListener listener;

    public CrossSlider(Context context) {
        this(context, null);
    }

    public CrossSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrossSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrossSlider, defStyleAttr, 0);
        vertical = a.getInt(R.styleable.CrossSlider_android_orientation, LinearLayout.HORIZONTAL) == LinearLayout.VERTICAL;
        // The XML value is not clamped here, so a value outside 0..1000 stays until the next set.
        progress = a.getInt(R.styleable.CrossSlider_android_progress, MAX_PROGRESS / 2);
        a.recycle();

        final float density = getResources().getDisplayMetrics().density;
        thumbLength = (int) (16 * density);
        thumbThickness = (int) (36 * density);
        trackPainter.setColor(0xFF15171A);
        fillPainter.setColor(0xFFFFFFFF);
        thumbLinePainter.setStrokeWidth(2 * density);
        setDefaultThumbColors(0xFF808080, 0xFFE5E5E5);
        textPainter.setColor(0xFFFFFFFF);
        textPainter.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the label follow the user's font-size setting as well as the screen
        // density.
        textPainter.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        this.listener = listener;
    }

    /** 0 and 1 take the player's colour for the fill; any other index (10: both) white. */
    public void setPlayerIdx(int playerIdx) {
        fillPainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
        invalidate();
    }

    /** Gravity.LEFT fills from the minimum; otherwise the fill runs from the middle to the thumb. */
    public void setGravityFillColor(int gravity) {
        fillGravity = gravity;
        invalidate();
    }

    /** Colours of the thumb drawn when no thumb drawable is set: its body and its centre line. */
    public void setDefaultThumbColors(int thumbColor, int lineColor) {
        thumbPainter.setColor(thumbColor);
        thumbLinePainter.setColor(lineColor);
        invalidate();
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    public void hideThumb(boolean hide) {
        thumbHidden = hide;
        invalidate();
    }

    public void lockUserAction(boolean lock) {
        userActionLocked = lock;
    }

    public void setTextToDisplay(String text) {
        textToDisplay = text;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public int getMidProgress() {
        return MAX_PROGRESS / 2;
    }

    public void setProgress(int newProgress) {
        // Clamps as userSetProgress does but never calls the listener, so a value coming back from
        // the engine is not sent to it again. An unchanged value skips the redraw.
        newProgress = Math.max(0, Math.min(MAX_PROGRESS, newProgress));
        if (newProgress == progress) return;
        progress = newProgress;
        invalidate();
    }

    public void goToMinProgress() {
        // The goTo calls go through userSetProgress, so the listener hears these jumps. The double
        // tap relies on this.
        userSetProgress(0);
    }

    public void goToMidProgress() {
        userSetProgress(getMidProgress());
    }

    public void goToMaxProgress() {
        userSetProgress(MAX_PROGRESS);
    }

    /** Native callback: the engine's value of this slider's parameter, 0..1. */
    public void progressListener(final double value) {
        // Rounds to the nearest step: 0.4996 gives 499.6, which rounds to 500. Math.round on a
        // double returns a long, hence the cast.
        final int newProgress = (int) Math.round(value * MAX_PROGRESS);
        // On the main thread the value is applied at once. From any other thread it is posted,
        // because views may only be changed on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgress(newProgress);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgress(newProgress);
                }
            });
        }
    }

    /** Half the thumb's length along the track: the track's ends lie this far inside the padding. */
    public int getThumbOffset() {
        return thumbLength / 2;
    }

    public int getCrossPaddingBottom() {
        // For a vertical slider this is the distance from the bottom edge to the minimum position,
        // since the track stops half a thumb above the padding.
        return getPaddingBottom() + (vertical ? getThumbOffset() : 0);
    }

    /**
     * Returns the same Rect object on every call, so a caller must copy it to keep it. The
     * thickness is capped to the content size across the track and centred on the view.
     */
    public Rect getThumbRect() {
        final float center = progressToPosition(progress);
        final int half = thumbLength / 2;
        if (vertical) {
            final int halfThickness = Math.min(thumbThickness, getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
            final int cx = getWidth() / 2;
            thumbRect.set(cx - halfThickness, (int) center - half, cx + halfThickness, (int) center + half);
        } else {
            final int halfThickness = Math.min(thumbThickness, getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
            final int cy = getHeight() / 2;
            thumbRect.set((int) center - half, cy - halfThickness, (int) center + half, cy + halfThickness);
        }
        return thumbRect;
    }

    private float trackStart() {
        return (vertical ? getPaddingTop() : getPaddingLeft()) + getThumbOffset();
    }

    private float trackLength() {
        final int size = vertical ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
        // The track is the content length minus one thumb, so the thumb fits at both ends. The
        // minimum of 1 avoids a division by zero before layout, when the size is 0. Example: a
        // width of 200 px, no padding and density 2 give thumbLength 32, a start of 16 and a
        // length of 168.
        return Math.max(1, size - thumbLength);
    }

    // the minimum is at the left, or at the bottom of a vertical slider
    private float progressToPosition(int value) {
        final float ratio = value / (float) MAX_PROGRESS;
        // Example on the 168 px track: progress 250 sits at 16 + 0.25 × 168 = 58. On a vertical
        // slider the ratio is inverted, so 0 is at the bottom.
        return trackStart() + (vertical ? 1 - ratio : ratio) * trackLength();
    }

    private int positionToProgress(float position) {
        float ratio = (position - trackStart()) / trackLength();
        // Touches beyond either end clamp to 0 or MAX_PROGRESS. Example: x = 58 gives a ratio of
        // 0.25, so progress 250.
        ratio = Math.max(0, Math.min(1, ratio));
        return Math.round((vertical ? 1 - ratio : ratio) * MAX_PROGRESS);
    }

    private void userSetProgress(int newProgress) {
        newProgress = Math.max(0, Math.min(MAX_PROGRESS, newProgress));
        // An unchanged value returns before the listener, so repeated moves over the same spot
        // report nothing.
        if (newProgress == progress) return;
        progress = newProgress;
        invalidate();
        if (listener != null) {
            listener.onSliderProgressWillChange(this, progress / (double) MAX_PROGRESS);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the events unconsumed for other views.
        if (userActionLocked || !isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops scrolling or sliding parents from taking the drag. The flag is released on
                // up or cancel.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                // fall through: a touch moves the thumb under the finger
            case MotionEvent.ACTION_MOVE:
                // The thumb jumps to the finger's position, with no offset kept from where the
                // thumb was grabbed.
                userSetProgress(positionToProgress(vertical ? event.getY() : event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Other actions, such as a second pointer, are not consumed.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float start = trackStart();
        final float end = start + trackLength();
        final float thumbPos = progressToPosition(progress);
        // With LEFT the fill starts at the minimum, the left end or the bottom. Otherwise it
        // starts at the middle. The min and max below let the fill run to either side of its
        // start.
        final float fillFrom = fillGravity == Gravity.LEFT ? progressToPosition(0) : progressToPosition(getMidProgress());
        final float density = getResources().getDisplayMetrics().density;
        // Half the track's thickness, so the track is 4 dp thick.
        final float half = 2 * density;
        if (vertical) {
            final float cx = getWidth() / 2f;
            drawRect.set(cx - half, start, cx + half, end);
            canvas.drawRect(drawRect, trackPainter);
            drawRect.set(cx - half, Math.min(fillFrom, thumbPos), cx + half, Math.max(fillFrom, thumbPos));
            canvas.drawRect(drawRect, fillPainter);
        } else {
            final float cy = getHeight() / 2f;
            drawRect.set(start, cy - half, end, cy + half);
            canvas.drawRect(drawRect, trackPainter);
            drawRect.set(Math.min(fillFrom, thumbPos), cy - half, Math.max(fillFrom, thumbPos), cy + half);
            canvas.drawRect(drawRect, fillPainter);
        }
        if (!thumbHidden) {
            final Rect r = getThumbRect();
            if (thumb != null) {
                thumb.setBounds(r);
                // Passes the view's state, pressed included, so a state-dependent drawable can
                // change while the slider is touched.
                thumb.setState(getDrawableState());
                thumb.draw(canvas);
            } else {
                canvas.drawRect(r, thumbPainter);
                if (vertical) {
                    canvas.drawLine(r.left, r.exactCenterY(), r.right, r.exactCenterY(), thumbLinePainter);
                } else {
                    canvas.drawLine(r.exactCenterX(), r.top, r.exactCenterX(), r.bottom, thumbLinePainter);
                }
            }
        }
        if (textToDisplay != null) {
            // ascent() is negative, so the text's top sits at the top padding, centred
            // horizontally.
            canvas.drawText(textToDisplay, getWidth() / 2f, getPaddingTop() - textPainter.ascent(), textPainter);
        }
    }

    /**
     * Keeps a slider's touches from the views around it (sliding panels, scrolling parents) and
     * puts it back to its rest position on a double tap: the middle, or the maximum for a slider
     * whose rest is full scale (a volume). It leaves the move itself to the slider.
     */
    public static class OnBlockingSliderTouchListener implements View.OnTouchListener {
        private final CrossSlider slider;
        private final GestureDetector gestureDetector;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        /**
         * restAtMax picks the maximum instead of the middle as the double-tap target.
         */
        public OnBlockingSliderTouchListener(Context context, final CrossSlider slider, final boolean restAtMax) {
            this.slider = slider;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (restAtMax) {
                        slider.goToMaxProgress();
                    } else {
                        slider.goToMidProgress();
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
                // Done on the touch listener as well, so parents are held off even when the slider
                // itself does not take the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            // True only when the detector handles the event, as on a double tap's second down.
            // That event then skips the slider's onTouchEvent, so the thumb does not also jump to
            // the finger. Every other event falls through to the slider. When the slider is
            // locked, the detector is not given the event at all.
            return !slider.userActionLocked && gestureDetector.onTouchEvent(event);
        }
    }
}
