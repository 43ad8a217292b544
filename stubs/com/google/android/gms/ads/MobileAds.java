/*
 * STAND-IN for the mobile ads SDK: initialising it ends at once (on the main thread) with no ad
 * network adapters.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete(Collections::emptyMap);
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
