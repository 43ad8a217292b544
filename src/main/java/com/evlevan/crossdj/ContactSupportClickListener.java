/*
 * Clicking the contact-support preference opens a modal dialog whose mail text field and cancel
 * and send buttons are wired to listeners that each get this listener and the dialog.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;

class ContactSupportClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	ContactSupportClickListener(SettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final Dialog feedbackDialog = new Dialog(settingsFragment.getActivity(), R.style.CrossDJDialogSpecial);
		feedbackDialog.setContentView(R.layout.write_mail);
		feedbackDialog.setTitle(R.string.contact_support);
		// A touch outside the dialog does not close it, so a stray tap does not throw away the
		// typed text.
		feedbackDialog.setCanceledOnTouchOutside(false);
		feedbackDialog.show();

		final EditText mailText = (EditText) feedbackDialog.findViewById(R.id.mailtext);
		// Opaque black text, set here rather than taken from the dialog style.
		mailText.setTextColor(0xFF000000);
		final Button cancelMailButton = (Button) feedbackDialog.findViewById(R.id.buttonCancelMail);
		cancelMailButton.setOnClickListener(new CancelMailClickListener(this, feedbackDialog));
		final Button sendMailButton = (Button) feedbackDialog.findViewById(R.id.buttonSendMail);
		sendMailButton.setOnClickListener(new SendMailClickListener(this, mailText, feedbackDialog));

		// True tells the preference that the click was handled.
		return true;
	}
}
