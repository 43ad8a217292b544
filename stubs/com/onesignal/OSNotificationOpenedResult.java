/* STAND-IN for the push notification SDK: an opened notification. */
package com.onesignal;

public class OSNotificationOpenedResult {
    private final OSNotification notification;

    public OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
