/*
 * Reads the text typed in the feedback dialog, emails it through CrossUtils from the activity of
 * the support listener's settings fragment, and then dismisses the dialog.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.evlevan.crossdj.utils.CrossUtils;

class SendMailClickListener implements View.OnClickListener {
	final ContactSupportClickListener contactSupportListener;
	final EditText mailText;
	final Dialog feedbackDialog;

	SendMailClickListener(ContactSupportClickListener contactSupportListener,
	                      EditText mailText, Dialog feedbackDialog) {
		this.contactSupportListener = contactSupportListener;
		this.mailText = mailText;
		this.feedbackDialog = feedbackDialog;
	}

	@Override
	public void onClick(View v) {
		String text = mailText.getText().toString();

		CrossUtils.sendEmail(contactSupportListener.settingsFragment.getActivity(), text);
		// The dialog is closed only after sendEmail returns.
		feedbackDialog.dismiss();

	}
}
