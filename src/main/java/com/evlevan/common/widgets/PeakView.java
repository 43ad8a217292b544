/*
 * The peak strip under a deck's title: the whole track's peaks, one byte (0..255, unsigned) per
 * 5 ms, drawn as bars from the middle line across the view's width. The engine's peak arrays
 * arrive off the UI thread while the analysis runs (analysisDone false) and once it is done.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PeakView extends View {

    private final Paint peakPainter = new Paint();
    private volatile byte[] peaks;

    public PeakView(Context context) {
        this(context, null);
    }

    public PeakView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeakView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        peakPainter.setColor(0xFFFFFFFF);
    }

    public void setPeakColor(int color) {
        peakPainter.setColor(color);
        invalidate();
    }

    public void resetPeak() {
        peaks = null;
        postInvalidate();
    }

    public void preLoadPeakPoints(byte[] peakPoints, boolean analysisDone) {
        peaks = peakPoints == null ? null : peakPoints.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final byte[] points = peaks;
        final int left = getPaddingLeft();
        final int width = getWidth() - left - getPaddingRight();
        if (points == null || points.length == 0 || width <= 0) return;
        final float middle = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final float halfHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int x = 0; x < width; x++) {
            // the highest peak among the points that fall in this column
            final int from = (int) ((long) x * points.length / width);
            final int to = Math.max(from + 1, (int) ((long) (x + 1) * points.length / width));
            int peak = 0;
            for (int i = from; i < to && i < points.length; i++) {
                peak = Math.max(peak, points[i] & 0xFF);
            }
            if (peak == 0) continue;
            final float h = halfHeight * peak / 255f;
            canvas.drawRect(left + x, middle - h, left + x + 1, middle + h, peakPainter);
        }
    }
}
