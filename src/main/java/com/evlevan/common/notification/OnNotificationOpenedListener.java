/*
 * Told by MobileServices.Push when the user opens a push notification; launchUrl is the address
 * the notification carries, or null.
 */
package com.evlevan.common.notification;

import androidx.annotation.Nullable;

public interface OnNotificationOpenedListener {

    void onNotificationOpened(@Nullable String launchUrl);
}
