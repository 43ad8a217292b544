/* STAND-IN for the mobile ads SDK: what a rewarded ad gives (type and amount). */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
