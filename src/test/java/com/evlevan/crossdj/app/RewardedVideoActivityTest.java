/*
 * Tests the rewarded video dialogs through watch(), which loads the ad, taps watch, runs the ad
 * activity for a set time and then closes it. A 16,000 ms watch should set the session reward:
 * recording for the plain dialog, or the named FX for the FX dialog. A 5,000 ms watch should set
 * nothing. The reward state is static in BillingConstants, so it is reset before each test. One
 * test then follows the next offer from the decks to the store's purchase screen and back, ending
 * unpaid.
 */
package com.evlevan.crossdj.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PurchaseActivity;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.google.android.gms.ads.AdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Rewarded videos: watched to the end they unlock recording (or a locked FX) for the session. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoActivityTest {

    @Before
    public void resetSession() {
        // These fields are static, so a reward from an earlier test would otherwise carry into
        // this one.
        BillingConstants.isRecordingRewarded = false;
        BillingConstants.rewardedFxInSession.setValue(null);
        CrossBillingController.createInstance(RuntimeEnvironment.getApplication());
    }

    /** Taps "watch", plays the ad for watchMillis, closes it; returns the dialog activity. */
    private Activity watch(Class<? extends RewardedVideoActivity> dialog, Intent intent, long watchMillis) {
        Activity activity = Robolectric.buildActivity(dialog, intent).setup().get();
        // Idling runs the tasks that setup() posted, so the ad is ready before the watch button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle(); // the ad loads
        activity.findViewById(R.id.watch_video_btn).performClick();
        // Robolectric does not launch started activities; it records them, and this call takes the
        // intent for the ad.
        Intent adIntent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the ad shows", adIntent);
        ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, adIntent).setup();
        // idleFor moves the main looper clock forward by watchMillis and runs every delayed task
        // due within that time. This is how 16,000 ms counts as a full watch and 5,000 ms as
        // closing early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(watchMillis));
        ad.get().finish(); // the user closes the ad
        // Driving the ad down through pause, stop and destroy lets the dialog receive the
        // ad-closed callback.
        ad.pause().stop().destroy();
        return activity;
    }

    @Test
    public void videoWatchedToItsEndUnlocksRecordingAndTheNextOfferSellsTheValuePack() {
        // This is the precondition: recording is not granted before any video has been watched.
        assertFalse(CrossBillingController.getInstance().shouldGrantRecord());
        Activity dialog = watch(RewardedVideoActivity.class, new Intent(), 16_000);
        assertTrue(BillingConstants.isRecordingRewarded);
        assertTrue(CrossBillingController.getInstance().shouldGrantRecord());
        assertTrue(dialog.isFinishing());

        // The next record offer, as the decks start it: the repeat wording and the value pack's buy.
        Activity decks = Robolectric.buildActivity(CrossDJActivity.class).get();
        // The request code REQUEST_VALUEPACK_BUY is what routes the offer's result back to the
        // decks as a value pack buy.
        decks.startActivityForResult(new Intent(decks, RewardedVideoActivity.class), CrossDJActivity.REQUEST_VALUEPACK_BUY);
        Intent offerIntent = shadowOf(decks).getNextStartedActivityForResult().intent;
        Activity offer = Robolectric.buildActivity(RewardedVideoActivity.class, offerIntent).setup().get();
        // After a reward, the dialog's title and message switch to the repeat-offer strings.
        assertEquals(offer.getString(R.string.other_rewarded_video_title), ((TextView) offer.findViewById(android.R.id.title)).getText().toString());
        assertEquals(offer.getString(R.string.other_rewarded_video_msg), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        View buyValuePack = offer.findViewById(R.id.buy_value_pack_btn);
        assertEquals(View.VISIBLE, buyValuePack.getVisibility());
        buyValuePack.performClick();
        // receiveResult passes the offer's code and intent into the decks' onActivityResult, which
        // should start the store purchase checked next.
        shadowOf(decks).receiveResult(offerIntent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());

        // The store's purchase screen closes without payment.
        Intent buy = shadowOf(decks).getNextStartedActivityForResult().intent;
        // The purchase is for the value pack SKU.
        assertEquals("feature_pack", buy.getStringExtra("sku"));
        ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class, buy).setup();
        // Finishing the purchase screen without setting a result stands for the user closing the
        // store without paying.
        purchase.get().finish();
        shadowOf(decks).receiveResult(buy, shadowOf(purchase.get()).getResultCode(), shadowOf(purchase.get()).getResultIntent());
        // The unpaid return must not mark the pack as owned.
        assertFalse(CrossBillingController.getInstance().isInappPurchased("feature_pack"));
    }

    @Test
    public void videoClosedBeforeItsEndUnlocksNothing() {
        // Closing the ad at 5,000 ms is before its end, so no reward is set.
        Activity dialog = watch(RewardedVideoActivity.class, new Intent(), 5_000);
        assertFalse(BillingConstants.isRecordingRewarded);
        assertFalse(CrossBillingController.getInstance().shouldGrantRecord());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void fxVideoWatchedToItsEndUnlocksThatFx() {
        // The FX to unlock travels by name in this extra.
        Intent intent = new Intent().putExtra(FxRewardedVideoActivity.REWARDED_FX_UNLOCK_NAME_KEY, "Echo");
        watch(FxRewardedVideoActivity.class, intent, 16_000);
        // Exactly one FX is unlocked, the named one, and the recording reward is left untouched.
        assertEquals(1, BillingConstants.rewardedFxInSession.getValue().size());
        assertTrue(BillingConstants.rewardedFxInSession.getValue().contains("Echo"));
        assertFalse(BillingConstants.isRecordingRewarded);
    }
}
