/*
 * Runnable that holds an activity and a dialog and, when run, passes both in that order to
 * CrossUtils.showPlaylistCreationError.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogRunnable implements Runnable {
    public final Activity activity;
    public final DialogInterface dialog;

    public ActivityDialogRunnable(Activity activity, DialogInterface dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override final public void run() {
        CrossUtils.showPlaylistCreationError(this.activity, this.dialog);
    }
}
