/*
 * STAND-IN for the mobile ads SDK: what its full-screen ads (app open, interstitial, rewarded)
 * share here. An ad loads for any non-empty ad unit id (answered on the main thread) and shows as
 * an empty full-screen AdActivity that the user closes; a rewarded ad earns its reward once its
 * video has played to the end (VIDEO_MILLIS). An ad shows once.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class StandInFullScreenAd {
    public static final long VIDEO_MILLIS = 15_000L;
    static final String EXTRA_AD_KEY = "ad_key";
    static final Map<Integer, StandInFullScreenAd> showing = new HashMap<>();
    private static int nextKey;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    protected static <T> void answerLoad(String adUnitId, AdLoadCallback<T> callback, T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId))
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "No ad unit id"));
            else
                callback.onAdLoaded(ad);
        });
    }

    protected void showIn(Activity activity) {
        if (shown) {
            if (fullScreenContentCallback != null)
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad has already been shown"));
            return;
        }
        shown = true;
        int key = ++nextKey;
        showing.put(key, this);
        activity.startActivity(new Intent(activity, AdActivity.class).putExtra(EXTRA_AD_KEY, key));
    }

    /** True for an ad whose video earns a reward when it has played to the end. */
    protected boolean isRewarded() {
        return false;
    }

    protected void onRewardEarned() {
    }

    void onShown() {
        if (fullScreenContentCallback != null)
            fullScreenContentCallback.onAdShowedFullScreenContent();
    }

    void onClosed() {
        if (fullScreenContentCallback != null)
            fullScreenContentCallback.onAdDismissedFullScreenContent();
    }

    static StandInFullScreenAd take(Intent intent) {
        return showing.remove(intent.getIntExtra(EXTRA_AD_KEY, -1));
    }

}
