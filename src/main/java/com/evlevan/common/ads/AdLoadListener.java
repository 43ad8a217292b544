/*
 * Told by MobileServices.Ads how loading an ad ended: loaded (with the ad) or failed (with the ad
 * service's error code).
 */
package com.evlevan.common.ads;

import androidx.annotation.Nullable;

public interface AdLoadListener {

    void onAdFailedToLoad(int errorCode);

    void onAdLoaded(@Nullable Object ad);
}
