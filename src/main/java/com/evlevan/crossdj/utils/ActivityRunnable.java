/*
 * Runnable that keeps one activity and hands it to CrossUtils.showPlaylistAlreadyExists on whatever thread runs
 * it.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;

public final class ActivityRunnable implements Runnable {
    public final Activity activity;

    public ActivityRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override final public void run() {
        CrossUtils.showPlaylistAlreadyExists(this.activity);
    }
}
