/*
 * Draws a rotary knob whose value runs from 0 to 1; dragging vertically changes it, a double tap
 * resets it to 0.5, and it is kept in SharedPreferences under an optional key. Touches feed a
 * gesture detector whose scroll callback turns vertical movement into value changes through
 * updateState, which clamps the value and notifies the listener. The drawn angle is set only by
 * positionListener, which stores the value, saves it and redraws. onSizeChanged prerenders the
 * static parts into a bitmap, and onDraw adds the value arc and pointer at three quarters size
 * except while a finger is down.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.evlevan.crossdj.R;

public class Knob extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/**
	 * Pixels of vertical drag that cover the whole 0 to 1 range; ratio holds its inverse.
	 */
	private final float pxToFullDrag;

	private final float startAngle;
	private final float endAngle;

	public interface OnKnobChangeListener
	{
		public void valueChanged (Knob knob, float value);
	}

	private final String keySetting;
	private OnKnobChangeListener mListener = null;
	private SharedPreferences sharedPrefs;
	private int radiusThumb;
	private int centerPx;
	private float currentValue;
	private float currentAngle;
	private float previousY = 0f;
	private float ratio = 0;
	private RectF rectArc;

	Paint knobPainter = new Paint ();
	Bitmap knobBitmap;
	private boolean isZooming = false;
	private float spaceToTranslate;

	private GestureDetectorCompat mDetector;

	public Knob (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (!isInEditMode ())
		{
			mDetector = new GestureDetectorCompat (context, this);
			// Set the gesture detector as the double tap
			// listener.
			mDetector.setOnDoubleTapListener (this);
			mDetector.setIsLongpressEnabled (false);
		}
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences (context);
		TypedArray a = context.obtainStyledAttributes (attrs, R.styleable.Knob, defStyle, 0);
		pxToFullDrag = a.getDimension (4, 100 * context.getResources ()
				.getDisplayMetrics ().density);
		// Example: at the default of 100 dp with density 2, pxToFullDrag is 200, so a 50 px drag
		// upward adds 0.25.
		ratio = 1f / pxToFullDrag;
		keySetting = a.getString (1);
		startAngle = a.getFloat (5, -140f);
		endAngle = a.getFloat (0, 140f);
		a.recycle ();
	}

	public Knob (Context context, AttributeSet attrs)
	{
		this (context, attrs, 0);
	}

	public Knob (Context context)
	{
		this (context, null);
	}

	private void loadState ()
	{
		if (isInEditMode ()) return;

		if (keySetting != null)
		{
			// A missing saved value starts the knob at 0.5.
			float savedKnobValue = sharedPrefs.getFloat (keySetting, 0.5f);
			updateState (savedKnobValue);
		}
	}

	private void saveState ()
	{
		if (isInEditMode ()) return;

		if (keySetting != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit ();
			editor.putFloat (keySetting, currentValue);
			// commit writes synchronously on the calling thread.
			editor.commit ();
		}
	}

	protected void moveEvent (MotionEvent e2)
	{
		// The delta comes from previousY rather than the detector's distance, so previousY must be
		// set on ACTION_DOWN. Moving upward lowers y and so raises the value.
		final float deltaY = previousY - e2.getY ();
		previousY = e2.getY ();
		updateState (currentValue + (deltaY * ratio));
	}

	@Override
	public boolean onDown (MotionEvent e)
	{
		// Marks the knob as pressed, so onDraw drops its 0.75 scale and draws at full size until
		// ACTION_UP.
		isZooming = true;
		invalidate ();
		return false;
	}

	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onShowPress (MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp (MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		moveEvent (e2);
		return false;
	}

	@Override
	public void onLongPress (MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapConfirmed (MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTap (MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTapEvent (MotionEvent e)
	{
		// Called for the events of the second tap, so a double tap snaps the value to the center,
		// 0.5.
		updateState (0.5f);
		return false;
	}

	@Override
	protected void onDraw (Canvas canvas)
	{
		super.onDraw (canvas);
		if (getHeight () <= 0 || getWidth () <= 0) return;
		canvas.save ();
		// When not pressed, the content is shrunk to 0.75 and shifted by spaceToTranslate, which
		// centers it inside the h by h area.
		if (!isZooming)
		{
			canvas.translate (spaceToTranslate, spaceToTranslate);
			canvas.scale (0.75f, 0.75f);
		}

		// VALUE ARC
		knobPainter.setColor (0xFF595F69);
		knobPainter.setStyle (Paint.Style.FILL);
		// The value arc starts at 130 degrees like the background arc, with a sweep of
		// currentAngle + 140. An angle of -140 therefore sweeps nothing, and 140 sweeps the full
		// 280.
		canvas.drawArc (rectArc, 130, currentAngle + 140, true, knobPainter);

		canvas.drawBitmap (knobBitmap, 0, 0, null);

		// LINE
		float density = getContext ().getResources ().getDisplayMetrics ().density;
		knobPainter.setStyle (Paint.Style.STROKE);
		knobPainter.setStrokeWidth (3f * density);
		// The pointer runs from a point radiusThumb away to the center. Angle 0 points straight
		// up, and positive angles turn clockwise.
		canvas.drawLine ((float) (centerPx + radiusThumb * Math.sin (Math.toRadians (currentAngle))),
				(float) (centerPx - radiusThumb * Math.cos (Math.toRadians (currentAngle))), centerPx, centerPx,
				knobPainter);
		canvas.restore ();
	}

	@Override
	protected void onFinishInflate ()
	{
		super.onFinishInflate ();
		loadState ();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize (widthMeasureSpec);
		int height = MeasureSpec.getSize (heightMeasureSpec);

		// Reports 1.25 times the available size in each direction; for example, 200 becomes 250.
		float s = 1 + 0.25f;
		int pxS = (int) (width * s);
		int pxS2 = (int) (height * s);

		setMeasuredDimension (pxS, pxS2);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		if (w <= 0 || h <= 0) return;
		super.onSizeChanged (w, h, oldw, oldh);
		float density = getContext ().getResources ().getDisplayMetrics ().density;

		rectArc = new RectF (0, 0, h, h);

		// The static layers are drawn once per size into this h by h bitmap, so onDraw only adds
		// the parts that change. Only h is used, so the drawing stays square even when w differs.
		knobBitmap = Bitmap.createBitmap (h, h, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas (knobBitmap);

		knobPainter.setAntiAlias (true);
		knobPainter.setStyle (Paint.Style.FILL);
		centerPx = (h >> 1);
		// Example: h 200 at density 2 gives centerPx 100, radius (200-20)>>1 = 90 and radiusThumb
		// 84.
		float radius = (h - (int) (10 * density)) >> 1;
		radiusThumb = (int) (radius - 3 * density);

		// ARC BACKGROUND
		knobPainter.setColor (Color.argb (38, 255, 255, 255));
		bitmapCanvas.drawArc (rectArc, 130, 280, true, knobPainter);

		// KNOB
		knobPainter.setColor (0xFF000000);
		LinearGradient gradient = new LinearGradient (0, 0, 0, h, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
		knobPainter.setShader (gradient);
		bitmapCanvas.drawCircle (centerPx, centerPx, radius, knobPainter);
		knobPainter.setShader (null);
		knobPainter.setColor (Color.argb (238, 51, 55, 64));
		bitmapCanvas.drawCircle (centerPx, centerPx, radius, knobPainter);

		// center draggin mark
		Path path = new Path ();
		path.moveTo (centerPx, centerPx);
		knobPainter.setStyle (Paint.Style.FILL);
		int interval = centerPx / 2;
		path.moveTo (centerPx - interval, 15 * density);
		path.quadTo (centerPx, 0f, centerPx + interval, 15 * density);
		path.quadTo (centerPx, 3 * density, centerPx - interval, 15 * density);
		path.close ();
		knobPainter.setColor (0xFF595F69);
		knobPainter.setAlpha (130);
		bitmapCanvas.drawPath (path, knobPainter);
		path.reset ();
		path.moveTo (centerPx - interval, h - 15 * density);
		path.quadTo (centerPx, h, centerPx + interval, h - 15 * density);
		path.quadTo (centerPx, h - 3 * density, centerPx - interval, h - 15 * density);
		knobPainter.setAlpha (30);
		bitmapCanvas.drawPath (path, knobPainter);

		// Half of the quarter lost to the 0.75 scale; h 200 gives 25.
		spaceToTranslate = (h * 0.25f) / 2f;
	}

	public void updateState (float newValue)
	{
		// Values are clamped to 0..1 before the listener hears them; the angle is not updated
		// here.
		if (newValue > 1)
		{
			newValue = 1;
		}
		if (newValue < 0)
		{
			newValue = 0;
		}
		currentValue = newValue;
		if (mListener != null)
		{
			mListener.valueChanged (this, currentValue);
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		if (!isEnabled ()) return false;
		int eventAction = event.getAction ();
		switch (eventAction)
		{
			case MotionEvent.ACTION_DOWN:
				// Starting point for the deltas in moveEvent.
				previousY = event.getY ();
				break;
			case MotionEvent.ACTION_UP:
				isZooming = false;
				saveState ();
				invalidate ();
				break;
		}
		this.mDetector.onTouchEvent (event);
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	public void positionListener (double position)
	{
		// Saves only when the value actually differs, but always recomputes the angle. With the
		// default angles, a value of 0.5 gives 0.
		if (currentValue != (float) position)
		{
			currentValue = (float) position;
			saveState ();
		}

		currentAngle = startAngle + (this.currentValue * (endAngle - startAngle));
		postInvalidate ();
	}

	public void setOnKnobChangeListener (OnKnobChangeListener knobChangeListener)
	{
		this.mListener = knobChangeListener;
		// With a key set, the new listener hears the current value at once; after inflation, that
		// is the loaded saved value.
		if (keySetting != null) this.mListener.valueChanged (this, currentValue);
	}
}
