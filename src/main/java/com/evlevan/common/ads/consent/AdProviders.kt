package com.evlevan.common.ads.consent

/**
 * One ad provider named by the consent service for the app's publisher id, as the consent dialog
 * lists it: its id, its name and the address of its privacy policy.
 */
data class AdProviders(val id: String?, val name: String?, val privacyPolicyUrl: String?)
