/*
 * Reaches the app's outside services the way the app does: the store licence check, the
 * ads-consent dialog, opened push notifications and crash reporting. startDecks grants the storage
 * permission, creates MusicService and opens CrossDJActivity, then drains the main looper. A test
 * that creates the music service leaves it in musicService, and tearDown destroys it only when it
 * is set. The tests run in a landscape 800 × 480 dp configuration.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.evlevan.common.ads.ConsentStatus;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.services.MusicService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The outside services as the app itself reaches them: from CrossDJApplication's start, and from the
 * decks screen's start. The engine stand-in (stubs/djstandin) runs the mix session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppServicesTest {
    /**
     * The application Robolectric created for this test, cast to the app's own class.
     */
    private final CrossDJApplication app = (CrossDJApplication) RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> musicService;

    @After
    public void tearDown() {
        if (musicService != null)
            musicService.destroy();
    }

    /** The decks as the splash screen opens them, the storage permission granted, the music service running. */
    private CrossDJActivity startDecks() {
        // The permission is granted and the service created before the activity is built, so the
        // activity starts with both in place.
        shadowOf(app).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        musicService = Robolectric.buildService(MusicService.class).create();
        CrossDJActivity decks = Robolectric.buildActivity(CrossDJActivity.class).setup().get();
        // Runs everything the activity's start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return decks;
    }

    @Test
    public void licenceCheckAtTheDecksStartIsRefusedAndOpensTheAppsStorePage() {
        CrossDJActivity decks = startDecks();

        // The first activity started is expected to be a VIEW intent for this package's store
        // page, while the decks screen itself keeps running.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertFalse(decks.isFinishing());
    }

    @Test
    public void adsConsentIsAskedOnceTheFirstPurchaseQueryEndsAndIsRemembered() {
        CrossDJActivity decks = startDecks();
        // what checkCommercialActions hands the billing controller in a build that is not the full app
        CrossBillingController.Companion.getInstance().registerOrCallFirstQueryInAppListener(new InAppQueryListener(decks));
        // Idling delivers the first purchase-query callback, which shows the consent dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(asked);
        // The negative button is expected to choose non-personalized ads. Ad requests then carry
        // "npa" = "1" in the AdMob extras.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ConsentStatus.CONSENT_NON_PERSONALIZED, MobileServices.Ads.INSTANCE.getCurrentConsentStatus());
        assertEquals("1", MobileServices.Ads.INSTANCE.generateAdParam()
                .getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class).getString("npa"));

        // the purchases queried again: the answer stands, nothing is asked
        new InAppQueryListener(decks).onQueryPurchasesDone(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the one from before, so the second query showed none.
        assertSame(asked, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void openedPushNotificationWithAPageOpensItInTheWebView() throws Exception {
        // The OneSignal app id set at the application's start is checked first.
        assertEquals("local-push-app", OneSignal.INSTANCE.getAppId());
        // while the user mixes (without a session, the decks would open first, then the page)
        musicService = Robolectric.buildService(MusicService.class).create();

        JSONObject data = new JSONObject().put("webviewURL", "https://news.example/mix");
        // Calls the registered opened-notification handler directly, with additional data holding
        // a webviewURL.
        OneSignal.INSTANCE.getNotificationOpenedHandler().notificationOpened(
                new OSNotificationOpenedResult(new OSNotification(data, "https://news.example/")));

        Intent page = shadowOf(app).getNextStartedActivity();
        // Expects NotificationWebview to be started with the page's address in the
        // "additionalData" extra.
        assertEquals(NotificationWebview.class.getName(), page.getComponent().getClassName());
        assertEquals("https://news.example/mix", page.getStringExtra("additionalData"));
    }

    @Test
    public void faultInTheAppsOwnCodeReachesCrashReporting() {
        // Calls the provider's automix insert method with an empty Bundle, so it receives no
        // playlist parameters.
        app.getContentResolver().call(Uri.parse("content://" + CrossContentProvider.AUTHORITY),
                CrossContentProvider.INSERT_AUTOMIX_TRACKS_METHOD, null, new Bundle());

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The newest recorded exception must carry that message, so the failure was reported
        // rather than thrown to the caller.
        assertEquals("Trying to add to queue with no playlistParameters",
                crashlytics.recordedExceptions.get(crashlytics.recordedExceptions.size() - 1).getMessage());
    }
}
