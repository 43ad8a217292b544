/*
 * Draws a round beat-sync meter for two decks, showing each deck's position within a bar of
 * mNumBeatsRepresented beats as a colored arc on its own concentric ring. The native player pushes
 * master downbeat, position and BPM values into the public listener methods. Each of those stores
 * its value and calls computeSyncMeterProgress, which turns the values into an angle and hands it
 * to setProgress or setSecondaryProgress, and those request a redraw. Listening follows the
 * session mode: it starts when a mode change is reported, is dropped before the next change and
 * restored after it. onSizeChanged must run before onDraw, because it fills the sizes and ring
 * bounds that drawing uses.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class SyncMeter extends View implements MixSession.ModeListener {


	public interface onSyncMeterSizeChangeListener {
		public void onSyncMeterSizeChanged(int newHeight);
	}

	private Paint mProgressPainter = new Paint();
	private Paint mSecondaryProgressPainter = new Paint();

	private Paint mBackgroundPainter = new Paint();
	private float mProgress = 0.0f;
	private float mSecondaryProgress = 0.0f;

	private boolean mIndeterminate = false;

	/**
	 * Latest values pushed by the engine for deck A (index 0) and deck B (index 1).
	 * computeSyncMeterProgress reads a deck's three values together, so any single update
	 * recomputes that deck's angle from its newest values.
	 */
	private double mMasterDownBeatA = 0;
	private double mMasterDownBeatB = 0;
	private double mCurrentBpmA = 0;
	private double mCurrentBpmB = 0;
	private double mCurrentPositionA = 0;
	private double mCurrentPositionB = 0;
	/**
	 * Number of beats that one full turn of a ring stands for; modeHasChanged also sends it to the
	 * engine as the sync mode.
	 */
	private int mNumBeatsRepresented = 4;

	/**
	 * Rectangles the two arcs are stroked along: the outer ring for deck A and the inner ring for
	 * deck B. calculateCircleBounds fills them.
	 */
	private RectF circleBounds = new RectF();
	private RectF secondCircleBounds = new RectF();

	/**
	 * Half and quarter of the padded height, set in onSizeChanged; the view lays itself out as a
	 * square with that height as its side.
	 */
	private int halfHeight;
	private int quarterHeight;
	private boolean isBeatmatcherMode = false;

	private boolean mDemoMode = false;
	private int colorBtn = 0xff000000;

	private Drawable pictoWave = getResources().getDrawable(R.drawable.picto_beatmatcher);
	private int mMarginBetweenCircle;
	private int mCircleSize;
	private Matrix pictoWaveMatrix;

	public SyncMeter(Context context) {
		this(context, null);
	}

	public SyncMeter(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SyncMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
		mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);


		setupPainters();

	}

	/**
	 * Paint strokes are centered on the bounds, so the outer ring is inset by one margin and the
	 * inner ring by two margins plus one stroke width, which leaves a gap between the rings. For
	 * example, with size 200, margin 4 and stroke 10, the outer bounds run 4..196 and the inner
	 * 18..182. In beatmatcher mode both rings fit into the top half, centered between
	 * quarterHeight and three quarterHeights.
	 */
	private void calculateCircleBounds(int size) {
		if (isBeatmatcherMode) {
			circleBounds.set(mMarginBetweenCircle + quarterHeight,
					mMarginBetweenCircle,
					quarterHeight * 3 - mMarginBetweenCircle,
					halfHeight - mMarginBetweenCircle);
			secondCircleBounds.set(mMarginBetweenCircle * 2 + mCircleSize + quarterHeight,
					mMarginBetweenCircle * 2 + mCircleSize,
					quarterHeight * 3 - (mMarginBetweenCircle * 2 + mCircleSize),
					halfHeight - (mMarginBetweenCircle * 2 + mCircleSize));
		} else {
			circleBounds.set(mMarginBetweenCircle,
					mMarginBetweenCircle,
					size - mMarginBetweenCircle,
					size - mMarginBetweenCircle);
			secondCircleBounds.set(mMarginBetweenCircle * 2 + mCircleSize,
					mMarginBetweenCircle * 2 + mCircleSize,
					size - (mMarginBetweenCircle * 2 + mCircleSize),
					size - (mMarginBetweenCircle * 2 + mCircleSize));
		}

	}

	private void computeSyncMeterProgress(int deckNumber) {
		double bpm;
		double position;
		double downBeat;

		if (deckNumber == 0) {
			position = mCurrentPositionA;
			downBeat = mMasterDownBeatA;
			bpm = mCurrentBpmA;
		} else {
			position = mCurrentPositionB;
			downBeat = mMasterDownBeatB;
			bpm = mCurrentBpmB;
		}

		// Factor that turns elapsed position into turns of the ring: with 120 BPM and 4 beats it
		// is 120 / 240000 = 0.0005.
		float beatsPerSec = (float) bpm / (float) (mNumBeatsRepresented * 60 * 1000);

		// While indeterminate the angles stay frozen; setProgress would drop the new values
		// anyway.
		if (isIndeterminate()) {
			return;
		}
		// Elapsed position since the downbeat, times the factor, gives turns, and only the
		// fractional part is kept. With the example factor, 3000 since the downbeat gives 1.5
		// turns, a fraction of 0.5, so 180 degrees. The int cast truncates toward zero, so a
		// position before the downbeat gives a negative fraction and a negative sweep: -0.25
		// becomes -90.
		double beatPosition = (position - downBeat) * (double) beatsPerSec;
		double beatLength = beatPosition - (int) beatPosition;
		float offsetPercentXP = 360 * (float) beatLength;

		// Deck 0 drives the outer arc; any other deck number drives the inner arc.
		if (deckNumber == 0) {
			setProgress(offsetPercentXP);
		} else {
			setSecondaryProgress(offsetPercentXP);
		}
	}

	/**
	 * The matrix is applied only between save and restore, so its scale and offset do not carry
	 * over into later drawing. A null matrix draws the drawable at its own bounds.
	 */
	private void drawPicto(Canvas canvas, Matrix pictoMatrix, Drawable pictoWave) {
		canvas.save();
		if (pictoMatrix != null) {
			canvas.concat(pictoMatrix);
		}
		pictoWave.draw(canvas);
		canvas.restore();
	}

	/**
	 * Scales the drawable uniformly so its larger side fits maxSizeOfPicto, then centers it in a
	 * size-by-size square; adding 0.5 before the int cast rounds the offsets. Example: a 48x24
	 * drawable with max 60 and size 200 gets scale min(1.25, 2.5) = 1.25, so it becomes 60x30 with
	 * offsets 70 and 85. It also sets the drawable's bounds to its intrinsic size, which drawPicto
	 * relies on.
	 */
	private Matrix generatePictoMatrix(int size, float maxSizeOfPicto, Drawable pictoDrawable) {
		int drawableHeight = pictoDrawable.getIntrinsicHeight();
		int drawableWidth = pictoDrawable.getIntrinsicWidth();
		pictoDrawable.setBounds(new Rect(0, 0, drawableWidth, drawableHeight));

		Matrix pictoMatrix = new Matrix();
		float fitToScale = Math.min(maxSizeOfPicto / drawableWidth, maxSizeOfPicto / drawableHeight);
		pictoMatrix.setScale(fitToScale, fitToScale);
		float dx = (size - (fitToScale * drawableWidth)) * 0.5f + 0.5f;
		float dy = (size - (fitToScale * drawableHeight)) * 0.5f + 0.5f;
		pictoMatrix.postTranslate((int) dx, (int) dy);
		return pictoMatrix;
	}

	private void invalidateOnUIThread() {
		// Progress setters and setPressed may run on any thread, but invalidate is allowed only on
		// the main thread, so other threads post the request instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Register to get original onScreen ticks from the native engine.
	 */
	private void registerNativeListeners() {
		{
			// master beat
			MixSession.getDjMixInstance().player().registerListener(0,
					IMixPlayer.ListenableParam.MASTERDOWNBEAT,
					"masterBeatListenerA", this);
			// Each string names the public method of this class that receives that value for the
			// given deck. These strings must stay in step with the masterBeatListener,
			// positionListener and bpmListener method names.
			MixSession.getDjMixInstance().player().registerListener(1,
					IMixPlayer.ListenableParam.MASTERDOWNBEAT,
					"masterBeatListenerB", this);

			// Register for Position
			MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.POSITION,
					"positionListenerA", this);
			MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.POSITION,
					"positionListenerB", this);

			// Register for BPM
			MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.BEATGRID_BPM,
					"bpmListenerA", this);
			MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.BEATGRID_BPM,
					"bpmListenerB", this);
		}
	}

	/**
	 * Deck arcs use the theme's player colors and a stroke width of mCircleSize, so mCircleSize
	 * must be loaded before this runs, as the constructor does. setSyncMeterForBeatMatcher sets
	 * the widths again when the size changes.
	 */
	private void setupPainters() {
		mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
		mProgressPainter.setStyle(Paint.Style.STROKE);
		mProgressPainter.setAntiAlias(true);
		mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
		mSecondaryProgressPainter.setStyle(Paint.Style.STROKE);
		mSecondaryProgressPainter.setAntiAlias(true);


		mProgressPainter.setStrokeWidth(mCircleSize);
		mSecondaryProgressPainter.setStrokeWidth(mCircleSize);

		mBackgroundPainter.setColor(Color.BLACK);
		mBackgroundPainter.setStyle(Paint.Style.FILL);
		mBackgroundPainter.setAntiAlias(true);
	}

	/**
	 * Stop getting this info from the native engine.
	 */
	private void unregisterNativeListeners() {
		{
			// Drops every listener this view holds on each deck, undoing all six registrations at
			// once.
			MixSession.getDjMixInstance().player().unRegisterListener(0, this);
			MixSession.getDjMixInstance().player().unRegisterListener(1, this);
		}
	}

	/**
	 * Engine callback: stores the new BPM and recomputes deck A's arc right away.
	 */
	public void bpmListenerA(double value) {
		mCurrentBpmA = value;
		computeSyncMeterProgress(0);
	}

	public void bpmListenerB(double value) {
		mCurrentBpmB = value;
		computeSyncMeterProgress(1);
	}

	public boolean isIndeterminate() {
		return mIndeterminate;
	}

	public void masterBeatListenerA(double value) {
		mMasterDownBeatA = value;
		computeSyncMeterProgress(0);
	}

	public void masterBeatListenerB(double value) {
		mMasterDownBeatB = value;
		computeSyncMeterProgress(1);
	}

	@Override
	public void modeHasChanged() {
		// Listeners are registered again for the new mode, and the engine is told how many beats
		// the rings represent.
		registerNativeListeners();
		MixSession.getDjMixInstance().engine().setSyncMode(mNumBeatsRepresented);
	}

	@Override
	public void modeWillChange() {
		// Stops listening before the switch; modeHasChanged registers again afterwards.
		unregisterNativeListeners();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Mode listening is tied to the window lifetime, and native listeners are registered only
		// when a mode change is reported.
		MixSession.registerModeListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		MixSession.unRegisterModeListener(this);
		super.onDetachedFromWindow();
	}

	@SuppressWarnings("JavaDoc")
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Density scales the small offset on the start angle and the closeness threshold below.
		// The padding translation makes every coordinate that follows relative to the padded
		// square.
		float xxdensity = this.getContext().getResources().getDisplayMetrics().density;
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());

		// The inner fill shows touch state: lighter grey when pressed, dark grey when selected,
		// black otherwise.
		if (isPressed()) {
			colorBtn = 0xff666666;
		} else {
			colorBtn = isSelected() ? 0xff333333 : 0xff000000;
		}

		// Demo mode draws fixed half-turn arcs in white, whatever the engine data.
		if (mDemoMode) {
			mProgressPainter.setColor(0xffffffff);
			mSecondaryProgressPainter.setColor(0xffffffff);
			mBackgroundPainter.setColor(0xff000000);
			canvas.drawCircle(halfHeight, halfHeight, halfHeight, mBackgroundPainter);
			mBackgroundPainter.setColor(colorBtn);
			canvas.drawCircle(halfHeight, halfHeight, halfHeight - secondCircleBounds.left, mBackgroundPainter);

			canvas.drawArc(circleBounds, -90 - xxdensity, 180, false, mProgressPainter);
			canvas.drawArc(secondCircleBounds, -90 - xxdensity, 180, false, mSecondaryProgressPainter);


		} else {
			// Both arcs close together: draw them in white
			if (Math.abs(mProgress - mSecondaryProgress) < 5.0f * xxdensity) {
				// Threshold example: at density 2 the arcs turn white when their angles differ by
				// less than 10 degrees. Otherwise each gets its player color back, which is needed
				// because the painters keep whatever color was last set.
				mProgressPainter.setColor(0xffffffff);
				mSecondaryProgressPainter.setColor(0xffffffff);
			} else {
				mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
				mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
			}

			// The beatmatcher layout draws only a small black disc in the top half behind the
			// rings, with no inner button fill and no picto.
			if (isBeatmatcherMode) {
				mBackgroundPainter.setColor(0xff000000);
				canvas.drawCircle(halfHeight, quarterHeight, quarterHeight - xxdensity, mBackgroundPainter);

				// Arcs start at the top (-90 degrees), nudged by density, and sweep clockwise by
				// the current angle.
				canvas.drawArc(circleBounds, -90 - xxdensity, mProgress, false, mProgressPainter);
				canvas.drawArc(secondCircleBounds, -90 - xxdensity, mSecondaryProgress, false, mSecondaryProgressPainter);
			} else {
				mBackgroundPainter.setColor(0xff000000);
				// Draws an outer black disc, then an inner disc in the touch-state color whose
				// radius is reduced by the inner ring's left inset.
				canvas.drawCircle(halfHeight, halfHeight, halfHeight, mBackgroundPainter);
				mBackgroundPainter.setColor(colorBtn);
				canvas.drawCircle(halfHeight, halfHeight, halfHeight - secondCircleBounds.left, mBackgroundPainter);

				canvas.drawArc(circleBounds, -90 - xxdensity, mProgress, false, mProgressPainter);
				canvas.drawArc(secondCircleBounds, -90 - xxdensity, mSecondaryProgress, false, mSecondaryProgressPainter);
				drawPicto(canvas, pictoWaveMatrix, pictoWave);
			}
		}
		canvas.restore();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the height counts: the padded height becomes the side of the square that everything
		// is laid out in, whatever the width.
		super.onSizeChanged(h, h, oldh, oldh);
		// Account for padding
		w = h - getPaddingTop() - getPaddingBottom();
		halfHeight = w >> 1;
		quarterHeight = w >> 2;
		calculateCircleBounds(w);
		// The picto size is the smaller of 30% of the side and the room left inside both rings.
		// Example: with side 200, margin 4 and stroke 10, the room is 200 - 24 - 40 = 136 and 30%
		// is 60, so the picto gets 60.
		float maxSizeForPillToFit = w - mMarginBetweenCircle * 6 - mCircleSize * 4;
		float maxSizeForPicto = w * 0.3f;
		maxSizeForPicto = maxSizeForPillToFit > maxSizeForPicto ? maxSizeForPicto : maxSizeForPillToFit;

		pictoWaveMatrix = generatePictoMatrix(w, maxSizeForPicto, pictoWave);
	}

	public void positionListenerA(double value) {
		mCurrentPositionA = value;
		computeSyncMeterProgress(0);
	}

	public void positionListenerB(double value) {
		mCurrentPositionB = value;
		computeSyncMeterProgress(1);
	}

	public void setDemoMode(boolean isDemoMode) {
		// Skips a redundant redraw when the mode is unchanged.
		if (isDemoMode == mDemoMode) {
			return;
		}
		mDemoMode = isDemoMode;
		invalidate();
	}

	/**
	 * Only gates later updates and does not redraw, so the arcs keep their last angles.
	 */
	public void setIndeterminate(boolean indeterminate) {
		mIndeterminate = indeterminate;
	}

	/**
	 * Both decks are recomputed at once from their stored values, so the arcs match the new beat
	 * count without waiting for the next engine update.
	 */
	public void setNumBeats(int num) {
		mNumBeatsRepresented = num;
		if (MixSession.getDjMixInstance() != null)
			MixSession.getDjMixInstance().engine().setSyncMode(num);
		computeSyncMeterProgress(0);
		computeSyncMeterProgress(1);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		invalidateOnUIThread();
	}

	/**
	 * Set's the current playback position.
	 *
	 * @param progress the current position in, between [0-360].
	 */
	public void setProgress(float progress) {
		// Shares the view's lock with onDraw, so an angle is never swapped in the middle of a
		// draw. An unchanged value returns early to avoid a needless redraw.
		synchronized (this) {
			if (mIndeterminate || mProgress == progress) {
				return;
			}

			//when progress reach maximum
			if (mProgress >= 360.0f) {
				mProgress = 0;
			}

			mProgress = progress;
			invalidateOnUIThread();
		}
	}

	/**
	 * Set's the current playback position.
	 *
	 * @param progress the current position in, between [0-360].
	 */
	public synchronized void setSecondaryProgress(float progress) {

		// Same rules as setProgress, applied to the inner ring.
		if (mIndeterminate || mSecondaryProgress == progress) {
			return;
		}

		//when progress reach maximum
		if (mSecondaryProgress >= 360.0f) {
			mSecondaryProgress = 0;
		}

		mSecondaryProgress = progress;
		invalidateOnUIThread();
	}

	public void setSyncMeterForBeatMatcher(boolean isBeatmatcher) {
		// Switching layouts reloads the margin (the smaller one in beatmatcher mode) and the
		// stroke width. The ring bounds are then recomputed from the current height only if the
		// view has already been laid out; otherwise onSizeChanged computes them later.
		if (isBeatmatcher == isBeatmatcherMode) {
			return;
		}
		isBeatmatcherMode = isBeatmatcher;
		if (isBeatmatcherMode) {
			mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncSmallMarginBetweenCircle);
			mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
		} else {
			mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
			mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
		}
		mProgressPainter.setStrokeWidth(mCircleSize);
		mSecondaryProgressPainter.setStrokeWidth(mCircleSize);
		int oldSize = getHeight() - getPaddingTop() - getPaddingBottom();
		if (oldSize > 0) {
			calculateCircleBounds(oldSize);
		}
	}
}
