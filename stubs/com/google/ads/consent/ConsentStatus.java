/* STAND-IN for the ads consent SDK: the user's answer on ads consent. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
