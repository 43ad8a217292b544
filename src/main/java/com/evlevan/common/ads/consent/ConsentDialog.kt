/*
 * Builds the consent message from the app name, the ad providers (each name followed by its policy
 * address) and the privacy link, then shows it in a dialog that cannot be cancelled. Each answer
 * button is added only if the builder enabled that option. Tapping a button reports
 * CONSENT_PERSONALIZED or CONSENT_NON_PERSONALIZED to the selection listener. The Builder collects
 * all settings through chained calls, and build() hands the builder itself to the dialog.
 */
package com.evlevan.common.ads.consent

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import com.evlevan.common.ads.ConsentStatus
import com.evlevan.mvlib.R

/**
 * Asks the user which ads the app may show: personalised or non-personalised. It names the app,
 * the ad providers and the privacy policy; the dialog can't be dismissed without an answer, and
 * the answer goes to the selection listener.
 */
class ConsentDialog private constructor(private val builder: Builder) {

    fun show() {
        val activity = builder.activity
        // A missing app name becomes an empty string in the message, but the title is left null.
        val message = StringBuilder(activity.getString(R.string.consent_message, builder.appName ?: ""))
        if (builder.adProviders.isNotEmpty()) {
            message.append("\n\n").append(activity.getString(R.string.consent_ad_providers))
            builder.adProviders.forEach { message.append("\n").append(it.name).append(" ").append(it.privacyPolicyUrl ?: "") }
        }
        builder.privacyUrl?.let { message.append("\n\n").append(activity.getString(R.string.consent_privacy_policy, it)) }

        val dialogBuilder = AlertDialog.Builder(activity)
            .setTitle(builder.appName)
            .setIcon(builder.icon)
            .setMessage(message)
            .setCancelable(false)
        if (builder.personalisedOption) {
            dialogBuilder.setPositiveButton(R.string.consent_personalised_ads) { _, _ ->
                builder.selectionListener?.invoke(ConsentStatus.CONSENT_PERSONALIZED)
            }
        }
        if (builder.nonPersonalisedOption) {
            dialogBuilder.setNegativeButton(R.string.consent_non_personalised_ads) { _, _ ->
                builder.selectionListener?.invoke(ConsentStatus.CONSENT_NON_PERSONALIZED)
            }
        }
        dialogBuilder.show()
    }

    /**
     * Every option is off and every text is null until its setter is called, and each setter
     * returns the builder so calls can be chained.
     */
    class Builder(val activity: Activity, val adProviders: List<AdProviders>) {
        var selectionListener: ((ConsentStatus) -> Unit)? = null
        var personalisedOption = false
        var nonPersonalisedOption = false
        var privacyUrl: String? = null
        var appName: String? = null
        var icon: Drawable? = null

        fun withSelectionListeners(listener: (ConsentStatus) -> Unit) = apply { selectionListener = listener }

        fun withPersonalisedAdsOption() = apply { personalisedOption = true }

        fun withNonPersonalisedAdsOption() = apply { nonPersonalisedOption = true }

        fun privacyUrl(url: String) = apply { privacyUrl = url }

        fun appName(name: String) = apply { appName = name }

        fun icon(drawable: Drawable) = apply { icon = drawable }

        fun build() = ConsentDialog(this)
    }
}
