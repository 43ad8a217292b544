/*
 * Shows a touch-style effect pad. A cached grid bitmap is drawn as the background, and when the
 * effect is on or a preview position is enabled, a glowing circle is drawn at the current
 * position. Callers feed normalized positions through positionListener and the on/off state
 * through fxEnabledListener, and these redraw through the UI thread. Integer.MIN_VALUE in
 * centerX/centerY means there is no position to show. setPlayerIdx builds the circle bitmap that
 * onDraw needs, so it must run before any position is drawn.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;

public class FxSurfaceView extends View {
	private Bitmap gridBitmap;

	private Bitmap circleBitmap;

	private Paint linePainter = new Paint();
	private Paint strokePainter = new Paint();
	private Paint borderPainter = new Paint();
	private Paint gradientPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int playerIdx;

	/**
	 * The sentinel is negative, so the checks for values below zero also treat "no position" as
	 * unset.
	 */
	private float centerY = Integer.MIN_VALUE;
	private float centerX = Integer.MIN_VALUE;

	public FxSurfaceView(Context context) {
		this(context, null);
	}

	public FxSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FxSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		float density = context.getResources().getDisplayMetrics().density;

		linePainter.setStyle(Paint.Style.STROKE);
		linePainter.setStrokeWidth(2 * density);
		linePainter.setColor(Color.WHITE);

		strokePainter.setStrokeWidth(2* density);
		strokePainter.setColor(Color.BLACK);
		strokePainter.setAlpha(92);

		borderPainter.setStrokeWidth(density);
		borderPainter.setColor(0xFF595F69);
		borderPainter.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Builds a 64dp square sprite with the circle at its centre. A 13dp disc is filled with a pad
	 * gradient and outlined in the player color, and a thicker 26dp ring surrounds it. It also
	 * sets up a halo gradient from the player color to transparent, with radius 64dp (twice the
	 * 32dp centre). The mask 0xAA caps the alpha byte, so an opaque color starts at alpha 170.
	 */
	private void createCircleBitmap(){
		float density = getContext().getResources().getDisplayMetrics().density;
		int circleBitmapSize = (int) (64 * density);
		circleBitmap = Bitmap.createBitmap(circleBitmapSize, circleBitmapSize, Bitmap.Config.ARGB_8888);
		Canvas circleCanvas = new Canvas(circleBitmap);
		float centerX = circleBitmap.getWidth() / 2;
		float centerY = circleBitmap.getHeight() / 2;
		Paint circleBitmapPainter = new Paint();
		circleBitmapPainter.setAntiAlias(true);
		circleBitmapPainter.setShader(new RadialGradient(centerX, centerY, 16 * density, ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP));
		circleCanvas.drawCircle(centerX, centerY, 13 * density, circleBitmapPainter);

		circleBitmapPainter.setShader(null);
		circleBitmapPainter.setStyle(Paint.Style.STROKE);
		circleBitmapPainter.setStrokeWidth(1 * density);
		circleBitmapPainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
		circleCanvas.drawCircle(centerX, centerY, 13 * density, circleBitmapPainter);
		circleBitmapPainter.setStrokeWidth(2 * density);
		circleCanvas.drawCircle(centerX, centerY, 26 * density, circleBitmapPainter);

		Shader circleBitmapGradient = new RadialGradient(centerX, centerY, centerX * 2, ThemeUtils.getPlayerColor(playerIdx) & 0xAAFFFFFF, 0, Shader.TileMode.CLAMP);
		gradientPainter.setShader(circleBitmapGradient);
		gradientPainter.setAlpha(160);
	}

	/**
	 * Reuses the bitmap when its size already matches, so only real size changes redraw the grid.
	 */
	private void createGridBitmap(int width, int height){
		if (gridBitmap!=null && gridBitmap.getWidth()==width && gridBitmap.getHeight()==height)
			return;

		gridBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas gridCanvas = new Canvas(gridBitmap);

		float density = getContext().getResources().getDisplayMetrics().density;
		float eachSquareSize = 6 * density;

		//Draw grid lines
		strokePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		for (float x = 0; x < getWidth(); x+= eachSquareSize) {
			gridCanvas.drawLine(x, 0, x, getHeight(), strokePainter);
		}
		for (float y = 0; y < getHeight(); y+= eachSquareSize) {
			gridCanvas.drawLine(0, y, getWidth(), y, strokePainter);
		}
		RectF rect = new RectF(
				density,
				density,
				getWidth() - density,
				getHeight() - density);
		float cornerRadius = 5 * density;

		//Draw border
		gridCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPainter);
		// From here the same border paint erases instead of drawing, clearing a thin band along
		// the outer rounded outline and along the straight edges.
		borderPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		//Clear along the rounded outline of the whole view
		gridCanvas.drawRoundRect(new RectF(
				0,
				0,
				getWidth(),
				getHeight()),
				cornerRadius,
				cornerRadius,
				borderPainter);


		//Clear along the rectangular edge of the whole view
		gridCanvas.drawRect(
				new RectF(0, 0, getWidth(), getHeight()),
				borderPainter);

		// The paint is reused on later rebuilds, so its normal drawing mode must be restored.
		borderPainter.setXfermode(null);

	}


	/**
	 * Treats a two-value array as normalized x and y, with y measured from the bottom. For
	 * example, {0.25, 0.8} on a 400x200 view gives centerX 100 and centerY 40. Before layout the
	 * size falls back to 1, which keeps the raw fractions; onSizeChanged later turns them into
	 * pixels.
	 */
	public void positionListener(float[] positions, int count) {
		if (count == 2 && isFxOn) {
			int worldWidth = getWidth() <= 0 ? 1 : getWidth();
			int worldHeight = getHeight() <= 0 ? 1 : getHeight();
			centerX = positions[0] * worldWidth;
			centerY = (1.0f - positions[1]) * worldHeight;
			sendInvalidateOnUIThread();
		}
	}
	/**
	 * invalidate must run on the UI thread, so this posts it through the Activity, or uses
	 * postInvalidate, which works from any thread.
	 */
	private void sendInvalidateOnUIThread() {
		if(getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		} else {
			postInvalidate();
		}
	}

	public void getXY(Float x, Float y){
		int worldWidth = getWidth() > 0 ? getWidth() : 1;
		int worldHeight = getHeight() > 0 ? getHeight() : 1;
	}

	private boolean isFxOn = false;
	private boolean mShowFakePosition;

	public void fxEnabledListener(int on) {
		isFxOn = on != 0;
		sendInvalidateOnUIThread();
	}

	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;
		createCircleBitmap();
		linePainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
	}

	public boolean getFxState() {
		return isFxOn;
	}

	public void resetCoordinates() {
		centerX = Integer.MIN_VALUE;
		centerY = Integer.MIN_VALUE;
		postInvalidate();
	}

	/**
	 * When the preview is on, it fills in any missing coordinate at 75% across and 25% down.
	 * Otherwise it rescales an existing position. For example, a width going from 200 to 400 moves
	 * centerX from 50 to 100. With an old size of 0 the factor is the new size itself, which turns
	 * a fraction stored before layout into pixels.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w > 0 && h > 0){
			createGridBitmap(w, h);
			if (mShowFakePosition){
				if (centerX < 0){
					centerX = w * 0.75f;
				}
				if (centerY < 0){
					centerY = h * 0.25f;
				}
			} else if (centerX >= 0 && centerY >= 0){
				float scaleX = oldw != 0 ? ((float) w) / ((float) oldw) : w;
				float scaleY = oldh != 0 ? ((float) h) / ((float) oldh) : h;

				centerX *= scaleX;
				centerY *= scaleY;
			}
			postInvalidate();

		}
	}

	/**
	 * Frees both bitmaps. The grid comes back on the next size change and the circle on the next
	 * setPlayerIdx.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (gridBitmap!=null){
			gridBitmap.recycle();
			gridBitmap = null;
		}
		if (circleBitmap!=null){
			circleBitmap.recycle();
			circleBitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (gridBitmap!=null)
			canvas.drawBitmap(gridBitmap, 0,0, null);

		if (!isFxOn && !mShowFakePosition)
			return;

		// Only happens when no position has been reported, or after resetCoordinates or turning
		// off the preview.
		if (centerX == Integer.MIN_VALUE || centerY == Integer.MIN_VALUE)
			return;
		float circleBitmapWidth = circleBitmap.getWidth();
		float circleBitmapHeight = circleBitmap.getHeight();

		canvas.save();
		canvas.translate(centerX - circleBitmapWidth/2f, centerY - circleBitmapHeight/2f);
		canvas.drawBitmap(circleBitmap, 0,0, null);
		// drawPaint fills the whole clip with the halo. Because of the translation, the halo's
		// gradient centre lines up with the circle.
		canvas.drawPaint(gradientPainter);
		canvas.restore();
	}
	/**
	 * Turning the preview on before the view has a size returns without redrawing. The flag is
	 * still set, so onSizeChanged places the point later. Turning it off also clears any real
	 * position.
	 */
	public void setFakePosition(boolean isTrue){
		if (mShowFakePosition == isTrue) return;
		mShowFakePosition = isTrue;
		if (mShowFakePosition){
			if (getWidth()>0 && getHeight()>0){
				if (centerX < 0){
					centerX = getWidth() * 0.75f;
				}
				if (centerY < 0){
					centerY = getHeight() * 0.25f;
				}
			} else {
				return;
			}
		} else {
			centerX = Integer.MIN_VALUE;
			centerY = Integer.MIN_VALUE;
		}
		invalidate();
	}

}
