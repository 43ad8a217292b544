/*
 * Drives the INSTANCE objects of MobileServices (Ads, Push, Crash and Analytics) through their
 * public calls under Robolectric and checks what each service ends up holding. State lives in
 * those objects and carries over between tests, so each test first sets the fields it depends on.
 * Work posted to the main looper runs only when the looper is idled, so each asynchronous step is
 * followed by idle() before anything is asserted.
 */
package com.evlevan.common.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.evlevan.common.ads.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The outside services as the app reaches them through MobileServices. */
@RunWith(RobolectricTestRunner.class)
public class MobileServicesTest {

    @Test
    public void adsConsentIsAskedOnceAndRemembered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileServices.Ads ads = MobileServices.Ads.INSTANCE;
        // Both fields are reset so the check starts from the state of a first launch, whatever an
        // earlier test left behind.
        ads.setCurrentConsentFetchStatus(0);
        ads.setCurrentConsentStatus(ConsentStatus.CONSENT_UNKNOWN);
        boolean[] updated = new boolean[1];
        // The one-element array lets the lambda write a result that the test can read afterwards.
        // The callback is a Kotlin function type, so it has to return Unit.
        ads.checkRGPDConsentStatus(activity, "local-publisher", ok -> { updated[0] = ok; return kotlin.Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updated[0]);
        // A successful check still leaves the status unknown, which is the state in which the app
        // asks the user.
        assertSame(ConsentStatus.CONSENT_UNKNOWN, ads.getCurrentConsentStatus());

        // CrossDJActivity asks while the status is unknown
        ads.launchRGPDConsentDialog(activity, new ColorDrawable(), "Cross DJ", "http://privacy.example/");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // The negative button is the refusal of personalized ads.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ConsentStatus.CONSENT_NON_PERSONALIZED, ads.getCurrentConsentStatus());
        // The refusal has to show up in the ad request: the AdMob adapter's extras carry npa set
        // to "1".
        assertEquals("1", ads.generateAdParam().getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class).getString("npa"));

        // next start: the answer comes back from the consent service
        ads.setCurrentConsentFetchStatus(0);
        // Only the in-memory fields are cleared, so the non-personalized status asserted below has
        // to come back through the check itself.
        ads.setCurrentConsentStatus(ConsentStatus.CONSENT_UNKNOWN);
        ads.checkRGPDConsentStatus(activity, "local-publisher", ok -> kotlin.Unit.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ConsentStatus.CONSENT_NON_PERSONALIZED, ads.getCurrentConsentStatus());
    }

    @Test
    public void pushMessageWithAnAddressReachesTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> opened = new ArrayList<>();
        // The listener receives the message's data and its address. Only the address is collected
        // here.
        MobileServices.Push.INSTANCE.initializePushService(app, "local-push-app", (data, url) -> opened.add(url));
        // The broadcast carries the address as its data URI under the action name the push service
        // listens for.
        app.sendBroadcast(new Intent("Evlevan_FCM_Message", Uri.parse("https://news.example/mix")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://news.example/mix"), opened);
    }

    @Test
    public void crashAndAnalyticsCallsReachTheirServices() {
        Application app = RuntimeEnvironment.getApplication();
        // The instances are fetched before the services are initialised, so the assertions read
        // the same objects those services write to.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        MobileServices.Crash.INSTANCE.initializeCrashService(app);
        MobileServices.Analytics.INSTANCE.initializeAnalyticsService(app);

        MobileServices.Crash.INSTANCE.log("num Banks : 3");
        MobileServices.Crash.INSTANCE.setString("last_media_loaded", "/music/a.mp3");
        IllegalStateException failure = new IllegalStateException("Default bank is null !");
        MobileServices.Crash.INSTANCE.logException(failure);
        Bundle params = new Bundle();
        params.putString("service", "mixcloud");
        MobileServices.Analytics.INSTANCE.logEvent(app, "recorded_mix", params);

        // Each record is read from the end of its list, so entries left by other code do not
        // matter.
        assertEquals("num Banks : 3", crashlytics.logs.get(crashlytics.logs.size() - 1));
        assertEquals("/music/a.mp3", crashlytics.customKeys.get("last_media_loaded"));
        assertTrue(crashlytics.recordedExceptions.contains(failure));
        assertEquals("recorded_mix", analytics.events.get(analytics.events.size() - 1).first);
        assertEquals("mixcloud", analytics.events.get(analytics.events.size() - 1).second.getString("service"));
        assertFalse(analytics.events.isEmpty());
    }
}
