/*
 * Draws a sampler pad as a rounded rectangle filled with a radial gradient between two colours.
 * The pad is shaded when pressed and outlined when playing or blinking, with pictograms for loop,
 * edit (copy, delete) and record modes. onBoundsChange places every pictogram and builds the
 * gradients that draw uses, so bounds must be set before the first draw. Callers switch modes
 * through the setters, and BlinkingCentral drives blinking through doBlink and finishTransition,
 * which set mBlinkingMode and redraw.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.R;

public class SamplerPadDrawable extends Drawable implements BlinkingCentral.BlinkingClient {

    /**
     * Matched against the incoming state set in onStateChange to track pressing.
     */
    private static final int[] pressedStateSet = {android.R.attr.state_pressed};
    private Paint colorBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Paint shadowPressedBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Paint borderBgPainter = new Paint();

    // -1: not blinking, 0: blink phase off, 1: blink phase on
    private int mBlinkingMode = -1;

	/**
	 * One outline shared by the fill, the pressed shade and the border, set in onBoundsChange.
	 */
	RectF roundedRect = new RectF();

    boolean isPressed = false;
    private boolean isInEditMode = false;
    private boolean isDrawingActiveLoop = false;
    private boolean isInRecordMode = false;
    private boolean isInDraggableMode = false;
    private boolean isPlaying = false;

	Drawable loopDrawableOn;
	Drawable loopDrawableOff;
	Drawable copyDrawable;
	Drawable deleteDrawable;
	Drawable recordModeDrawableOn, recordModeDrawableOff;
	Drawable colourChooserDrawable;
    Drawable realPadBackground;

	float radiusX;
	float radiusY;

	int startColor;
	int endColor;
	private int paddingEditPicto = 0;
	private float dp;

    @Override
    public void finishTransition() {
        // Leaving blink mode makes the border follow the playing flag alone again.
        mBlinkingMode = -1;
        invalidateSelf();
    }

    public SamplerPadDrawable(Resources resources) {
        loopDrawableOn = resources.getDrawable(R.drawable.picto_pad_loop_on);
        loopDrawableOff = resources.getDrawable(R.drawable.picto_pad_loop_off);
        copyDrawable = resources.getDrawable(R.drawable.picto_pad_copy);
        deleteDrawable = resources.getDrawable(R.drawable.picto_pad_delete);
        realPadBackground = resources.getDrawable(R.drawable.btn_sampler_pad);

        recordModeDrawableOn = resources.getDrawable(R.drawable.picto_pad_micro_off);
        recordModeDrawableOff = resources.getDrawable(R.drawable.picto_pad_micro_on);
        colourChooserDrawable = resources.getDrawable(R.drawable.picto_pad_colour_chooser);
        paddingEditPicto = resources.getDimensionPixelSize(R.dimen.padding_picto_pad);
        // Corner radii and border width scale with density: at density 2 the corners are 12 px and
        // the border 6 px wide.
        dp = resources.getDisplayMetrics().density;
		radiusX = radiusY = 6f*dp;
        borderBgPainter.setStrokeWidth(dp * 3);
        borderBgPainter.setStyle(Paint.Style.STROKE);
        // These are the default gradient colours; setColors replaces them.
        startColor = 0xFF5EDAFE;
		endColor = 0xFF3EAAE0;

    }

    @Override
    public void doBlink(boolean on) {
        // Phase on draws the border; phase off hides it, even while playing.
        mBlinkingMode = on ? 1 : 0;
        invalidateSelf();
    }

    @Override
	public int getOpacity() {
		return 0;
	}


    @Override
    public boolean isStateful() {
        // Reporting itself stateful makes the framework pass view states to onStateChange, which
        // is how the pressed look is tracked.
        return true;
    }

    @Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int intW, intH;

        intW = loopDrawableOff.getIntrinsicWidth();
        intH = loopDrawableOff.getIntrinsicHeight();
        // Pictograms use their intrinsic size, inset by paddingEditPicto: loop at bottom-left,
        // copy at top-left, delete at top-right, colour chooser at bottom-right, record centred.
        // Both loop icons share loopDrawableOff's size.
        loopDrawableOff.setBounds(paddingEditPicto, bounds.bottom - intH - paddingEditPicto, paddingEditPicto + intW, bounds.bottom - paddingEditPicto);

        loopDrawableOn.setBounds(paddingEditPicto, bounds.bottom - intH - paddingEditPicto, paddingEditPicto + intW, bounds.bottom - paddingEditPicto);

        intW = copyDrawable.getIntrinsicWidth();
        intH = copyDrawable.getIntrinsicHeight();
        copyDrawable.setBounds(paddingEditPicto, paddingEditPicto, paddingEditPicto + intW, paddingEditPicto + intH);

        intW = deleteDrawable.getIntrinsicWidth();
        intH = deleteDrawable.getIntrinsicHeight();
        deleteDrawable.setBounds(bounds.right - intW - paddingEditPicto, paddingEditPicto, bounds.right - paddingEditPicto, paddingEditPicto + intH);

        intW = colourChooserDrawable.getIntrinsicWidth();
        intH = colourChooserDrawable.getIntrinsicHeight();
        colourChooserDrawable.setBounds(bounds.right - intW - paddingEditPicto, bounds.bottom - intH - paddingEditPicto, bounds.right - paddingEditPicto, bounds.bottom - paddingEditPicto);

        intW = recordModeDrawableOn.getIntrinsicWidth();
        intH = recordModeDrawableOn.getIntrinsicHeight();
        // Both record icons use recordModeDrawableOn's size, so either state occupies the same
        // box.
        recordModeDrawableOff.setBounds(bounds.centerX() - intW / 2, bounds.centerY() - intH / 2, bounds.centerX() + intW / 2, bounds.centerY() + intH / 2);
        recordModeDrawableOn.setBounds(bounds.centerX() - intW / 2, bounds.centerY() - intH / 2, bounds.centerX() + intW / 2, bounds.centerY() + intH / 2);

        // The fill is centred on the pad with a radius of half the width. The pressed shade is a
        // vertical black gradient, more opaque at the top than at the bottom.
        colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
        shadowPressedBgPainter.setShader(new LinearGradient(bounds.exactCenterX(), 0.0f, bounds.exactCenterX(), bounds.bottom, 0x55000000, 0x11000000, Shader.TileMode.CLAMP));

        // The 2 dp inset on each side keeps the 3 dp border stroke, which is centred on the
        // outline, inside the bounds.
        roundedRect.set(2 * dp, 2 * dp, bounds.width() - 2 * dp, bounds.height() - 2 * dp);
        borderBgPainter.setColor(startColor);
        borderBgPainter.setColorFilter(new PorterDuffColorFilter(0xFFAAAAAA, PorterDuff.Mode.OVERLAY));

    }

	@Override
	protected boolean onStateChange(int[] stateSet) {
		if(StateSet.stateSetMatches(pressedStateSet, stateSet)){
			isPressed = true;
		}else{
			isPressed = false;
		}
        // Redraws only once bounds exist; returning true reports that any state change may alter
        // the appearance.
        if (!getBounds().isEmpty()) invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
        canvas.drawRoundRect(roundedRect, radiusX, radiusY, colorBgPainter);
        if (isPressed) canvas.drawRoundRect(roundedRect, radiusX, radiusY, shadowPressedBgPainter);
        // With mBlinkingMode 1 the border is drawn; with 0 it is not, even while playing; with -1
        // it is drawn only while playing.
        if ((isPlaying && (mBlinkingMode < 0)) || mBlinkingMode > 0) {
            canvas.drawRoundRect(roundedRect, radiusX, radiusY, borderBgPainter);
        }

		if (isDrawingActiveLoop) loopDrawableOn.draw(canvas);
		
		if (isInEditMode) {
			// In edit mode the unlit loop icon fills the same spot as the lit one, but only when
			// the lit one is not already drawn.
			if(!isDrawingActiveLoop)loopDrawableOff.draw(canvas);
			copyDrawable.draw(canvas);
			deleteDrawable.draw(canvas);
		}
		
		if (isInRecordMode) {
            // In record mode the centred icon swaps with the pressed state.
            if (isPressed) recordModeDrawableOn.draw(canvas);
            else recordModeDrawableOff.draw(canvas);

        }

	}

    public void setColors(int[] colors) {
        if (colors.length < 2 && colors[0] > 0) return;
        startColor = colors[0];
        endColor = colors[1];

        // Rebuilds the fill shader and border colour at once only when bounds are set; otherwise
        // the next onBoundsChange uses the stored colours.
        Rect bounds = getBounds();
        if (!bounds.isEmpty()) {
            colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
            borderBgPainter.setColor(startColor);
        }
        invalidateSelf();
    }

	public void setEditMode(boolean isEditing) {
		if (isInEditMode != isEditing) {
			isInEditMode = isEditing;
			invalidateSelf();
		}
	}

	public void setRecordMode(boolean isRecording) {
		if (isInRecordMode != isRecording) {
			isInRecordMode = isRecording;
			invalidateSelf();
		}

	}

	public void setShouldDrawActiveLoop(boolean isDrawingActiveLoop) {
		if (this.isDrawingActiveLoop != isDrawingActiveLoop) {
			this.isDrawingActiveLoop = isDrawingActiveLoop;
		}
	}

	public void setDragEventMode(boolean isDraggableMode) {
		if (this.isInDraggableMode != isDraggableMode) {
			this.isInDraggableMode = isDraggableMode;
            if (this.isInDraggableMode) {
                // While draggable, the fill is lightened toward the start colour; the filter is
                // cleared when draggable mode ends.
                colorBgPainter.setColorFilter(new PorterDuffColorFilter(startColor, PorterDuff.Mode.LIGHTEN));
            }
            else {
                colorBgPainter.setColorFilter(null);
            }
			invalidateSelf();
		}

	}

    public void setPlayingState(boolean playing) {
        if (isPlaying != playing) isPlaying = playing;
    }
}
