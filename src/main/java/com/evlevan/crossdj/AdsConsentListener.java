/*
 * Handed to MobileServices.Ads.checkRGPDConsentStatus by CrossDJActivity: once the consent
 * information is known, it lets the activity ask for consent if it is still unknown.
 */
package com.evlevan.crossdj;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AdsConsentListener implements Function1<Boolean, Unit> {
    private final CrossDJActivity activity;

    public AdsConsentListener(CrossDJActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Boolean consentInfoUpdated) {
        return activity.checkAdsConsent(consentInfoUpdated);
    }
}
