/*
 * Clicking the tutorial preference ends the settings activity with RESULT_OK and an intent that
 * asks the caller to show the tutorial. The intent also carries the fragment's
 * mNeedRestartActivity flag as themesHaveChanged.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

class TutorialClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	TutorialClickListener(SettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent();
        intent.putExtra("themesHaveChanged", settingsFragment.mNeedRestartActivity);
		intent.putExtra("displayTutorial", true);
		settingsFragment.getActivity().setResult(Activity.RESULT_OK, intent);
		settingsFragment.getActivity().finish();

		return true;
	}
}
