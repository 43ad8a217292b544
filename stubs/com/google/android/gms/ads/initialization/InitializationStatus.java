/* STAND-IN for the mobile ads SDK: the state of each ad network adapter after initialisation. */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
