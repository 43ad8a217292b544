/*
 * A pad button that keeps empty, playing and looping flags. It mirrors the playing, looping and
 * blinking states onto its background when that background is a SamplerPadDrawable. The setters
 * may be called from any thread: the drawable is updated directly, and the redraw is requested
 * with invalidate on the main thread or postInvalidate from other threads.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.evlevan.crossdj.BlinkingCentral;

public class PadButton extends Button {

	public PadButton(Context context) {
		super(context);
	}

	public PadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean emptyPad = true;
	private boolean padPlaying = false;
	private boolean padLooping = false;

	public boolean isEmpty() {
		return emptyPad;
	}

	public void setEmpty(boolean bEmptyPad) {
		emptyPad = bEmptyPad;
	}
	
	public boolean isLooping() { return padLooping; }
	
	public boolean isPlaying() { return padPlaying; }

	public void setPlaying(boolean bPlaying) {
		padPlaying = bPlaying;
		final Drawable background = getBackground();
		// The flag is stored even when the background is some other drawable; only the visual
		// update is skipped.
		if (!(background instanceof SamplerPadDrawable)) {
			return;
		}
		((SamplerPadDrawable) background).setPlayingState(bPlaying);
		// invalidate may only be called on the UI thread, so other threads use postInvalidate to
		// schedule the redraw there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}
	
	public void setLooping(boolean bLooping) {
		padLooping = bLooping;
		final Drawable backgound = getBackground();
		if (!(backgound instanceof SamplerPadDrawable)) {
			return;
		}
		((SamplerPadDrawable) backgound).setShouldDrawActiveLoop(bLooping);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	public void setBlink(boolean blinking) {
		if (!(getBackground() instanceof SamplerPadDrawable)) {
			return;
		}
		SamplerPadDrawable backgound = (SamplerPadDrawable) getBackground();
		if (blinking) {
			// Starting a blink registers the drawable itself with BlinkingCentral as a fast
			// client, and stopping unregisters it.
			BlinkingCentral.blinkingCentral.registerFastClient(backgound);
		} else {
			BlinkingCentral.blinkingCentral.unRegisterClient(backgound);
		}

	}

	public void resetPadState() {
		setLooping(false);
		setPlaying(false);
	}

}
