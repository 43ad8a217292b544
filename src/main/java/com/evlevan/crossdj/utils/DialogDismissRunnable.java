/*
 * Runnable that dismisses its captured dialog whenever it runs; the dialog must not be null.
 */
package com.evlevan.crossdj.utils;

import android.content.DialogInterface;

public final class DialogDismissRunnable implements Runnable {
    public final DialogInterface dialog;

    public DialogDismissRunnable(DialogInterface dialog) {
        this.dialog = dialog;
    }

    @Override final public void run() {
        this.dialog.dismiss();
    }
}
