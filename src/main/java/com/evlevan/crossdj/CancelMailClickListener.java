/*
 * Closes the feedback dialog through cancel() when the bound view is clicked, so the dialog is
 * dismissed by way of its cancel path.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.view.View;

class CancelMailClickListener implements View.OnClickListener {
	final ContactSupportClickListener contactSupportListener;
	final Dialog feedbackDialog;

	CancelMailClickListener(ContactSupportClickListener contactSupportListener, Dialog feedbackDialog) {
		this.contactSupportListener = contactSupportListener;
		this.feedbackDialog = feedbackDialog;
	}

	@Override
	public void onClick(View v) {
		feedbackDialog.cancel();
	}
}
