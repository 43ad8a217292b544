/*
 * STAND-IN for the push notification SDK (its server is not here, so no notification arrives from
 * it). It keeps the app id, the opened-notification handler and the tags the app sends.
 */
package com.onesignal

import android.content.Context

object OneSignal {
    var appId: String? = null
        private set
    var appContext: Context? = null
        private set
    var notificationOpenedHandler: OSNotificationOpenedHandler? = null
        private set
    val tags = linkedMapOf<String, String>()

    @JvmStatic
    fun setAppId(newAppId: String) {
        appId = newAppId
    }

    @JvmStatic
    fun initWithContext(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler) {
        notificationOpenedHandler = handler
    }

    @JvmStatic
    fun sendTag(key: String, value: String) {
        tags[key] = value
    }

    fun interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult)
    }
}
