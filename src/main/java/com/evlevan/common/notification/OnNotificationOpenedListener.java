/*
 * Told by MobileServices.Push when the user opens a push notification: the data the notification
 * carries (or null) and the address it opens (or null).
 */
package com.evlevan.common.notification;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface OnNotificationOpenedListener {

    void onNotificationOpened(@Nullable JSONObject additionalData, @Nullable String launchUrl);
}
