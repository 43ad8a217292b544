/*
 * Told by MobileServices.Ads.showRewardedAd what a rewarded ad on screen does: it opens, it is
 * watched to its end (the reward is earned), it fails to show, or it is closed.
 */
package com.evlevan.common.ads;

public interface RewardedAdStatusListener {

    void onRewardedAdOpened();

    void onRewardedAdComplete();

    void onRewardedAdFailedToShow(int errorCode);

    void onRewardedAdClosed();
}
