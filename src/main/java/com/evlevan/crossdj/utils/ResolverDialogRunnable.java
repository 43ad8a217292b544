/*
 * Runnable that captures a content resolver, a path, an activity, a dialog and a boxed Long key at
 * construction. When run, it passes all five, in constructor order, to CrossUtils.createPlaylist, on
 * whatever thread executes it.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;

public final class ResolverDialogRunnable implements Runnable {
    public final ContentResolver resolver;
    public final String path;
    public final Activity activity;
    public final DialogInterface dialog;
    public final Long key;

    public ResolverDialogRunnable(ContentResolver resolver, String path, Activity activity, DialogInterface dialog, Long key) {
        this.resolver = resolver;
        this.path = path;
        this.activity = activity;
        this.dialog = dialog;
        this.key = key;
    }

    @Override final public void run() {
        CrossUtils.createPlaylist(this.resolver, this.path, this.activity, this.dialog, this.key);
    }
}
