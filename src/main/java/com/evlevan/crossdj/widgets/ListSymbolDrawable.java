/*
 * Draws a list icon made of numberOfLines filled white bars spread evenly over its bounds, with
 * the first bar flush at the top and the last flush at the bottom. All geometry is rebuilt into
 * one Path whenever the bounds change, and draw only fills that path.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ListSymbolDrawable extends Drawable {

    int numberOfLines = 3;
    int spaceRatio = 3; // gap between lines relative to the line thickness

    Paint linePainter;
    Path mPath;

    public ListSymbolDrawable() {
        linePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePainter.setColor(Color.WHITE);
        linePainter.setStyle(Paint.Style.FILL);

        mPath = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, linePainter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int height = bounds.bottom - bounds.top;
        // Distance between bar centres. With height 30 and 3 lines, lineGap is 15 and lineWidth is
        // 15 / 4 = 3, because integer division happens before the float conversion. numberOfLines
        // must be at least 2 or this divides by zero.
        int lineGap = height / (numberOfLines - 1);
        float lineWidth = lineGap / (spaceRatio + 1);

        mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.addRect(0, 0, bounds.width(), lineWidth, Path.Direction.CW);

        // Middle bars are centred on multiples of lineGap, extending half a bar thickness above
        // and below.
        for (int lineNum = 1; lineNum < numberOfLines - 1; ++lineNum) {
            mPath.addRect(0, lineNum * lineGap - lineWidth / 2, bounds.width(),
                    lineNum * lineGap + lineWidth / 2, Path.Direction.CW);
        }
        mPath.addRect(0, height - lineWidth, bounds.width(), height, Path.Direction.CW);
        // The path is built from the origin and then shifted to the bounds' top-left corner.
        mPath.offset(bounds.left, bounds.top);
    }


    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }
}
