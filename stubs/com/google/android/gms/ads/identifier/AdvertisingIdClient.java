/*
 * STAND-IN for the advertising id service of Google Play services, which is not here: asking for
 * the id fails, as it does on a device without that service.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("No advertising id service on this device");
    }

    public static final class Info {
        public String getId() {
            return null;
        }

        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    }
}
