/*
 * Drives CrossBillingController against a store that never pays. After the first in-app query
 * completes, all six SKUs are unowned, the record gate is closed and ads are shown. A buy starts
 * the store's purchase screen for result; closing it unpaid is parsed as RESULT_CANCELED and fires
 * no purchases-updated listener. The second test parses a RESULT_OK purchase whose signature is
 * not a valid store signature and checks that nothing becomes owned.
 */
package com.evlevan.crossdj.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.evlevan.common.billing.SkuType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicInteger;

/** Purchases with an unpaid store: every gate stays closed, and a buy ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CrossBillingControllerTest {

    @Test
    public void gatesStayClosedAndABuyEndsUnpaid() {
        // shouldGrantRecord is asserted false below, and the rewarded flag is static, so a reward
        // left by another test is cleared first.
        BillingConstants.isRecordingRewarded = false; // a new session
        CrossBillingController controller = CrossBillingController.createInstance(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda store the query result, because captured locals must
        // be effectively final.
        boolean[] firstQuery = new boolean[1];
        controller.registerOrCallFirstQueryInAppListener(success -> firstQuery[0] = success);
        AtomicInteger updates = new AtomicInteger();
        controller.registerPurchasesUpdatedListener(updates::incrementAndGet);
        // Idling runs the queued connection and query callbacks, so the first-query listener and
        // the prices are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(firstQuery[0]);
        assertEquals("USD", controller.getCurrency());
        assertEquals("$2.99", controller.getInappDesc("automix").getInAppPrice());
        for (String sku : new String[]{"automix", "key_lock", "advanced_audio", "sampler_essential_pack", "unlimited_record", "feature_pack"})
            assertFalse(sku, controller.isInappPurchased(sku));
        assertFalse(controller.shouldGrantRecord());
        assertTrue(controller.shouldDisplayAds());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The counter is zeroed so only updates caused by the buy below are counted.
        updates.set(0);
        controller.buySkuItem("automix", activity, SkuType.Inapp);
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // Buys are expected to be started with request code 4002.
        assertEquals(4002, buy.requestCode);
        ActivityController<PurchaseActivity> store = Robolectric.buildActivity(PurchaseActivity.class, buy.intent).setup();
        store.get().finish();
        Intent result = shadowOf(store.get()).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store.get()).getResultCode());
        // The canceled intent is handed over the same way a caller's onActivityResult would hand
        // it over.
        controller.parsePurchasesFromIntent(result);

        assertFalse(controller.isInappPurchased("automix"));
        // Zero updates means a canceled buy notifies no purchases-updated listener.
        assertEquals(0, updates.get());
    }

    @Test
    public void aPurchaseWithoutAValidStoreSignatureIsNotOwned() {
        CrossBillingController controller = CrossBillingController.createInstance(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // RESULT_OK and purchase data are present, but the signature does not verify, so the
        // purchase must be ignored.
        controller.parsePurchasesFromIntent(new Intent()
                .putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK)
                .putExtra(InAppBillingService.INAPP_PURCHASE_DATA, "{\"productId\":\"feature_pack\"}")
                .putExtra(InAppBillingService.INAPP_DATA_SIGNATURE, "c2lnbmF0dXJl"));
        assertFalse(controller.isInappPurchased("feature_pack"));
        assertFalse(controller.isInappPurchased("automix"));
        // With nothing owned, ads stay on.
        assertTrue(controller.shouldDisplayAds());
    }
}
