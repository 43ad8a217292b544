/*
 * Counts launches in the default shared preferences and, from run(), shows a three-button rating
 * dialog once enough launches and days have passed since the first launch and, after a prompt,
 * since the last prompt. "Now" and "never" set a flag that makes run() return at once from then
 * on. "Later" changes nothing, so the launches-since-prompt counter, already reset when the dialog
 * appeared, decides when the next prompt comes. Each call to run() counts as one launch.
 */
package com.evlevan.crossdj.rateme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.evlevan.crossdj.R;

/**
 * Asks the user to rate the app once it has been launched often enough, counting launches the way
 * CommercialPopupManager does: each run() is a launch; the prompt comes after a few launches and
 * days, then again after more launches, until the user rates or declines for good.
 */
public class RateMeManager {

	/**
	 * The dialog needs 5 launches and 2 days before the first prompt, then 5 launches and 2 days
	 * between prompts.
	 */
	private int mMinLaunchesUntilInitialPrompt = 5;
	private int mMinDaysUntilInitialPrompt = 2;
	private int mMinLaunchesUntilNextPrompt = 5;
	private int mMinDaysUntilNextPrompt = 2;

	private Activity mActivity;
	private SharedPreferences mPreferences;

	public RateMeManager(Activity activity) {
		mActivity = activity;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	static class PREF {
		public static final String DONT_SHOW_AGAIN = "RATE_DONT_SHOW_AGAIN";
		public static final String TOTAL_LAUNCH_COUNT = "RATE_TOTAL_LAUNCH_COUNT";
		public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "RATE_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
		public static final String TIME_OF_LAST_PROMPT = "RATE_TIME_OF_LAST_PROMPT";
		public static final String LAUNCHES_SINCE_LAST_PROMPT = "RATE_LAUNCHES_SINCE_LAST_PROMPT";
	}

	private void showDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						handleNow();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						handleLater();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						handleNever();
						break;
				}
			}
		};
		new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getString(R.string.rate_title, mActivity.getString(R.string.app_name)))
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_now, listener)
				.setNeutralButton(R.string.rate_later, listener)
				.setNegativeButton(R.string.rate_never, listener)
				.show();
	}

	public void handleNow() {
		// The flag is set before the store is opened, so even when no store app exists the user is
		// not asked again and only sees the toast.
		mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).apply();
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT).show();
		}
	}

	public void handleLater() {
		// asked again after the next launches
	}

	public void handleNever() {
		mPreferences.edit().putBoolean(PREF.DONT_SHOW_AGAIN, true).apply();
	}

	public void run() {
		if (mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false))
			return;

		SharedPreferences.Editor editor = mPreferences.edit();
		// The count increases on every call that the flag does not stop.
		int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
		editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

		long currentTime = System.currentTimeMillis();
		long timeOfFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
		// A value of 0 means nothing was recorded, so the first call stores the current time and
		// the day test cannot pass until two days later.
		if (timeOfFirstLaunch == 0) {
			editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, currentTime);
			timeOfFirstLaunch = currentTime;
		}

		long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);
		int launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
		editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt);

		// && binds tighter than ||. For example, first launch on day 0, fifth launch on day 1: no
		// prompt. Sixth launch on day 3: prompt, because the last-prompt time is still 0.
		if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt &&
				currentTime - timeOfFirstLaunch >= mMinDaysUntilInitialPrompt * 86400000L &&
				(timeOfLastPrompt == 0 || launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt && currentTime - timeOfLastPrompt >= mMinDaysUntilNextPrompt * 86400000L)) {
			editor.putLong(PREF.TIME_OF_LAST_PROMPT, currentTime);
			// This later put overrides the incremented value written above, restarting the count
			// from 0.
			editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
			showDialog();
		}

		// commit writes every change at once and synchronously, whether or not the dialog was
		// shown.
		editor.commit();
	}
}
