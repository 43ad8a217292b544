/*
 * Decides on each run whether to open an interstitial ad screen, using launch counts and
 * timestamps kept in the default shared preferences. run() updates the counters and, when the
 * launch and time thresholds are met, records the prompt and calls showDialog, which alternates
 * between two ad layouts through a separately stored id. forceShow skips the thresholds. The whole
 * flow only proceeds when the Play Store package is installed, unless mRunWithoutPlayStore is set.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.app.CrossInterstitialAdsActivity;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommercialPopupManager {
	private static final String TAG = "CrossCommercialPopup";

	/**
	 * Thresholds: the first prompt needs at least 3 launches and 1 day since first launch; later
	 * prompts need 1 launch and 0 days since the last one.
	 */
	private int mMinLaunchesUntilInitialPrompt = 3;
	private int mMinDaysUntilInitialPrompt = 1;
	private int mMinLaunchesUntilNextPrompt = 1;
	private int mMinDaysUntilNextPrompt = 0;

	private Activity mActivity;
	private SharedPreferences mPreferences;

	private boolean mRunWithoutPlayStore = false;
	private static final String INTERSTITIAL_ID_KEY = "interstitial_id";

	public CommercialPopupManager(Activity activity) {
		mActivity = activity;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	static class PREF {
		public static final String NAME = "cross_commercial_popup";
		public static final String TOTAL_LAUNCH_COUNT = "INTER_TOTAL_LAUNCH_COUNT";
		public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "INTER_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
		public static final String TIME_OF_LAST_PROMPT = "INTER_TIME_OF_LAST_PROMPT";
		public static final String LAUNCHES_SINCE_LAST_PROMPT = "INTER_LAUNCHES_SINCE_LAST_PROMPT";
	}

	private Boolean isPlayStoreInstalled() {
		PackageManager manager = mActivity.getPackageManager();
		try {
			// Presence of the Play Store package is detected by whether its application info can
			// be read.
			manager.getApplicationInfo("com.android.vending", 0);
			return true;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	/**
	 * Alternates between the two layouts by flipping the stored id between 0 and 1 on each call.
	 * Any other stored value starts nothing, though the session flag is still set.
	 */
	private void showDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		int nextInterstitialId = preferences.getInt(INTERSTITIAL_ID_KEY, 0);
		Intent startIntent = new Intent(mActivity, CrossInterstitialAdsActivity.class);
		CrossDJApplication.sSessionAlreadyPresentedMVAds = true;

		switch (nextInterstitialId) {
			case 0:
				preferences.edit().putInt(INTERSTITIAL_ID_KEY, 1).apply();
				startIntent.putExtra("ads_layout", R.layout.activity_rl_interstitial);
				mActivity.startActivity(startIntent);
				break;
			case 1:
				preferences.edit().putInt(INTERSTITIAL_ID_KEY, 0).apply();
				startIntent.putExtra("ads_layout", R.layout.activity_valuepack_interstitial);
				// Started for a result with request code 20, unlike the first layout.
				mActivity.startActivityForResult(startIntent, 20);
				break;
		}
	}

	/**
	 * Picks a random feature-pack product the user has not bought yet, or null when all are
	 * bought. nextInt(size - 1) yields 0 to size - 2, so with three candidates index 0 or 1 is
	 * chosen; a single candidate is returned directly.
	 */
	private InAppDesc chooseInAppPopup() {
		List<InAppDesc> inAppDescs = new ArrayList<>();
		CrossBillingController billingController = CrossBillingController.Companion.getInstance();
		String[] productIds = BillingConstants.INSTANCE.getFeaturesPackProductIds();
		for (String productId : productIds) {
			if (billingController.isInappPurchased(productId))
				continue;
			inAppDescs.add(billingController.getInappDesc(productId));
		}
		if (inAppDescs.isEmpty())
			return null;
		Random rand = new Random();
		int choice = -1;
		if (inAppDescs.size() - 1 > 0)
			choice = rand.nextInt(inAppDescs.size() - 1);
		if (choice < 0 || choice >= inAppDescs.size())
			choice = 0;
		return inAppDescs.get(choice);
	}

	public void handleNow() {
		// Launch the Google Play app.
		try {
			// Opens this app's own store page through the market: URI scheme.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, R.string.could_not_launch_play_store, Toast.LENGTH_SHORT).show();
		}
	}

	public void handleLater() {
		// Don't do anything.
	}

	public void forceShow() {
		showDialog();
	}


	public void run() {
		if (!isPlayStoreInstalled()) {
			Log.d(TAG, "No Play Store installed on device.");
			if (!mRunWithoutPlayStore) {
				return;
			}
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		// Increment launch counter
		long totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0);
		totalLaunchCount += 1;
		editor.putInt(PREF.TOTAL_LAUNCH_COUNT, (int) totalLaunchCount);

		// Get current time.
		long currentTime = System.currentTimeMillis();

		// Get time of first launch (set it, if one time did not exist).
		long timeOfFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);

		// A zero timestamp means no first launch was recorded yet, so this run becomes the first
		// launch.
		if (timeOfFirstLaunch == 0) {
			editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, currentTime);
			timeOfFirstLaunch = currentTime;
		}

		// Get time of last prompt.
		long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);

		// Increment "launches since last prompt" counter.
		long launchesSinceLastPrompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
		launchesSinceLastPrompt += 1;
		editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, (int) launchesSinceLastPrompt);

		// show dialog, depending on the conditions
		if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt &&
				currentTime - timeOfFirstLaunch >= mMinDaysUntilInitialPrompt * 86400000L &&
				(timeOfLastPrompt == 0 || launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt && currentTime - timeOfLastPrompt >= mMinDaysUntilNextPrompt * 86400000L)) {
			editor.putLong(PREF.TIME_OF_LAST_PROMPT, currentTime);
			// Resetting here overrides the increment written above, since the later put for the
			// same key wins.
			editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);
			showDialog();
		}

		// Writes all counter and timestamp changes synchronously, whether or not a prompt was
		// shown.
		editor.commit();
	}
}
