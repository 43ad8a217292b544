/*
 * STAND-IN for the mobile ads SDK's rewarded ad (see StandInFullScreenAd): shown, its video plays
 * for StandInFullScreenAd.VIDEO_MILLIS and then earns one reward.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

/**
 * Every reward is type "reward", amount 1; the SDK gives the type and amount set for the ad unit.
 */
public class RewardedAd extends StandInFullScreenAd {
    private OnUserEarnedRewardListener rewardListener;

    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        answerLoad(adUnitId, callback, new RewardedAd(adUnitId));
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        rewardListener = listener;
        showIn(activity);
    }

    @Override
    protected boolean isRewarded() {
        return true;
    }

    @Override
    protected void onRewardEarned() {
        rewardListener.onUserEarnedReward(new RewardItem() {
            @Override
            public String getType() {
                return "reward";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
    }
}
