/*
 * Builds the settings screen from the preferences XML, removes entries that do not apply to the OS
 * level, and wires the click actions and the colour theme lists. It then keeps the advanced audio
 * mode entry in step with headset plug broadcasts, audio output count changes and purchase
 * updates. It also shows or hides invert_split as audio_mix_mode and the purchase state allow. The
 * receiver and listeners registered in onCreate are released in onDestroy. Leaving through back or
 * MIDI sets an OK result carrying themesHaveChanged, and the restart prompt can instead return
 * needToQuit.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ChoiceBarPreference;

public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		CrossBillingController.BillingPurchasesListener,
		AudioDeviceManager.Listener {

	/**
	 * Set when a player colour changes, and reported to the caller as themesHaveChanged.
	 */
	boolean mNeedRestartActivity = false;
	/**
	 * Stays -1 until a headset broadcast arrives; 1 means a headset is plugged in.
	 */
	private int headsetState = -1;
	private HeadsetIntentReceiver headsetIntentReceiver = new HeadsetIntentReceiver();


	/*-----------------/ private classes & interface /-----------------*/
	private class HeadsetIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// The mode is enabled when a headset is plugged in or when four or more output
				// channels exist.
				headsetState = intent.getIntExtra("state", -1);
				enableAudioModeSetting(headsetState == 1 || AudioDeviceManager
						.currentChannelsNum >= 4);
			}
		}
	}

	private void enableAudioModeSetting(boolean enabled) {
		Preference audioMixModePref = findPreference("audio_mix_mode");
		// instanceof is false for null, so a missing preference also returns here.
		if (audioMixModePref instanceof ChoiceBarPreference == false)
			return;

		ChoiceBarPreference cbpref = (ChoiceBarPreference) audioMixModePref;

		// Without the purchase the summary offers the in-app item. With it, a disabled entry says
		// there is no cable, and an enabled one names the four-channel or the cable setup. Enabled
		// state is applied in every case.
		if (!CrossBillingController.Companion.getInstance().isInappPurchased("advanced_audio")) {
			cbpref.setSummary(R.string.advanced_audio_in_app_summary);
		} else {
			if (!enabled) {
				cbpref.setSummary(R.string.advanced_audio_no_cable_summary);
			} else cbpref.setSummary(
					AudioDeviceManager.currentChannelsNum >= 4 ?
				R.string.advanced_audio_4channels_summary
			               : R.string.advanced_audio_cable_summary);
		}
		cbpref.setEnabled(enabled);
	}

	/**
	 * Holds invert_split while it is off the screen so it can be re-added later.
	 */
	private Preference inverSplitPref = null;


	private void manageAboutPref() {
		Preference aboutPreference = getPreferenceScreen().findPreference("about");
		aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(),AboutActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}

	private void manageAdConsentPref() {
	}

	private void manageColorThemePref() {
		ListPreference pref1 = (ListPreference) findPreference("player_a_color");
		ListPreference pref2 = (ListPreference) findPreference("player_b_color");

		// Each entry shows a theme name and stores its index as text, such as "0" or "1".
		int numThemes = ThemeUtils.sColorThemes.size();
		String[] entries = new String[numThemes];
		String[] values = new String[numThemes];

		for(int i = 0; i < numThemes; i++) {
			entries[i] = getResources().getString(ThemeUtils.sColorThemes.get(i).themeDescId);
			values[i] = String.valueOf(i);
		}

		pref1.setEntries(entries);
		pref1.setEntryValues(values);
		pref2.setEntries(entries);
		pref2.setEntryValues(values);

		pref1.setSummary(getString(R.string.color_theme_s, pref1.getEntry()));
		pref2.setSummary(getString(R.string.color_theme_s, pref2.getEntry()));

	}

	private void manageContactSupportPref() {
		findPreference("contact_support").setOnPreferenceClickListener(new ContactSupportClickListener(this));
	}

	private void manageCoverPref() {
		ListPreference pref = (ListPreference) findPreference("jog_covers_mode");
        pref.setSummary(pref.getEntry());
	}

	private void manageMidiControlPref() {
		findPreference("midi_control").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returns the theme flag plus connectToMidiController to the caller and closes the
				// screen.
				Intent intent = new Intent();
				putThemeChange(intent);
				intent.putExtra("connectToMidiController", true);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				return true;
			}
		});
	}

	private void manageTutorialPref() {
		findPreference("tutorial").setOnPreferenceClickListener(new TutorialClickListener(this));
	}
	private void removeABLinkPref() {
		PreferenceCategory abletonLinkCateg = (PreferenceCategory) findPreference("ableton_link");
		getPreferenceScreen().removePreference(abletonLinkCateg);
	}
	private void removeAudioEnginePref() {
		Preference audioEnginePref = getPreferenceScreen().findPreference("audio_engine_pref");
		PreferenceCategory audioConfigCateg = (PreferenceCategory) findPreference("audio_config");
		audioConfigCateg.removePreference(audioEnginePref);
	}

	private void removeMidiControlPref() {
		Preference midiControlPref = getPreferenceScreen().findPreference("midi_control");
		PreferenceCategory generalOptionsPref = (PreferenceCategory) findPreference("general_options");
		generalOptionsPref.removePreference(midiControlPref);
	}

	private void removeRecordTypePref() {
		Preference recTypePref = getPreferenceScreen().findPreference("rec_type");
		PreferenceCategory recordOptionsCat = (PreferenceCategory) findPreference("record_options");
		recordOptionsCat.removePreference(recTypePref);
	}

	private void removeWaveformPref() {
		PreferenceCategory waveformCateg = (PreferenceCategory) findPreference("waveform");
		getPreferenceScreen().removePreference(waveformCateg);
	}


	@Override
	public void numAudioOutputsHasChanged(int num) {
		// Uses the reported count in place of the stored channel count.
		enableAudioModeSetting(headsetState == 1 || num >= 4);
	}

	/**
	 * Returns the theme flag with an OK result, then closes the activity.
	 */
	public void onBackPressed() {
		Intent data = new Intent();
        putThemeChange(data);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
		// soon after registering.
		getActivity().registerReceiver(headsetIntentReceiver, headsetIntentFilter);
		CrossBillingController.Companion.getInstance().registerPurchasesUpdatedListener(this);
		// MIDI control is removed from API 23 up, and wired below that.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			removeMidiControlPref();
		} else {
			manageMidiControlPref();
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			removeRecordTypePref();
        }
        if (!Utils.hasOreoMR1()) {
            removeAudioEnginePref();
        }
		manageColorThemePref();
		manageCoverPref();
		manageAboutPref();
		manageContactSupportPref();
		manageTutorialPref();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferences.registerOnSharedPreferenceChangeListener(this);

		// Runs the audio_mix_mode branch once so invert_split starts out matching the stored mode
		// and the purchase.
		onSharedPreferenceChanged(preferences, "audio_mix_mode");
		AudioDeviceManager.registerListener(this);
	}

	@Override
	public void onDestroy() {
		AudioDeviceManager.unRegisterListener(this);
		getActivity().unregisterReceiver(headsetIntentReceiver);
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(this);
		CrossBillingController.Companion.getInstance().unregisterPurchaseUpdatedListener(this);
		super.onDestroy();
	}

	@Override
	public void onPurchasesUpdated() {
		// Once purchased, audio_config is cleared and only the audio mix mode entry is put back,
		// with a summary that matches its enabled state.
		if (CrossBillingController.Companion.getInstance().isInappPurchased("advanced_audio")) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("audio_config");
			Preference audioMixModePref = findPreference("audio_mix_mode");
			// remove all
			mCategory.removeAll();
			// and re-add prefs
			if (audioMixModePref.isEnabled())
				audioMixModePref.setSummary(AudioDeviceManager.currentChannelsNum >= 4 ?
						R.string.advanced_audio_4channels_summary :
						R.string.advanced_audio_cable_summary);
			else audioMixModePref.setSummary(R.string.advanced_audio_no_cable_summary);
			mCategory.addPreference(audioMixModePref);
		}
	}


	/*-----------------/ SharedPreferences.OnSharedPreferenceChangeListener /-----------------*/

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Both settings take effect only after a restart. Answering yes returns needToQuit to the
		// caller.
		if (key.equals("rec_type") || key.equals(DjMixSession.AUDIO_ENGINE_PREF)) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent();
						intent.putExtra("needToQuit", true);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}
				}
			};

			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.info_restart_app)
					.setPositiveButton(R.string.yes, listener)
					.setNegativeButton(R.string.no, listener)
					.show();
		} else if (key.equals("audio_mix_mode")) {
			// Without the purchase, invert_split is always hidden.
			if (!CrossBillingController.Companion.getInstance().isInappPurchased("advanced_audio")) {
				PreferenceCategory mCategory = (PreferenceCategory) findPreference("audio_config");
				Preference invertFader = getPreferenceScreen().findPreference("invert_split");
				if (invertFader != null) {
					inverSplitPref = invertFader;
					mCategory.removePreference(invertFader);
				}
				return;
			}

			PreferenceCategory mCategory = (PreferenceCategory) findPreference("audio_config");
			// invert_split is shown only for mode 1 with fewer than four channels. For example,
			// mode 1 on two channels re-adds it, while mode 0, or any mode on four channels,
			// removes it.
			if (preferences.getInt(key, 0) != 1 ||
					AudioDeviceManager.currentChannelsNum >= 4) {
				Preference invertFader = getPreferenceScreen().findPreference("invert_split");
				if (invertFader != null) {
					inverSplitPref = invertFader;
					mCategory.removePreference(invertFader);
				}
			} else {
				if (inverSplitPref != null) {
					mCategory.addPreference(inverSplitPref);
					inverSplitPref = null;
				}
			}
		} else if (key.equals("player_a_color") || key.equals("player_b_color")) {
			// Reloads player themes, refreshes the summary and marks that the caller must restart.
			ThemeUtils.initPlayerThemes(getActivity());
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setSummary(getString(R.string.color_theme_s, pref.getEntry()));
			mNeedRestartActivity = true;
		} else if (key.equals("jog_covers_mode")) {
            manageCoverPref();
        }
	}

    public void putThemeChange(Intent intent) {
        intent.putExtra("themesHaveChanged", mNeedRestartActivity);
    }
}
