/*
 * Runnable that keeps one activity and hands it to CrossUtils.access$3400 on whatever thread runs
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
        CrossUtils.access$3400(this.activity);
    }
}
