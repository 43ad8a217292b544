/*
 * STAND-IN for the licence library (LVL). No licence server is here: every check is refused
 * (dontAllow with Policy.NOT_LICENSED, on the main thread), whatever the key. Following the
 * licensing URL opens the app's page in the store, where the user can get a licence.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        if (handler == null)
            return;
        handler.post(() -> {
            if (policy.allowAccess())
                callback.allow(Policy.LICENSED);
            else
                callback.dontAllow(Policy.NOT_LICENSED);
        });
    }

    public void followLastLicensingUrl(Context context) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + this.context.getPackageName()));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(marketIntent);
    }

    public synchronized void onDestroy() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
