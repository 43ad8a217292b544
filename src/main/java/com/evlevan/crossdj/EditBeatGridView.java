/*
 * Beat-grid editing panel for one deck, sending its commands to the mix engine's player for
 * mPlayerIdx. Pressing a shift or stretch button sends one step immediately and starts an
 * IncreaseRatioRunnable that repeats the step on mainHandler while the button is held, with steps
 * growing toward a cap and delays shrinking. Half and double BPM send a single factor. Release or
 * cancel clears the press flag, drops every pending repeat and sends BEATGRID_END_EDITING.
 * setPlayerIdx must run before any touch, because it attaches the listeners.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.widgets.CrossButton;

public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener
{
	/**
	 * Every repeat is queued here, so removeCallbacksAndMessages(null) on release cancels them
	 * all.
	 */
	Handler mainHandler = new Handler();
	private int mPlayerIdx;
	/**
	 * Lets only one button act at a time: an ACTION_DOWN while another is held is swallowed, and
	 * the runnable stops once this flag is false.
	 */
	private boolean isButtonPressed = false;

	public EditBeatGridView(final Context context)
	{
		this(context, null);
	}

	public EditBeatGridView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public EditBeatGridView(final Context context, final AttributeSet attrs,
			final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int updateFrequenceMs = 50;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (isButtonPressed)
				return true;
			isButtonPressed = true;
			v.setSelected(true);
			switch (v.getId()) {
				case R.id.shiftLeftBeatgridBtn:
					final double msOffsetLeft = -5.0;
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, msOffsetLeft);
					// Ratio 1.0 with a -5 cap keeps each shift step at -5 ms. The first repeat
					// comes after 150 ms, and the delay then goes 120, 96, 76, 60, 48 and stays
					// there.
					new IncreaseRatioRunnable(msOffsetLeft, 1.0, -5.0, 150, false);
					break;
				case R.id.shiftRightBeatgridBtn:
					final double msOffsetRight = 5.0;
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, msOffsetRight);
					new IncreaseRatioRunnable(msOffsetRight, 1.0, 5.0, 150, false);
					break;
				case R.id.narrowBeatgridBtn:
					final double ratioOffsetPositive = 0.02;
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, ratioOffsetPositive);
					// The stretch step grows 0.02, 0.022, 0.0242 and so on, reaching the 0.5 cap
					// after about 34 repeats. The delay starts at 300 ms and shrinks to 48 ms.
					new IncreaseRatioRunnable(ratioOffsetPositive, 1.1, 0.5, updateFrequenceMs * 6, true);
					break;
				case R.id.enlargeBeatgridBtn:
					final double ratioOffsetNegative = -0.02;
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, ratioOffsetNegative);
					new IncreaseRatioRunnable(ratioOffsetNegative, 1.1, -0.5, updateFrequenceMs * 6, true);
					break;
				case R.id.halfBpmBtn:
					final double reduceRatio = 0.5;
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, reduceRatio);
					break;
				case R.id.doubleBpmBtn:
					final double increaseRatio = 2.0;
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, increaseRatio);
					break;
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			isButtonPressed = false;
			mainHandler.removeCallbacksAndMessages(null);
			v.setSelected(false);
			// Sent on every release, including after half or double BPM.
			MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1);
		}
		return true;
	}

	/**
	 * Finds children by id, so it must run after the layout is inflated. The down-beat button uses
	 * a click, while the six others share this view's touch handler.
	 */
	public void setPlayerIdx(int playerIdx) {
		mPlayerIdx = playerIdx;

		CrossButton currentButton = (CrossButton) findViewById(R.id.setDownBeatBtn);
		currentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
			}
		});
		currentButton.setPlayerIdx(mPlayerIdx);

		currentButton = (CrossButton) findViewById(R.id.shiftRightBeatgridBtn);
		currentButton.setOnTouchListener(this);
		currentButton.setPlayerIdx(mPlayerIdx);

		currentButton = (CrossButton) findViewById(R.id.shiftLeftBeatgridBtn);
		currentButton.setOnTouchListener(this);
		currentButton.setPlayerIdx(mPlayerIdx);

		currentButton = (CrossButton) findViewById(R.id.narrowBeatgridBtn);
		currentButton.setOnTouchListener(this);
		currentButton.setPlayerIdx(mPlayerIdx);

		currentButton = (CrossButton) findViewById(R.id.enlargeBeatgridBtn);
		currentButton.setOnTouchListener(this);
		currentButton.setPlayerIdx(mPlayerIdx);

		currentButton = (CrossButton) findViewById(R.id.doubleBpmBtn);
		currentButton.setOnTouchListener(this);
		currentButton.setPlayerIdx(mPlayerIdx);

		currentButton = (CrossButton) findViewById(R.id.halfBpmBtn);
		currentButton.setOnTouchListener(this);
		currentButton.setPlayerIdx(mPlayerIdx);
	}

	/**
	 * The constructor schedules the first run, so creating an instance is enough to start
	 * repeating.
	 */
	private class IncreaseRatioRunnable implements Runnable {

		private double mMsIncrement;

		private final double mRatio;

		private final double mMaxIncrement;

		private long mDelayMs;

		private final boolean msStretch;

		public IncreaseRatioRunnable(final double msIncrement,
				final double ratio, final double maxMsIncrement,
				final long delayMs, final boolean stretch) {
			mMsIncrement = msIncrement;
			mRatio = ratio;
			mMaxIncrement = maxMsIncrement;
			mDelayMs = delayMs;
			msStretch = stretch;

			mainHandler.postDelayed(this, delayMs);
		}

		@Override
		public void run() {
			if (isButtonPressed) {
				IMixPlayer iMixPlayer = MixSession.getDjMixInstance().player();
				mMsIncrement *= mRatio;
				// Clamping by magnitude keeps the sign of mMaxIncrement, so negative steps are
				// capped too.
				if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
					mMsIncrement = mMaxIncrement;
				}
				// increments grow up to the max value while the delay shrinks
				iMixPlayer.setPlayerParameter(mPlayerIdx, msStretch ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);
				// Shrinks the delay by a fifth each run in integer arithmetic until it is 50 ms or
				// less.
				if (mDelayMs > 50)
					mDelayMs = (mDelayMs * 8) / 10;
				mainHandler.postDelayed(this, mDelayMs);
			}
		}
	}

}
