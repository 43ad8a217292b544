/*
 * Draws a numbered marker for a track: a stem 2 dp wide spanning the track height, with a square
 * holding the number at its top or bottom. computeSize builds the shape and sets the bounds height
 * from the track height, then setLocator and changePositionLocator place it horizontally by
 * turning a normalised position into pixels. The bounds also store the size, because the intrinsic
 * width and height are read back from them, so computeSize must run before positioning or the
 * width is 0. draw paints only while the marker is set, whereas drawAt paints at a given x
 * regardless.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class LocatorDrawable extends Drawable {

    private Paint locatorPainter;
    private TextPaint textPainter;
    String number;

    Path locatorPath;

    /**
     * A value of -1 means no position has been set; changePositionLocator does nothing in that
     * case.
     */
    double positionNormalized;
    boolean isSet;

    int sizeSquare;

    float dp;
    float borderWidth;

    float textLeft;
    float textTop;

    public LocatorDrawable(float density, int number) {
        this.locatorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.locatorPath = new Path();
        this.positionNormalized = -1;
        this.isSet = false;
        this.number = number+"";

        this.dp = density;

        this.borderWidth = density;
        locatorPainter.setStrokeWidth(density);

        textPainter.setColor(Color.BLACK);
    }

    /**
     * Recomputes the pixel position for a new track length, keeping the normalised value. For
     * example, 0.25 * 800 = 200, and with borderWidth 1 the left edge becomes 199.
     */
    public void changePositionLocator(int tracklength) {
        if (!this.isSet || this.positionNormalized < 0)
            return;
        int heightLocator = getIntrinsicHeight();
        int posLocator = (int) (this.positionNormalized * tracklength);
        int widthLocator = getIntrinsicWidth();
        this.setBounds((int) (posLocator - this.borderWidth), 0,
                (int) (posLocator - this.borderWidth + widthLocator), heightLocator);
    }

    public void computeSize(int trackHeight, boolean squareAtBottom) {
        // The square side is a third of the track height but never less than 9 dp; with track 60
        // and dp 2, max(18, 20) gives 20.
        this.sizeSquare = Math.max((int) (9*dp), trackHeight/3);
        float leftLoc = getBounds().left;
        // Keeps the current left edge, so resizing does not move a marker that is already placed.
        this.setBounds((int) (leftLoc), 0, (int) (leftLoc + this.sizeSquare), trackHeight);

        // The text fits inside the square minus a border and a dp on each side; 20 - 2 * (2 + 2)
        // gives 12.
        textPainter.setTextSize(this.sizeSquare-(this.borderWidth+this.dp)*2);
        Paint.FontMetrics fontMetrics = textPainter.getFontMetrics();

        locatorPath.setFillType(Path.FillType.EVEN_ODD);
        textPainter.setTextAlign(Paint.Align.CENTER);

        // Square at the top: the outline runs down the stem to dp past the track bottom, then back
        // up around the square from 0 to sizeSquare. textLeft uses integer division.
        if(!squareAtBottom) {
            textLeft = sizeSquare/2;
            // The baseline sits at the square's centre, moved down by the font descent and the
            // border width.
            textTop = sizeSquare/2 + fontMetrics.descent + borderWidth;

            locatorPath.reset();
            locatorPath.moveTo(0, 0);
            locatorPath.lineTo(0, dp+trackHeight);
            locatorPath.lineTo(2*dp, trackHeight + dp);
            locatorPath.lineTo(2*dp, sizeSquare);
            locatorPath.lineTo(sizeSquare, sizeSquare);
            locatorPath.lineTo(sizeSquare, 0);
            locatorPath.lineTo(0, 0);
        } else {
            textLeft = sizeSquare / 2;
            textTop = trackHeight - sizeSquare / 2 + borderWidth +fontMetrics.descent;

            locatorPath.reset();
            locatorPath.moveTo(0, trackHeight);
            locatorPath.lineTo(0, -dp);
            locatorPath.lineTo(2 * dp, -dp);
            locatorPath.lineTo(2 * dp, trackHeight - sizeSquare);
            locatorPath.lineTo(sizeSquare, trackHeight - sizeSquare);
            locatorPath.lineTo(sizeSquare, trackHeight);
            locatorPath.lineTo(0, trackHeight);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if(!isSet)
            return;
        canvas.save();
        // The path is built in local coordinates, so the canvas is moved to the bounds' origin and
        // restored afterwards.
        canvas.translate(getBounds().left, getBounds().top);

        // Fills white, then strokes the same path in black with the same paint, whose stroke width
        // is the density.
        locatorPainter.setStyle(Paint.Style.FILL);
        locatorPainter.setColor(Color.WHITE);
        canvas.drawPath(locatorPath, locatorPainter);

        locatorPainter.setStyle(Paint.Style.STROKE);
        locatorPainter.setColor(Color.BLACK);
        canvas.drawPath(locatorPath, locatorPainter);

        canvas.drawText(number, textLeft, textTop, textPainter);
        canvas.restore();
    }

    /**
     * Same drawing as draw, but the x offset comes from the caller rather than bounds.left, and
     * isSet is not checked.
     */
    public void drawAt(Canvas canvas, float displacementX) {
        canvas.save();
        canvas.translate(displacementX, getBounds().top);

        locatorPainter.setStyle(Paint.Style.FILL);
        locatorPainter.setColor(Color.WHITE);
        canvas.drawPath(locatorPath, locatorPainter);

        locatorPainter.setStyle(Paint.Style.STROKE);
        locatorPainter.setColor(Color.BLACK);
        canvas.drawPath(locatorPath, locatorPainter);

        canvas.drawText(number, textLeft, textTop, textPainter);
        canvas.restore();
    }

    /**
     * Reports the current bounds size, which computeSize and the positioning methods set.
     */
    @Override
    public int getIntrinsicHeight() {
        return getBounds().bottom - getBounds().top;
    }

    @Override
    public int getIntrinsicWidth() {
        return getBounds().right - getBounds().left;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void removeLocator() {
        // Hides the marker but keeps positionNormalized.
        this.isSet = false;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter affect only the marker paint, not the number text.
        locatorPainter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        locatorPainter.setColorFilter(colorFilter);
    }

    /**
     * Marks the marker as set and places it the same way as changePositionLocator, but keeps the
     * product as a double until the final cast.
     */
    public void setLocator(double timePosNormalized, int tracklength) {
        this.isSet = true;
        this.positionNormalized = timePosNormalized;
        double posLocator = this.positionNormalized * tracklength;
        int widthLocator = getIntrinsicWidth();
        int heightLocator = getIntrinsicHeight();
        this.setBounds((int) (posLocator - borderWidth), 0, (int) (posLocator - borderWidth + widthLocator), heightLocator);
    }
}
