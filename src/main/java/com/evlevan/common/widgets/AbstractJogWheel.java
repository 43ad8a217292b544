package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 A widget that serve as an interface for the jog audio
 */
public abstract class AbstractJogWheel extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		MixSession.ModeListener, CurrentMedia.Listener, MixMediaLoader.Listener {

	private static double JOG_WHEEL_MS_PER_DEGREE = 8;
	private static double JOG_WHEEL_MS_PER_FULL_REVOLUTION = JOG_WHEEL_MS_PER_DEGREE * 360;

	protected int size;

	// DJ skins support

	// When true, the pitch listener is registered so the tempo can be displayed
	protected boolean displayTempo = false;
	protected boolean managePitch = false;
	protected boolean manageBend = false;

	protected boolean notifyTouchOnEmptyDeck = false;

	public boolean disableTouch = false;
	protected int PlayerIdx = -1;

	Rect vinylZone = new Rect();

	protected String pitchValueStr = "0.0%";

	protected final PointF wheelCenter = new PointF();
	protected float absoluteDiscRotation = 0;
	private boolean mutePositionListener = false;

	public AbstractJogWheel(Context context) {
		this(context, null);
	}

	public AbstractJogWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(touchListenner);
		if (!isInEditMode()) {
			mDetector = new GestureDetectorCompat(context, this);
			mDetector.setOnDoubleTapListener(this);
			mDetector.setIsLongpressEnabled(false);
		}
	}

	/**
	 * The jog wheel has these touch modes :
	 * -Scratch : touch event is used to create scratch movement
	 * -Edit : touch event is actually used by the edit pitch / bend mode
	 * -Pitch : touch event is used to alter pitch and display pitch image
	 * -Bend : actively altering pitch bend without displaying any specific image
	 */

	protected int xOffset = 0;
	protected int yOffset = 0;
	private PointF touchPosition = new PointF();
	protected PointF pitchCirclePosition = new PointF();

	/**
	 * Horizontal borders of the inside circle
	 * In edit mode, a touch beyond them switches to bend mode
	 */

	protected float insideCircleBorderLeft = 0, insideCircleBorderRight = 0, insideCircleBorderUp = 0;


	/**
	 * Radius of the inside circle (edit zone for pitch / bend)
	 * and of the whole touchable disc (scratch zone)
	 */

	protected float radiusCircleWithin = 1, radiusCircle = 1;

	private GestureDetectorCompat mDetector;

	public interface JogScratchListener {
		void onJogScratchEmptyDeck(int PlayerIdx);

		void onJogScratchEvent(boolean start, int PlayerIdx);
	}

	private double lastRotation; // from 0 to 360
	private double lastProgress = 0.5;// From 0 to 1
	private double bendMaxValue = 0;

	protected JOG_MODE currentJogMode = JOG_MODE.None;

	public enum JOG_MODE {
		None, Scratch, Edit, Pitch, Bend
	}

	protected Set<JogScratchListener> jogScratchListeners = new HashSet<>();

	private View.OnTouchListener touchListenner = new View.OnTouchListener() {
		private boolean needToRecreateImage = false;

		/**
		 * Calculate an angle between touchpoint, and wheel center
		 *
		 * @param x touch x in view coordinates
		 * @param y touch y in view coordinates
		 * @return an angle between the point and the center in degree
		 */
		private double getCurrentAngle(float x, float y) {
			double angleDegrees;
			float width = wheelCenter.x + xOffset;
			float height = wheelCenter.y + yOffset;
			double heightProportion = (height - y);
			double widthProportion = x - width;
			if (widthProportion == 0) {
				if (heightProportion < 0)
					angleDegrees = 270;
				else if (heightProportion > 0)
					angleDegrees = 90;
				else
					angleDegrees = 0;
			} else
				angleDegrees = Math.toDegrees(Math.atan(heightProportion / widthProportion));
			if (widthProportion < 0)
				angleDegrees += 180;
			else if (heightProportion < 0 && widthProportion > 0)
				angleDegrees += 360;
			return angleDegrees;
		}


		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (disableTouch)
				return true;

			int action = event.getAction();

			touchPosition.x = event.getX();
			touchPosition.y = event.getY();

			if (notifyTouchOnEmptyDeck && isDeckEmpty()) {
				float relativeX = touchPosition.x - wheelCenter.x - xOffset;
				float relativeY = touchPosition.y - wheelCenter.y - yOffset;

				if (event.getAction() == MotionEvent.ACTION_DOWN && (relativeX * relativeX + relativeY * relativeY) <= radiusCircle * radiusCircle) {
					for (JogScratchListener listener : jogScratchListeners)
						listener.onJogScratchEmptyDeck(PlayerIdx);
				}
				return true;
			}

			if (mDetector.onTouchEvent(event))
				return true;

			if (action == MotionEvent.ACTION_MOVE) {
				switch (currentJogMode) {

					case Scratch:
						// Usual treatment in touch & scratch mode
						double angle = getCurrentAngle(touchPosition.x, touchPosition.y);
						// Rotation overlap checking
						if (Math.abs(angle - lastRotation) > 200) {
							if (angle < lastRotation)
								angle += 360;
							else
								lastRotation += 360;
						}
						double deltaAngle = angle - lastRotation;

						lastRotation = angle;
						while (lastRotation > 360) {
							lastRotation -= 360;
						}
						// if turning playing music position the disc on the user finger
						if (mutePositionListener) {
							absoluteDiscRotation -= deltaAngle;
							invalidate();
						}
						doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, deltaAngle * (-1) * JOG_WHEEL_MS_PER_DEGREE, event.getEventTime());
						break;

					case Edit:
						// Check if event is in the pitch or bend zone
						if (touchPosition.y < (wheelCenter.y - radiusCircleWithin)) {
							onJogModeChanged(JOG_MODE.Pitch, currentJogMode);
							editPitchImageChange();
							needToRecreateImage = true;
							accelerationTimer = new Timer();
							accelerationTimer.schedule(new AccelerationPitchTimerTask(), 33, 33);
							invalidate();
						} else if (touchPosition.x < insideCircleBorderLeft || touchPosition.x > insideCircleBorderRight) {
							onJogModeChanged(JOG_MODE.Bend, currentJogMode);
						}
						break;
					case Pitch:
						// Calculate an angle from the touch position
						angle = getCurrentAngle(touchPosition.x, touchPosition.y);
						// Calculate the position of the pitch ball from the angle of the event
						float pitchRadius = (size >> 1) - ((size >> 1) - radiusCircleWithin) / 2.0f;
						pitchCirclePosition.x = (float) (pitchRadius * Math.cos(Math.toRadians(angle)) + wheelCenter.x);
						pitchCirclePosition.y = (float) (-pitchRadius * Math.sin(Math.toRadians(angle)) + wheelCenter.y);
						double angleDelta = Math.abs(angle - lastRotation);
						// Moving towards a lower angle decreases the pitch
						boolean isDownDirection = (angle < lastRotation);
						if (angleDelta > 180) {
							angleDelta = 360 - angleDelta;
							isDownDirection = !isDownDirection;
						}
						if (angleDelta > 90) {
							angleDelta = 0;
						}
						lastRotation = angle;
						double deltaProgress;
						synchronized (AbstractJogWheel.this) {
							accelerationAccu += angleDelta;
							// change lastProgress depending on angle variation, ratio between 0 and 1, to normalize
							deltaProgress = ANGLE_TO_PITCH_RATIO * angleDelta * accelerationCoeff;
						}
						if (isDownDirection)
							lastProgress -= deltaProgress;
						else
							lastProgress += deltaProgress;

						// Clamp pitch between 0 and 1
						if (lastProgress < 0) {
							lastProgress = 0;
						} else if (lastProgress > 1) {
							lastProgress = 1;
						}
						MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.PITCH_VALUE, lastProgress);
						invalidate();
						break;
					case Bend:
						final double deltaX = touchPosition.x - xOffset - wheelCenter.x;
						final double deltaAmplitude = Math.min(Math.abs(deltaX), radiusCircle);
						if (deltaAmplitude <= radiusCircleWithin)
							MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.BEND, 0.0);
						else {

							//Compute bend value from deltaX and Max amplitude (radiusCircle - radiusCircleWithin)
							//as the ratio (deltaAmplitude - radiusCircleWithin)/(radiusCircle - radiusCircleWithin) * bendMaxValue
							final double bendFactor = (deltaAmplitude - radiusCircleWithin) / (radiusCircle - radiusCircleWithin);
							MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.BEND, bendMaxValue * bendFactor * Math.signum(deltaX));
						}
						break;
				}
			}

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				switch (currentJogMode) {
					case Pitch: {
						accelerationTimer.cancel();
					}
					break;
					case Scratch:
						doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0, 0);
						callJogScratchListeners(false);
						break;

					case Bend:
						MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.BEND, 0.0);
						break;
				}
				mutePositionListener = false;
				onJogModeChanged(JOG_MODE.None, currentJogMode);
				if (needToRecreateImage) {
					editPitchImageChange();
					needToRecreateImage = false;
				}
				invalidate();
			}
			if (action == MotionEvent.ACTION_DOWN) {
				float relativeX = touchPosition.x - wheelCenter.x - xOffset;
				float relativeY = touchPosition.y - wheelCenter.y - yOffset;
				// Edit (pitch / bend) : inside circle only
				if ((managePitch || manageBend) && (relativeX * relativeX + relativeY * relativeY) <= radiusCircleWithin * radiusCircleWithin) {
					onJogModeChanged(JOG_MODE.Edit, currentJogMode);
					invalidate();
					return (true);
				}
				// Scratch : rest of the disc
				if ((relativeX * relativeX + relativeY * relativeY) <= radiusCircle * radiusCircle) {
					onJogModeChanged(JOG_MODE.Scratch, currentJogMode);
					mutePositionListener = true;
					lastRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
					doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0, event.getEventTime());
					callJogScratchListeners(true);
				}
			}
			return true;
		}
	};

	private void callJogScratchListeners(boolean start) {
		for (JogScratchListener listener : jogScratchListeners)
			listener.onJogScratchEvent(start, PlayerIdx);
	}

	private void doScratch(int playerIdx, IMixPlayer.Parameters parameters, double value, double timestampMs) {
		if (PlayerIdx < 0)
			return;
		if (PlayerIdx <= 1)    // Simply forward scratch event to player in double mode
			MixSession.getInstance().player().scratchEvent(PlayerIdx, parameters, value, timestampMs);
		else                // Forward scratch event to currentmedia in queue mode
			MediaQueue.currentMedia.scratchEvent(parameters, value, timestampMs);
	}

	private boolean isDeckEmpty() {
		if (PlayerIdx < 0)
			return true;
		else if (PlayerIdx <= 1)
			return !(MixSession.getInstance().mediaLoader().getMedia(PlayerIdx) != null);
		else
			return !(MediaQueue.currentMedia.getCurrentMedia() != null);
	}

	/**
	 * Called when entering pitch mode and again when leaving it, to switch the pitch image
	 */
	protected abstract void editPitchImageChange();

	private static final double ANGLE_TO_PITCH_RATIO = 0.000004;

	private Timer accelerationTimer;

	private class AccelerationPitchTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized (AbstractJogWheel.this) {
				float coefficient;
				if (accelerationAccu < 10) {
					coefficient = 1.2f;
				} else if (accelerationAccu < 20) {
					coefficient = 1.4f;
				} else if (accelerationAccu < 40) {
					coefficient = 1.6f;
				} else
					coefficient = 2;

				accelerationCoeff = 1 + accelerationAccu * coefficient;
				accelerationAccu = 0f;
			}
		}
	}

	private float accelerationAccu = 0;
	private float accelerationCoeff = 1;

	/**
	 * Gesture detector OnGestureListener methods
	 */

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Gesture detector OnDoubleTapListener methods
	 */

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	/**
	 * Reset pitch to neutral
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		if (managePitch) {
			float relativeX = touchPosition.x - wheelCenter.x - xOffset;
			float relativeY = touchPosition.y - wheelCenter.y - yOffset;

			if (relativeX * relativeX + relativeY * relativeY <= radiusCircleWithin * radiusCircleWithin) {
				MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.PITCH_VALUE, 0.5);
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the view square
	 *
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		//setMeasuredDimension calculates the view's width and height,
		//given restrictions in the widthMeasureSpec and heightMeasureSpec variables
		setMeasuredDimension(Math.min(widthSize, heightSize), Math.min(widthSize, heightSize));
	}

	/**
	 * Reads the max bend value from the preferences when bend is managed, and listens to mode changes
	 */

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (manageBend) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			preferences.registerOnSharedPreferenceChangeListener(this);
			bendMaxValue = preferences.getInt("pitch_bend", 4) / 100.0;
		}

		MixSession.registerModeListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		jogScratchListeners.clear();
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		MixSession.unRegisterModeListener(this);
	}

	/**
	 * Updates the max bend value when its preference changes
	 *
	 * @param sharedPreferences
	 * @param key
	 */

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("pitch_bend".equals(key)) {
			bendMaxValue = sharedPreferences.getInt(key, 4) / 100.0;
		}
	}

	public Rect calculateVinylZoneForTuto() {
		int[] viewDimension = new int[2];
		getLocationInWindow(viewDimension);
		vinylZone.set(viewDimension[0] + xOffset, viewDimension[1] + yOffset, viewDimension[0] + size + xOffset, viewDimension[1] + size + yOffset);
		return vinylZone;
	}

	protected void onJogModeChanged(JOG_MODE newMode, JOG_MODE oldMode) {
		currentJogMode = newMode;
	}

	public static void setRotationSpeed(double wheel_rotation) {
		JOG_WHEEL_MS_PER_DEGREE = wheel_rotation;
		JOG_WHEEL_MS_PER_FULL_REVOLUTION = JOG_WHEEL_MS_PER_DEGREE * 360;
	}

	public void addJogScratchListener(JogScratchListener listener) {
		jogScratchListeners.add(listener);
	}

	public int getPlayerIdx() {
		return PlayerIdx;
	}

	public void setPlayerIdx(int playerIdx) {
		PlayerIdx = playerIdx;
	}

	protected void registerNativeListeners() {
		MixSession.getInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
		MixSession.getInstance().mediaLoader().registerListener(this);
		if (displayTempo)
			MixSession.getInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
		if (manageBend)
			MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCHBEND, "pitchBendListener", this);
	}

	protected void unRegisterNativeListeners() {
		if (MixSession.getInstance() == null)
			return;
		MixSession.getInstance().player().unRegisterListener(PlayerIdx, this);
		MixSession.getInstance().mediaLoader().unRegisterListener(this);
	}

	/*-----------------------------------------------------------------------------------------------
	 * Implements MixSessionModeListener interface
	 */
	@Override
	public void modeHasChanged() {
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && PlayerIdx > 1) {
			Log.e("AbstractJogWheel", "PlayerIdx == 2 in Manual Mode !! Should never be!");
		}
		if (PlayerIdx < 0 || MixSession.getInstance() == null)
			return;

		if (PlayerIdx <= 1) {
			registerNativeListeners();
			if (managePitch)
				MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.PITCH_RANGE, 1.0);
		} else    // Register to position of current media in queue
			MediaQueue.currentMedia.registerListener(this);
	}

	@Override
	public void modeWillChange() {
		if (PlayerIdx < 0 || MixSession.getInstance() == null)
			return;
		if (PlayerIdx <= 1)
			unRegisterNativeListeners();
		else
			MediaQueue.currentMedia.unRegisterListener(this);
	}

	/*-----------------------------------------------------------------------------------------------
	 * Implements currentmedia listener interface
	 */
	@Override
	public void onCurrentMediaChanged(MediaInfo currentMedia, int nextCursorIndex) {
	}

	@Override
	public void onCurrentMediaIsPreparing(MediaInfo currentMediaBeingPrepared, int preparedCursorIndex) {
	}

	@Override
	public void onCurrentMediaPositionChanged(double seconds) {
		positionListener(seconds);
	}

	@Override
	public void onCurrentMediaPlayStateChanged(boolean playing) {
	}

	/*-----------------------------------------------------------------------------------------------
	 * Implements pitch value listener
	 */
	public void pitchListener(final double pitchValue) {
		final float relativePitchRatio = ((float) ((2.0 - pitchValue) / 2.0));
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastProgress = relativePitchRatio;
				double pitchPercent = (pitchValue - 1) * 100.0;
				DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
				decimalFormat.setDecimalFormatSymbols(symbols);
				decimalFormat.applyPattern("#0.0");
				pitchValueStr = decimalFormat.format(pitchPercent) + " %";
				invalidate();
			}
		});
	}

	/*-----------------------------------------------------------------------------------------------
	 * Implements bend value listener
	 */
	public void pitchBendListener(final float value) {
	}

	/*-----------------------------------------------------------------------------------------------
	 * Implements player position listener
	 */
	public void positionListener(double seconds) {
		if (mutePositionListener)
			return;
		absoluteDiscRotation = (float) ((seconds % JOG_WHEEL_MS_PER_FULL_REVOLUTION) * 360.0 / JOG_WHEEL_MS_PER_FULL_REVOLUTION);

		if (Looper.getMainLooper() == Looper.myLooper())
			invalidate();
		else
			postInvalidate();
	}


}
