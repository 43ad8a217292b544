/*
 * Offers to unlock a feature either by watching a rewarded video ad or by buying the value pack.
 * onCreate creates one ad and starts loading it at once. The watch button shows the ad if it has
 * loaded; otherwise it sets userIsWaitingForVideoAds and shows a spinner, leaving the load
 * callbacks to show the ad or give up. The two listeners share the activity's flags:
 * adLoadListener records that a load attempt ended and acts for a waiting user, while
 * rewardedAdStatusListener tracks whether the reward was earned and, on close, unlocks the feature
 * or reports an unfinished view.
 */
package com.evlevan.crossdj.app;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;

import com.evlevan.common.ads.AdLoadListener;
import com.evlevan.common.ads.RewardedAdStatusListener;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.BillingConstants;

public class RewardedVideoActivity extends AppCompatActivity
{


    protected ImageButton dismissBtn;
    protected TextView rewardDialogTitle;
    protected Button watchVideoBtn;
    protected Button buyValuePackBtn;
    protected ProgressBar adsLoading;
    protected TextView rewardDialogMessage;

    /**
     * True from a watch tap that found no loaded ad until the ad opens, fails to show, closes, or
     * loads while the activity is not started.
     */
    boolean userIsWaitingForVideoAds = false;
    /**
     * True once the current load attempt has reported a result; while false a tap starts no second
     * load and relies on the pending callback instead.
     */
    boolean loadingHasBeenHandled = false;

    /**
     * Opaque handle from MobileServices.Ads used for the loaded check, show and destroy; it is
     * replaced when a tap starts a new load.
     */
    private Object rewardedVideoAdWrapper = null;

    /**
     * Picks first-time or repeat wording by whether "record_rewarded_date" holds a non-negative
     * value; the -1 default means it was never stored. Only the repeat dialog offers the buy
     * button.
     */
    protected void fillRewardedTitleAndMessage() {
        //If there is already a date recording, show the regular rewarded ads dialog.
        if (PreferenceManager.getDefaultSharedPreferences(this).getLong("record_rewarded_date", -1L) >= 0) {
            buyValuePackBtn.setVisibility(View.VISIBLE);
            rewardDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.other_rewarded_ad_title_size));
            rewardDialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.other_rewarded_ad_msg_size));
            watchVideoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.other_rewarded_ad_btn_size));
            rewardDialogTitle.setText(R.string.other_rewarded_video_title);
            rewardDialogMessage.setText(R.string.other_rewarded_video_msg);
        } else {
            buyValuePackBtn.setVisibility(View.GONE);
            rewardDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.first_rewarded_ad_title_size));
            rewardDialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.first_rewarded_ad_msg_size));
            watchVideoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.first_rewarded_ad_btn_size));
            rewardDialogTitle.setText(R.string.first_rewarded_video_title);
            rewardDialogMessage.setText(R.string.first_rewarded_video_msg);
        }
    }


    private AdLoadListener adLoadListener = new AdLoadListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            // On failure the dialog only closes if the user is waiting; otherwise it stays silent,
            // and because the flag is now true the next tap starts a fresh load.
            loadingHasBeenHandled = true;

            if(userIsWaitingForVideoAds) {
                Toast.makeText(RewardedVideoActivity.this, getString(R.string.issue_load_rewarded_video), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onAdLoaded(@Nullable final Object ad) {
            // Checked first, so a load that finishes while the activity is stopped returns before
            // loadingHasBeenHandled is set.
            if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
                // The activity is no longer started: never show the ad now, and restore the
                // buttons so the loaded ad can be watched with a tap on return.
                userIsWaitingForVideoAds = false;
                adsLoading.setVisibility(View.GONE);
                watchVideoBtn.setVisibility(View.VISIBLE);
                fillRewardedTitleAndMessage();
                return;
            }
            loadingHasBeenHandled = true;

            // If nobody is waiting the ad stays loaded, and the next tap shows it directly through
            // isRewardedAdLoaded.
            if(userIsWaitingForVideoAds) {
                MobileServices.Ads.INSTANCE.showRewardedAd(RewardedVideoActivity.this, rewardedVideoAdWrapper, rewardedAdStatusListener);
            }
        }
    };


    private RewardedAdStatusListener rewardedAdStatusListener = new RewardedAdStatusListener() {

        // Set only by onRewardedAdComplete and never reset; the listener belongs to this activity
        // instance, so the flag covers every ad it shows.
        boolean rewardEarned = false;

        @Override
        public void onRewardedAdOpened() {
            // Clearing the flag once the ad is on screen stops later load callbacks from showing
            // it a second time.
            userIsWaitingForVideoAds = false;
        }

        @Override
        public void onRewardedAdComplete() {
            rewardEarned = true;
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            // Falls back to the repeat wording with the buy button visible and the spinner hidden,
            // so the user can still buy instead.
            userIsWaitingForVideoAds = false;
            Toast.makeText(RewardedVideoActivity.this, getString(R.string.issue_rewarded_video_playback), Toast.LENGTH_LONG).show();
            adsLoading.setVisibility(View.GONE);
            buyValuePackBtn.setVisibility(View.VISIBLE);
            rewardDialogTitle.setText(R.string.other_rewarded_video_title);
            rewardDialogMessage.setText(R.string.other_rewarded_video_msg);
        }

        @Override
        public void onRewardedAdClosed() {
            userIsWaitingForVideoAds = false;
            // The reward counts only if onRewardedAdComplete fired before the close; either way
            // the dialog finishes.
            if(rewardEarned) {
                RewardedVideoActivity.this.onUnlockFeatureAfterReward();
            } else {
                Toast.makeText(RewardedVideoActivity.this,R.string.issue_rewarde_video_not_watched_end, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rewarded_video);

        rewardDialogTitle = findViewById(android.R.id.title);
        rewardDialogMessage = findViewById(android.R.id.message);

        watchVideoBtn = findViewById(R.id.watch_video_btn);
        buyValuePackBtn = findViewById(R.id.buy_value_pack_btn);
        adsLoading = findViewById(R.id.ads_loading);

        dismissBtn = findViewById(R.id.dismiss_btn);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!Utils.hasLollipop()) {
            rewardDialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
        }

        buyValuePackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        watchVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (MobileServices.Ads.INSTANCE.isRewardedAdLoaded(rewardedVideoAdWrapper)) {
                    MobileServices.Ads.INSTANCE.showRewardedAd(RewardedVideoActivity.this, rewardedVideoAdWrapper, rewardedAdStatusListener);
                } else {

                    // A waiting user is served by adLoadListener: it shows the ad on load, or
                    // toasts and finishes on failure.
                    userIsWaitingForVideoAds = true;

                    watchVideoBtn.setVisibility(View.INVISIBLE);
                    buyValuePackBtn.setVisibility(View.GONE);
                    adsLoading.setVisibility(View.VISIBLE);
                    // Starts a new load only when the previous attempt has ended; while the first
                    // load from onCreate is still pending, its callback serves the tap.
                    if(loadingHasBeenHandled) {
                        loadingHasBeenHandled = false;
                        rewardedVideoAdWrapper = MobileServices.Ads.INSTANCE.createRewardedAd(RewardedVideoActivity.this, getString(R.string.rewarded_video_unit_id));
                        MobileServices.Ads.INSTANCE.loadRewardedAd(rewardedVideoAdWrapper,adLoadListener);
                    }
                }
            }
        });

        // mutate() gives this button its own drawable state, so the tint does not reach other
        // users of the same drawable. Only the start drawable is put back; the other three slots
        // are set to null.
        Drawable[] btnDrawables = watchVideoBtn.getCompoundDrawablesRelative();
        if (btnDrawables.length > 0) {
            Drawable playDrawable = DrawableCompat.wrap(btnDrawables[0].mutate());
            DrawableCompat.setTint(playDrawable, 0xFF0076FF);
            watchVideoBtn.setCompoundDrawablesRelative(playDrawable, null, null, null);
        }


        // The wording is chosen before loading starts, from the stored preference alone.
        fillRewardedTitleAndMessage();
        rewardedVideoAdWrapper = MobileServices.Ads.INSTANCE.createRewardedAd(RewardedVideoActivity.this, getString(R.string.rewarded_video_unit_id));
        MobileServices.Ads.INSTANCE.loadRewardedAd(rewardedVideoAdWrapper,adLoadListener);
    }


    @Override
    protected void onDestroy() {
        // Releases the current ad handle before the activity's own teardown.
        MobileServices.Ads.INSTANCE.destroyAd(RewardedVideoActivity.this, rewardedVideoAdWrapper);
        super.onDestroy();
    }

    /**
     * Protected so a subclass can change what the reward grants. By default it sets the static
     * BillingConstants.isRecordingRewarded flag, stores the reward's date (the next offer then shows
     * the repeat wording) and toasts with the application context, since the activity finishes
     * right after.
     */
    protected void onUnlockFeatureAfterReward() {
        BillingConstants.isRecordingRewarded = true;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("record_rewarded_date", System.currentTimeMillis()).apply();
        Toast.makeText(getApplicationContext(), getString(R.string.success_record_unlock), Toast.LENGTH_SHORT).show();
    }


}
