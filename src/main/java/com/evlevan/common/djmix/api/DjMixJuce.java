/*
 * The Java side of the native framework. init and exit start and stop its native part, and the
 * activity callbacks keep track of which activity is on screen. showMessage uses that activity for
 * a dialog, or a toast when there is none. URLs go to the static urlHandler.
 */
package com.evlevan.common.djmix.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

/**
 * The Java side of the native framework the engine runs in: its start and end, the activity on
 * screen, messages the engine shows, and the handler of URLs it opens.
 */
public class DjMixJuce {

    public interface UrlHandler {
        void handleURL(String url);
    }

    /**
     * Static, so a single handler serves every instance. It is null until something assigns it.
     */
    public static UrlHandler urlHandler = null;

    private final Context context;
    private Activity currentActivity = null;

    public DjMixJuce(Context context) {
        // The application context is kept when one exists, so this object never holds an Activity
        // alive through its context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Together with exit, this starts and stops the native part, using the stored context.
     */
    public void init() {
        initialiseNative(context);
    }

    public void exit() {
        shutdownNative();
    }

    private native void initialiseNative(Context context);

    private native void shutdownNative();

    public String getApplicationName() {
        ApplicationInfo info = context.getApplicationInfo();
        // String.valueOf means this never returns null.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public void activityStarted(Activity activity) {
        currentActivity = activity;
    }

    public void activityStopped(Activity activity) {
        // Clears the activity only when it is the current one, so a late stop from an older
        // activity does not wipe out a newer one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void showMessage(String title, String message) {
        // The activity is read once, so the check and the dialog use the same activity even if the
        // field changes meanwhile.
        final Activity activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show());
        } else {
            // Falls back to a toast when there is no current activity or it is finishing, since a
            // dialog needs a live activity.
            Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
        }
    }
}
