/*
 * The user's answer on ads consent as MobileServices.Ads keeps it: not given yet, personalised
 * ads, or non-personalised ads only.
 */
package com.evlevan.common.ads;

public enum ConsentStatus {
    CONSENT_UNKNOWN,
    CONSENT_PERSONALIZED,
    CONSENT_NON_PERSONALIZED
}
