/*
 * Checks the house interstitial when it is opened with a layout id extra. It should log an open
 * event, show the value pack price, and finish with RESULT_CANCELED on dismiss or RESULT_OK on the
 * call-to-action. Both tests build the activity through show().
 */
package com.evlevan.crossdj.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The house interstitial, as CommercialPopupManager starts it. */
@RunWith(RobolectricTestRunner.class)
public class CrossInterstitialAdsActivityTest {

    private Activity show(int layoutId) {
        // The billing controller singleton is created first so that it already exists when setup()
        // drives the activity through onCreate, onStart and onResume.
        CrossBillingController.createInstance(RuntimeEnvironment.getApplication());
        // The extra under ADS_LAYOUT_KEY chooses the layout, and with it which interstitial is
        // shown.
        Intent intent = new Intent().putExtra(CrossInterstitialAdsActivity.ADS_LAYOUT_KEY, layoutId);
        return Robolectric.buildActivity(CrossInterstitialAdsActivity.class, intent).setup().get();
    }

    @Test
    public void valuePackInterstitialShowsItsPricesAndCloses() {
        Activity activity = show(R.layout.activity_valuepack_interstitial);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // Only the newest entry of the events list is checked, so events logged earlier in setup
        // do not affect the result.
        assertEquals("open_ValuePackInterstitial", analytics.events.get(analytics.events.size() - 1).first);
        assertEquals("$9.99", ((TextView) activity.findViewById(R.id.vp_price)).getText().toString());

        activity.findViewById(R.id.dismiss_btn).performClick();
        assertTrue(activity.isFinishing());
        // An activity also reports RESULT_CANCELED when it never calls setResult, so this
        // assertion holds for an explicit cancel and for no result at all.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void valuePackCallToActionAsksTheCallerToBuy() {
        Activity activity = show(R.layout.activity_valuepack_interstitial);
        activity.findViewById(R.id.ads_cta_btn).performClick();
        assertTrue(activity.isFinishing());
        // RESULT_OK is the signal that tells the caller to start the purchase.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
