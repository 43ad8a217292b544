/* STAND-IN for the mobile ads SDK: told when the SDK is initialised. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
