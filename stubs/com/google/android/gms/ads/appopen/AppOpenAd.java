/* STAND-IN for the mobile ads SDK's app open ad (see StandInFullScreenAd). */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

/**
 * load ignores context, request and orientation, which the SDK uses to fetch ads.
 */
public class AppOpenAd extends StandInFullScreenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;

    private AppOpenAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        answerLoad(adUnitId, callback, new AppOpenAd(adUnitId));
    }

    public void show(Activity activity) {
        showIn(activity);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
