/*
 * Runs the main mixing screen: two player fragments (deck 0 and deck 1), mixer views, a crossfader
 * with autofade arrows, optional waveform and pitch strips, and a sliding overlay of control
 * panes, all wired to the native mix session singleton. In landscape both decks are shown at once;
 * in portrait only one is visible, and the switch buttons hide one fragment and show the other.
 * Native engine callbacks are registered by target object and method-name string in
 * registerNativeListeners and removed in unRegisterNativeListeners around mode changes and
 * destruction, and callbacks from other threads are posted to the main looper. onCreate builds
 * views and fragments, onStart registers mode listeners and replays stored preferences through
 * onSharedPreferenceChanged, onStop undoes that, and onDestroy unregisters everything and drops
 * its view references. Tutorial, billing, ads consent and license checks are attached through
 * listener objects.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;
import com.evlevan.common.ads.ConsentStatus;
import com.evlevan.common.billing.SkuType;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.common.license.LicenseCheckerCallback;
import com.evlevan.common.service.MixEngineActivity;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.crossdj.app.CrossDJStoreBottomBarActivity;
import com.evlevan.crossdj.app.CrossDJStorePackActivity;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.providers.CrossContentObserver;
import com.evlevan.crossdj.rateme.RateMeManager;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.services.UploadService;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.BeatmatcherView;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;
import com.evlevan.crossdj.widgets.SyncMeter;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdj.widgets.WaveformLayout;

import kotlin.Unit;

/**
 * Acts as the listener for preference changes, jog-wheel scratch events, tutorial requests,
 * automix state, mix-session mode switches, billing purchase updates and automix interpolation, so
 * most public callbacks below are driven by those components rather than by user input directly.
 */
public final class CrossDJActivity extends MixEngineActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AbstractJogWheel.JogScratchListener, DynamicTutoView.TutoListener, AutomixEngine.AutomixStateListener, MixSession.ModeListener, CrossBillingController.BillingPurchasesListener, InterpolatorEngine.Listener {

    /**
     * Fragment tag of deck A; it is also stored as a view tag on the portrait switch buttons and
     * compared with TextUtils.equals to pick slide directions.
     */
    public static final String PLAYER_A_TAG = "player_a_fragment";

    /**
     * Fragment tag of deck B; in portrait this fragment starts added but hidden.
     */
    public static final String PLAYER_B_TAG = "player_b_fragment";
    /**
     * Request code for the collection screen; a RESULT_OK reply carrying a non-negative
     * "playerIdx" extra loads that track into the given deck.
     */
    public static final int MY_MIX_REQUEST_CODE = 0;
    /**
     * Request code for the advanced settings screen, whose boolean extras may restart this
     * activity, restart the app, open MIDI device selection or show the tutorial.
     */
    public static final int ADVANCED_SETTINGS_REQUEST_CODE = 1;
    /**
     * Permission request code for RECORD_AUDIO, checked again in onRequestPermissionsResult.
     */
    public static final int REQUEST_RECORD = 10;
    /**
     * Request code for the value-pack screen; a RESULT_OK reply starts the "feature_pack"
     * purchase.
     */
    public static final int REQUEST_VALUEPACK_BUY = 20;

    /**
     * Static and read from the isLayoutTablet boolean resource in onCreate; it selects fixed mixer
     * views versus overlay mixers, crossfader thumb styling and whether the pitch strips may
     * toggle.
     */
    public static boolean sIsLayoutTablet;
    /**
     * Process-wide guard so the promo session counter is bumped at most once per process, even
     * when the activity is recreated or the mode changes several times.
     */
    private static boolean sPromoSessionAlreadyIncremented = false;

    private View rootView;

    private PlayerFragment mPlayerAFragment;
    private PlayerFragment mPlayerBFragment;
    private TextView mPlayerSwitchABtn;
    private TextView mPlayerSwitchBBtn;
    private CrossSlider mSamplerVolumeSlider;
    private Vumeter mVumeter;

    private View mWaveBendModeBtn;
    private View mWaveScratchModeBtn;
    private View mWaveBendPlusImage;
    private View mWaveBendMinusImage;
    private PitchView mWavePitchViewL;
    private PitchView mWavePitchViewR;
    private WaveformLayout mWaveformLayoutA;
    private WaveformLayout mWaveformLayoutB;
    private ViewGroup sessionTimeLineLayout;
    private SyncAndBeatMatcherLayout syncAndBeatMatcherLayout;
    private View beatMatcherView;
    private SyncMeter syncMeter;
    private View automixLabel;
    private CrossSlider crossfader;
    private OnCrossfaderTouchListener crossfaderTouchListener;
    private CrossContentObserver contentObserver;

    /**
     * True between onStart and onStop.
     */
    private boolean mStarted = false;
    /**
     * Receives the native VU-meter stream; it is registered with the mixer under the
     * "volumesListener" name and set to null in onDestroy, so it must not be used after that
     * point.
     */
    public VolumesListenerFactory volumesListener = new VolumesListenerFactory();
    public DynamicTutoView tutoView;

    private MoreViewController mMoreViewController;
    private ImageView moreButton;

    protected SimpleSlidingOverlay slidingOverlay = null;
    protected MixerView mixerLeft = null;
    protected MixerView mixerRight = null;
    protected View mSamplerBtn = null;
    private ImageView mWaveOrStoreBtn = null;


    /**
     * Created on the thread that builds the activity and used to delay or cancel
     * topLayoutRunnable; onDestroy sets it to null.
     */
    Handler mHandler = new Handler();
    /**
     * Jog scratch state: 0 means idle, 1 means a drag is in progress after the beatmatcher was
     * shown, and 2 means the drag ended and the beatmatcher hide may be pending.
     */
    int scratchMode = 0;
    /**
     * When true, jog scratch events are ignored, and a tutorial request for the sync meter also
     * clicks it.
     */
    boolean isInBeatmatcherView = false;

    private boolean mIsRecording = false;

    /**
     * When true, needToCallMoreView returns without touching the more view.
     */
    private boolean tutoLauchedAutomatically = false;
    private View frontRecordBtn;
    private View.OnLayoutChangeListener frontRecordLayoutChangeListener = null;
    private LicenseCheckerCallback licenseCheckerCallback;

    /**
     * Toggles the beatmatcher/top layout pair back and resets the scratch state; it is posted 1000
     * ms after a jog drag ends so the beatmatcher stays visible briefly after scratching.
     */
    private Runnable topLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateTopLayout();
            scratchMode = 0;
        }
    };

    /**
     * Starts FirebaseBindingAtivity using the application context rather than this activity.
     */
    public void shotItnow(){
        startActivity(new Intent(getApplicationContext(),FirebaseBindingAtivity.class));
    }
    /**
     * Compares the running package name with a Base64-decoded constant and kills the own process
     * when they differ; onCreate calls it right after setContentView, so a mismatch ends the app
     * before the rest of setup runs.
     */
    private void init01(Context context) {
        if (!context.getPackageName().equals(new String(Base64.decode("Y29tLnZpcnR1YWxjdWJhc2Vkai5jdWJhc2lzZGptaXhlcg==", 0)))) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * Starts Start_DjConnect from this activity.
     */
    public void startitnow(){
        startActivity(new Intent(CrossDJActivity.this,Start_DjConnect.class));
    }

    /**
     * Static entry point used by the in-app query listener to deliver the result of the first
     * purchase query to this instance.
     */
    public static void notifyBillingPurchaseQueryDone(CrossDJActivity activity, boolean success) {
        activity.billingPurchaseQueryDone(success);
    }

    /**
     * Used for deck B in portrait: reuses the fragment found by tag or creates one, and in one
     * transaction adds it hidden or hides it if it is visible. commit() is asynchronous, so the
     * returned fragment's added and hidden flags may not be updated yet when this returns.
     */
    private PlayerFragment addAndHidePlayerIfNeeded(String tag) {

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new PlayerFragment();
        }
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(R.id.player_fragment_container, fragment, tag);
            transaction.hide(fragment);
        } else if (!fragment.isHidden()) {
            transaction.hide(fragment);
        }
        transaction.commit();

        return fragment;
    }

    /**
     * Adds the more view with animation and marks the toggle button selected so its state matches
     * the container; removeMoreView is the reverse.
     */
    private void addMoreView() {
        mMoreViewController.addMoreViewToContainer(true);

        if (!moreButton.isSelected()) {
            moreButton.setSelected(true);
        }
    }

    /**
     * Used in landscape, where both decks are visible: a detached fragment is reattached, a new
     * one is added to the player container, and a hidden one is shown, all in one transaction.
     */
    private PlayerFragment addPlayerIfNeeded(String tag) {

        PlayerFragment fragment = (PlayerFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new PlayerFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            transaction.add(R.id.player_fragment_container, fragment, tag);
        }
        if (fragment.isHidden()) {
            transaction.show(fragment);
        }

        transaction.commit();

        return fragment;
    }

    /**
     * Tablets paint the mixer with the jog background theme colour and phones with the parameter
     * background colour; when the attribute is missing getColor falls back to 0x000000, which has
     * zero alpha and so is fully transparent. The TypedArray is recycled after the single read.
     */
    private void applyBackgroundColorForMixer(View mixer) {
        if (sIsLayoutTablet) {
            TypedArray parameters_bg_array = obtainStyledAttributes(1, new int[]{R.attr.player_jog_background_color});
            mixer.setBackgroundColor(parameters_bg_array.getColor(0, 0x000000));
            parameters_bg_array.recycle();
        } else {
            TypedArray parameters_bg_array = obtainStyledAttributes(1, new int[]{R.attr.player_param_background_color});
            mixer.setBackgroundColor(parameters_bg_array.getColor(0, 0x000000));
            parameters_bg_array.recycle();
        }
    }

    //Dialog to ask if quit crossDJ OR NOT
    public static void askToQuitCrossDJ(String message, final Activity activity) {
        // The positive button cancels every notification of the app, stops UploadService and
        // finishes the activity; that branch casts the activity to CrossDJActivity, so callers
        // must pass this class. The negative button only closes the dialog.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancelAll(); // remove notification bar
                        (activity).stopService(new Intent(activity, UploadService.class));
                        ((CrossDJActivity) activity).finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener)
                .show();
    }

    /**
     * Static pointer to the activity that last resumed; onDestroy clears it only if it still
     * points at the activity being destroyed, so a newer instance keeps its value.
     */
    public static Context notificationBackActivityContext;

    /**
     * Called from onResume, so the stored context is always the most recently resumed instance.
     */
    public static void displayNotification(Context context) {
        notificationBackActivityContext = context;
    }

    /**
     * Returns Unit so Kotlin code can use it as a function value. Nothing happens once the
     * lifecycle is DESTROYED, and the consent dialog opens only when consent is still unknown and
     * askConsent is true.
     */
    private Unit launchAdsConsentDialog(Boolean askConsent) {
        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return Unit.INSTANCE;
        final MobileServices.Ads ads = MobileServices.Ads.INSTANCE;

        if (ads.getCurrentConsentStatus() == ConsentStatus.CONSENT_UNKNOWN && askConsent) {
            ads.launchRGPDConsentDialog(this, ResourcesCompat.getDrawable(getResources(), R.drawable.crossdroid_logo_free, null), getString(R.string.app_name), "http://www.djapp.example/privacy/");
        }
        return Unit.INSTANCE;
    }


    /**
     * Does nothing when the query failed. If the feature pack is owned, the store button is
     * removed from its parent and the field set to null, which later code treats as absent. The
     * ads service, purchase-update listener and consent check start only when the billing
     * controller says ads should be shown.
     */
    private void billingPurchaseQueryDone(boolean success) {
        if (!success)
            return;

        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        if (billingController.isInappPurchased("feature_pack")) {
            if (mWaveOrStoreBtn != null) {
                ViewGroup parent = (ViewGroup) mWaveOrStoreBtn.getParent();
                parent.removeView(mWaveOrStoreBtn);
                mWaveOrStoreBtn = null;
            }
        }
        if (!billingController.shouldDisplayAds())
            return;

        MobileServices.Ads ads = MobileServices.Ads.INSTANCE;
        ads.initializeAdsService(getApplication());

        billingController.registerPurchasesUpdatedListener(this);

        ads.checkRGPDConsentStatus(this, getString(R.string.ad_publisher_id), new AdsConsentListener(this));

    }

    /**
     * In portrait the pane index depends on which deck is visible (1 when deck A is hidden,
     * otherwise 0); in landscape the caller's second argument is used. Most callers pass 10, and
     * needToCallSplitView passes 0 and 1 to fill both sides.
     */
    private void callViewForTutorial(int orientedPlayerViewIndex, int opositeOrientedLandscapeView) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mPlayerAFragment.isHidden())
                slidingOverlay.callSpecificViewWithNoAnimation(orientedPlayerViewIndex, 1);
            else
                slidingOverlay.callSpecificViewWithNoAnimation(orientedPlayerViewIndex, 0);
        } else {
            slidingOverlay.callSpecificViewWithNoAnimation(orientedPlayerViewIndex, opositeOrientedLandscapeView);
        }
    }

    /**
     * The full app skips billing entirely; otherwise an InAppQueryListener is registered, or
     * called at once if the first in-app query has already run, and that leads to
     * billingPurchaseQueryDone.
     */
    private void checkCommercialActions() {
        if (CrossUtils.isFullApp())
            return;

        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        billingController.registerOrCallFirstQueryInAppListener(new InAppQueryListener(this));
    }

    //To check rate Me
    private void checkForRating() {
        // A new RateMeManager is built on each onCreate and run at once; what it shows is up to
        // that class.
        RateMeManager manager;

        manager = new RateMeManager(this);
        manager.run();
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. When it is denied, the user sees
     * either a permanent snackbar with a rationale whose OK action asks for the permission, or the
     * system request directly, and false is returned so the caller does not start recording yet.
     * The answer arrives in onRequestPermissionsResult under REQUEST_RECORD.
     */
    private boolean checkRecordPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(CrossDJActivity.this, Manifest.permission.RECORD_AUDIO);
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Snackbar.make(rootView, getString(R.string.record_permission_explain), Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(CrossDJActivity.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        REQUEST_RECORD);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(CrossDJActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD);
            }
            return false;
        }
        return true;
    }

    /**
     * Called only in landscape. The bend and scratch buttons and both pitch views are used without
     * null checks, so the landscape layout must contain them; only the pitch toggle button is
     * optional.
     */
    private void computeWaveformZone() {
        mWaveBendPlusImage = findViewById(R.id.wave_bend_plus_image);
        mWaveBendMinusImage = findViewById(R.id.wave_bend_minus_image);
        mWavePitchViewL = (PitchView) findViewById(R.id.wave_pitch_view_l);
        mWavePitchViewR = (PitchView) findViewById(R.id.wave_pitch_view_r);
        mWavePitchViewL.setPlayerIdx(0);
        mWavePitchViewR.setPlayerIdx(1);

        View pitchToggleBtn = findViewById(R.id.wave_toggle_pitch_btn);
        if (pitchToggleBtn != null) {
            pitchToggleBtn.setOnClickListener(mOnClickListener);
        }

        mWaveBendModeBtn = findViewById(R.id.wave_bend_mode_btn);
        mWaveScratchModeBtn = findViewById(R.id.wave_scratch_mode_btn);
        mWaveBendModeBtn.setOnClickListener(mOnClickListener);
        mWaveScratchModeBtn.setOnClickListener(mOnClickListener);

        // Scratch mode is selected at start, matching the wave_jog_mode default of 0; onStart then
        // replays the stored preference through manageWaveformJogMode.
        mWaveScratchModeBtn.setSelected(true);
    }

    /**
     * One click listener serves the record, edit and control buttons of a sampler pane, and panes
     * without a samplerView are skipped. Until "sampler_edit_record" is purchased, any of these
     * buttons opens a dialog whose positive button starts that purchase.
     */
    private void connectSamplerBtnFromContainer(View container) {
        if (container != null) {
            final SamplerView samplerView = (SamplerView) container.findViewById(R.id.samplerView);
            if (samplerView == null) {
                return;
            }

            View.OnClickListener onSamplerBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CrossBillingController billingController = CrossBillingController.Companion.getInstance();
                    if (!billingController.isInappPurchased("sampler_edit_record")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CrossDJActivity.this);
                        builder.setTitle(R.string.sampler_edit_and_record);
                        builder.setMessage(R.string.sampler_edit_record_desc);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        billingController.buySkuItem("sampler_edit_record", CrossDJActivity.this, SkuType.Inapp);
                                        break;
                                }
                            }
                        };
                        builder.setPositiveButton(getString(R.string.buy_this), listener);
                        builder.setNegativeButton(R.string.cancel, listener);
                        builder.show();
                        return;
                    }

                    // The control button records on the sampler of deck 0 and edits on any other
                    // deck; recording always goes through checkRecordPermission first and simply
                    // does not start when it returns false.
                    switch (v.getId()) {
                        case R.id.sampler_rec_btn:
                            if (checkRecordPermission()) {
                                samplerView.switchRecordMode(v);
                            }
                            break;
                        case R.id.sampler_edit_btn:
                            samplerView.switchEditionMode(v);
                            break;
                        case R.id.sampler_control_btn:
                            if (samplerView.getPlayerIdx() == 0) {
                                if (checkRecordPermission()) {
                                    samplerView.switchRecordMode(v);
                                }
                            } else {
                                samplerView.switchEditionMode(v);
                            }
                            break;
                    }
                }
            };
            View samplerEdit = samplerView.findViewById(R.id.sampler_edit_btn);
            if (samplerEdit != null) {
                samplerEdit.setOnClickListener(onSamplerBtnClickListener);
            }
            View samplerRec = samplerView.findViewById(R.id.sampler_rec_btn);
            if (samplerRec != null) {
                samplerRec.setOnClickListener(onSamplerBtnClickListener);
            }
            View controlButton = samplerView.findViewById(R.id.sampler_control_btn);
            if (controlButton != null) {
                controlButton.setOnClickListener(onSamplerBtnClickListener);
            }
        }
    }

    /**
     * The overlay type is chosen once per activity instance from the orientation at that time: a
     * single pane in portrait and a double pane in landscape. Later calls reuse it, and onDestroy
     * sets it to null.
     */
    private void createSlidingOverlayIfNeeded() {
        if (slidingOverlay == null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                slidingOverlay = new SimpleSlidingOverlay(this);
            } else {
                slidingOverlay = new DoubleViewSlidingOverlay(this);
            }
        }
    }

    /**
     * Adds one to auto_mess_session_number, for example 3 becomes 4, unless ads are off and both
     * promo triggers have already passed. The static flag is set before the check, so even a
     * skipped increment counts as this process's one attempt.
     */
    private void incrementSessionForAppPromoIfNeeded() {
        if (sPromoSessionAlreadyIncremented)
            return;

        sPromoSessionAlreadyIncremented = true;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int sessionNumber = defaultSharedPreferences.getInt("auto_mess_session_number", 0);
        boolean trigger1 = defaultSharedPreferences.getBoolean("has_passed_trigger_1", false);
        boolean trigger2 = defaultSharedPreferences.getBoolean("has_passed_trigger_2", false);
        if (!CrossBillingController.Companion.getInstance().shouldDisplayAds() && trigger1 && trigger2)
            return;

        defaultSharedPreferences.edit().putInt("auto_mess_session_number", sessionNumber + 1).apply();
    }

    /**
     * Each switch button carries its own deck's tag and the other deck's tag; mOnPlayerSwitchClick
     * passes them on, so the tapped deck is shown and the other hidden. Deck A starts selected
     * because onCreate shows A and hides B in portrait.
     */
    private void managePortraitView() {
        mPlayerSwitchABtn = (TextView) findViewById(R.id.player_A_switch);
        mPlayerSwitchBBtn = (TextView) findViewById(R.id.player_B_switch);
        mPlayerSwitchABtn.setTextColor(ThemeUtils.getPlayerColor(0));
        mPlayerSwitchBBtn.setTextColor(ThemeUtils.getPlayerColor(1));

        mPlayerSwitchABtn.setTag(R.id.player_fragment_tag, PLAYER_A_TAG);
        mPlayerSwitchABtn.setTag(R.id.player_fragment_replace_tag, PLAYER_B_TAG);
        mPlayerSwitchBBtn.setTag(R.id.player_fragment_tag, PLAYER_B_TAG);
        mPlayerSwitchBBtn.setTag(R.id.player_fragment_replace_tag, PLAYER_A_TAG);

        mPlayerSwitchABtn.setOnClickListener(mOnPlayerSwitchClick);
        mPlayerSwitchBBtn.setOnClickListener(mOnPlayerSwitchClick);

        mPlayerSwitchABtn.setSelected(true);
    }

    /**
     * A selected button means the pitch strips are shown: they slide out and become GONE,
     * otherwise they become VISIBLE and slide in, and then the selection flips. Tablets skip this
     * and the button keeps its state.
     */
    private void manageWavePitchViewVisibility(View btn) {
        if (sIsLayoutTablet) {
            return;
        }
        final boolean isSelected = btn.isSelected();

        if (isSelected) {
            mWavePitchViewL.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            mWavePitchViewL.setVisibility(View.GONE);
            mWavePitchViewR.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
            mWavePitchViewR.setVisibility(View.GONE);
        } else {
            mWavePitchViewL.setVisibility(View.VISIBLE);
            mWavePitchViewL.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
            mWavePitchViewR.setVisibility(View.VISIBLE);
            mWavePitchViewR.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        }

        btn.setSelected(!isSelected);
    }

    /**
     * Returns early when the requested mode is already active, which means bend already selected
     * or scratch already unselected for a bend request, and the reverse for scratch. Otherwise
     * both waveform layouts switch mode, the two buttons swap selection, and the bend plus/minus
     * images appear only in bend mode.
     */
    private void manageWaveformJogMode(boolean fromBendClick) {
        if (mWaveformLayoutA == null || mWaveformLayoutB == null)
            return;

        if (mWaveBendModeBtn.isSelected() == fromBendClick)
            return;

        if (mWaveScratchModeBtn.isSelected() == !fromBendClick)
            return;

        mWaveformLayoutA.setBendMode(fromBendClick);
        mWaveformLayoutB.setBendMode(fromBendClick);
        mWaveBendModeBtn.setSelected(fromBendClick);
        mWaveScratchModeBtn.setSelected(!fromBendClick);
        mWaveBendPlusImage.setVisibility(fromBendClick ? View.VISIBLE : View.GONE);
        mWaveBendMinusImage.setVisibility(fromBendClick ? View.VISIBLE : View.GONE);
    }

    /**
     * A selected button means the waveforms are shown. They animate in or out, the selection
     * flips, and the more button is hidden while waveforms are visible: isSelected false shows
     * waveforms and passes visible=false.
     */
    private void manageWaveformsVisibility(View btn) {
        final boolean isSelected = btn.isSelected();

        showHideGLWaveform(!isSelected, true);

        btn.setSelected(!isSelected);
        manageLeftAndRightButtonVisibility(false, isSelected);
    }

    /**
     * Called by the native recorder for MIDI record state changes, possibly off the main thread,
     * so the work is posted to the UI thread; any state of 1 or more counts as recording.
     */
    private void midiRecorderStateChanged(final int finalState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMoreViewController != null) {
                    mMoreViewController.manageRecord(finalState >= 1, MoreViewController.RecordFromEnum.record_fromMidi);
                }
            }
        });
    }

    /**
     * A value of 0 from the collection command is ignored. Any other value opens the collection
     * screen with PlayerIdx 10 and the current drawer item, and its result comes back in
     * onActivityResult under MY_MIX_REQUEST_CODE.
     */
    private void openCollectionListener(int which) {
        if (which == 0)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent collectionIntent = new Intent(CrossDJActivity.this, CollectionActivity.class);
                collectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                collectionIntent.putExtra("PlayerIdx", 10);
                collectionIntent.putExtra("drawerItem", PlayerFragment.sDrawerItemSelected);
                startActivityForResult(collectionIntent, MY_MIX_REQUEST_CODE);
            }
        });
    }

    /**
     * Any positive state counts as recording for mIsRecording, but the record-styled more button
     * background appears only when the state is exactly 1. The same drawable swap runs directly on
     * the main thread or is posted to it.
     */
    private void recorderStateChanged(final int finalState) {
        mIsRecording = finalState > 0;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (moreButton == null) return;
            if (finalState != 1) {
                final Drawable drawable =getResources().getDrawable(R.drawable.btn_switch_more_bg);
                moreButton.setBackground(drawable);
            } else {
              final Drawable drawable = getResources().getDrawable(R.drawable.btn_switch_more_bg_record);
               moreButton.setBackground(drawable);
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (moreButton == null) return;
                    if (finalState != 1) {
                        final Drawable drawable =getResources().getDrawable(R.drawable.btn_switch_more_bg);
                        moreButton.setBackground(drawable);
                    } else {
                        final Drawable drawable = getResources().getDrawable(R.drawable.btn_switch_more_bg_record);
                        moreButton.setBackground(drawable);
                    }
                }
            });

        }
    }

    /**
     * Removes the more view with animation and clears the toggle button's selection to match.
     */
    private void removeMoreView() {
        mMoreViewController.removeMoreViewFromContainer(true);
        if (moreButton.isSelected()) {
            moreButton.setSelected(false);
        }
    }



    /**
     * Shows tagToReplace and hides tagToHide in one transaction. With animation, deck A slides in
     * from the left and deck B from the right. commitAllowingStateLoss lets the swap run even
     * after state has been saved, at the cost of losing it on restore.
     */
    private PlayerFragment replaceHiddenPlayerIfNeeded(String tagToReplace, String tagToHide, boolean needToAnimateTransition) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        PlayerFragment fragment = (PlayerFragment) supportFragmentManager.findFragmentByTag(tagToReplace);
        if (fragment == null) {
            fragment = new PlayerFragment();
        }
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        if (needToAnimateTransition) {
            int animIn;
            int animOut;
            if (TextUtils.equals(tagToReplace, PLAYER_A_TAG)) {
                animIn = R.anim.slide_in_left_no_fade;
                animOut = R.anim.slide_out_right_no_fade;
            } else {
                animIn = R.anim.slide_in_right_no_fade;
                animOut = R.anim.slide_out_left_no_fade;
            }
            transaction.setCustomAnimations(animIn, animOut);
        }
        PlayerFragment tagToHideFragment = (PlayerFragment) supportFragmentManager.findFragmentByTag(tagToHide);
        if (tagToHideFragment != null && tagToHideFragment.isAdded()) {
            transaction.hide(tagToHideFragment);
        }
        if (fragment.isHidden()) {
            transaction.show(fragment);
        } else if (!fragment.isAdded()) {
            transaction.add(R.id.player_fragment_container, fragment, tagToReplace);
        }
        transaction.commitAllowingStateLoss();

        // Update couple of views when fragment changed
        if (fragment.getView() != null) {
            retrieveBeatmatcherLayout(fragment.getView(), true);
            retrieveSyncMeter(fragment.getView());
            retrieveToggleMoreViewBtn(fragment.getView());
        }

        // Only the portrait layout has switch buttons; the selected one always matches the shown
        // deck.
        if (mPlayerSwitchABtn != null && mPlayerSwitchBBtn != null) {
            if (TextUtils.equals(tagToReplace, PLAYER_A_TAG)) {
                mPlayerSwitchABtn.setSelected(true);
                mPlayerSwitchBBtn.setSelected(false);
            } else {
                mPlayerSwitchABtn.setSelected(false);
                mPlayerSwitchBBtn.setSelected(true);
            }
        }
        return fragment;
    }

    /**
     * Gives the left and right beatmatchers deck indices 0 and 1. With needToShow, the new layout
     * replaces beatMatcherView and copies the old one's visibility, so a shown beatmatcher stays
     * shown across a deck swap.
     */
    private void retrieveBeatmatcherLayout(View fragmentView, boolean needToShow) {
        View newBeatmatcherLayout = fragmentView.findViewById(R.id.beatmatcher_layout);
        if (newBeatmatcherLayout != null) {
            BeatmatcherView beatmatcherViewLeft = (BeatmatcherView) newBeatmatcherLayout.findViewById(R.id.player_A_beatmatcher);
            BeatmatcherView beatmatcherViewRight = (BeatmatcherView) newBeatmatcherLayout.findViewById(R.id.player_B_beatmatcher);
            beatmatcherViewLeft.setPlayerIdx(0);
            beatmatcherViewRight.setPlayerIdx(1);
        }
        if (needToShow) {
            View oldBeatmatcherLayout = beatMatcherView;
            beatMatcherView = newBeatmatcherLayout;

            if (beatMatcherView != null && oldBeatmatcherLayout != null) {
                beatMatcherView.setVisibility(oldBeatmatcherLayout.getVisibility());
            }
        }
    }

    /**
     * Phone layouts only: one slider sets both sampler gains, A and B, to the same progress.
     */
    private void retrieveSamplerGlobalVolumeSlider() {
        mSamplerVolumeSlider = (CrossSlider) findViewById(R.id.sampler_global_vol_slider);
        if (mSamplerVolumeSlider != null) {
            mSamplerVolumeSlider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
                @Override
                public void onSliderProgressWillChange(CrossSlider view, double progress) {
                    MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A, progress);
                    MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B, progress);
                }
            });

        }
    }

    /**
     * Rebinds syncMeter to the copy inside the given view and carries over the previous selection.
     * A click cancels any pending auto-hide and toggles the top layout only when the selection
     * matches the beatmatcher visibility, for example visible and selected; then the selection
     * flips.
     */
    private void retrieveSyncMeter(View v) {
        View syncMeterTemp = syncMeter;
        syncMeter = (SyncMeter) v.findViewById(R.id.sync_meter);
        if (syncMeter != null) {
            syncMeter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean syncMeterIsVisible = beatMatcherView.getVisibility() == View.VISIBLE;
                    boolean isSelected = syncMeter.isSelected();
                    mHandler.removeCallbacks(topLayoutRunnable);
                    if (syncMeterIsVisible && isSelected || !syncMeterIsVisible && !isSelected)
                        updateTopLayout();

                    syncMeter.setSelected(!isSelected);
                }
            });
            if (syncMeterTemp != null) {
                syncMeter.setSelected(syncMeterTemp.isSelected());
            }
        }
    }

    /**
     * Rebinds moreButton to the toggle inside the given view; a tap adds or removes the more view
     * depending on its selection. Once the controller exists, the selection is copied from whether
     * the more view is actually added.
     */
    private void retrieveToggleMoreViewBtn(View container) {
        moreButton = (ImageView) container.findViewById(R.id.toggle_more_view_btn);

        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!view.isSelected()) {
                        addMoreView();
                    } else {
                        removeMoreView();
                    }
                }
            });
        }

        if (mMoreViewController != null) {
            moreButton.setSelected(mMoreViewController.isMoreViewAdded());
        }
    }

    /**
     * Without animation the children's visibility is set at once; onCreate uses this at first
     * layout to start with waveforms hidden. With animation they translate vertically by the
     * layout height over 400 ms, decelerating in and accelerating out, are made visible when it
     * starts, and become GONE at the end only when hiding.
     */
    private void showHideGLWaveform(final boolean show, boolean withAnimation) {
        final int childCount = sessionTimeLineLayout.getChildCount();
        int i = 0;
        if (!withAnimation) {
            i |= 0;
            while (i < childCount) {
                sessionTimeLineLayout.getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
                i++;
            }
            return;
        }
        final int fromY = show ? -sessionTimeLineLayout.getHeight() : 0;
        final int toY = show ? 0 : -sessionTimeLineLayout.getHeight();

        TranslateAnimation anim = new TranslateAnimation(0, 0, fromY, toY);
        anim.setInterpolator(this, show ? android.R.interpolator.decelerate_cubic : android.R.interpolator.accelerate_cubic);
        anim.setDuration(400);

        for (; i < childCount; i++) {
            sessionTimeLineLayout.getChildAt(i).startAnimation(anim);
        }

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                for (int i = 0; i < childCount; i++) {
                    sessionTimeLineLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    for (int i = 0; i < childCount; i++) {
                        sessionTimeLineLayout.getChildAt(i).setVisibility(View.GONE);
                    }
                }
                sessionTimeLineLayout.requestLayout();
            }
        });
    }

    /**
     * Phones change the crossfader's default thumb colours and tablets swap the thumb drawable;
     * the automix label is visible only while automix is active. It does nothing when the
     * crossfader is null.
     */
    private void updateCrossFadeAutomix(boolean isAutomix) {
        if (crossfader == null)
            return;

        if (!sIsLayoutTablet) {
            crossfader.setDefaultThumbColors(!isAutomix ? -8355712 : -1710619, isAutomix ? -5978311 : -1710619);
        } else {
            if (isAutomix) {
                crossfader.setThumb(getResources().getDrawable(R.drawable.thumb_crossfader_automix));
            } else {
                crossfader.setThumb(getResources().getDrawable(R.drawable.thumb_crossfader));
            }
        }
        automixLabel.setVisibility(isAutomix ? View.VISIBLE : View.GONE);
    }
    /**
     * Clamps the volume to the range 0 to the music stream maximum and sends it to the mixer as a
     * fraction; it never changes the system stream volume. With a maximum of 15, an input of 20
     * becomes 15 and gives 1.0, and 7 gives about 0.467.
     */
    private void updateStreamVolumeInternal(int streamVolume, int flags){
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;

        if (streamVolume > am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
            streamVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        try {
            if (streamVolume < 0) streamVolume = 0;
            MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, streamVolume / (double)am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds the button's rectangle in window coordinates and hands it to the tutorial view for
     * the loop/locator, EQ or FX pane. The EQ zone is only set on phones.
     */
    private void updateSwitchButtonPositionForTutorial(View v, final int width, final int height, int which) {
        final int[] loc = new int[2];
        v.getLocationInWindow(loc);
        Rect r = new Rect(loc[0], loc[1], loc[0] + width, loc[1] + height);
        if (which == getResources().getInteger(R.integer.locator_loop_index)) {
            tutoView.setLocSwitchBtnZone(r);
        } else if (which == getResources().getInteger(R.integer.eq_index)) {
            if (!sIsLayoutTablet) {
                tutoView.setMixSwitchBtnZone(r);
            }
        } else if (which == getResources().getInteger(R.integer.fx_index)) {
            tutoView.setFxSwitchBtnZone(r);
        }
    }

    /**
     * Toggles the beatmatcher and passes its previous visibility to the record button and both
     * decks' top layouts, so they end up opposite to it. For example, when the beatmatcher was
     * GONE it becomes VISIBLE, and the top layouts and record button become GONE. Nothing happens
     * when there is no beatmatcher or the activity is finishing.
     */
    private void updateTopLayout() {
        if (beatMatcherView == null || isFinishing())
            return;
        int visibility = beatMatcherView.getVisibility();
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        if (frontRecordBtn != null)
            frontRecordBtn.setVisibility(visibility);

        if (syncAndBeatMatcherLayout != null) {
            syncAndBeatMatcherLayout.shouldShowBeatmatcher(visibility != View.VISIBLE);
        } else {
            if (visibility != View.VISIBLE) {
                beatMatcherView.setVisibility(View.VISIBLE);
                beatMatcherView.startAnimation(fadeIn);
            } else {
                beatMatcherView.setVisibility(View.GONE);
            }
        }

        if (mPlayerAFragment.isAdded()) {
            mPlayerAFragment.setTopLayoutVisibility(visibility, fadeIn);
        }
        if (mPlayerBFragment.isAdded()) {
            mPlayerBFragment.setTopLayoutVisibility(visibility, fadeIn);
        }

    }

    /**
     * Called by the automix engine when automix starts or stops.
     */
    @Override
    public void automixChanged(boolean activated) {
        updateCrossFadeAutomix(activated);
    }

    /**
     * Public wrapper so code outside this class can start the consent flow.
     */
    public Unit checkAdsConsent(Boolean askConsent) {
        return launchAdsConsentDialog(askConsent);
    }

    /**
     * Engine callback carrying the crossfader position; the value is multiplied by 1000 and cut to
     * an int, so 0.5 becomes progress 500.
     */
    public void crossfaderListener(double currentCrossfaderValue) {
        crossfader.setProgress((int) (currentCrossfaderValue * 1000));
    }

    /**
     * Shows the tutorial overlay and closes the more view without animation, so the tutorial is
     * not covered by it.
     */
    protected void displayTutorial() {
        tutoView.setVisibility(View.VISIBLE);
        moreButton.setSelected(false);

        if (mMoreViewController.isMoreViewAdded()) {
            mMoreViewController.removeMoreViewFromContainer(false);
        }
    }

    /**
     * Notifies the native audio layer that this activity has started whenever the mix session is
     * set up again.
     */
    @Override
    protected void doSomeMixSessionInit() {
        ((DjMixSession) MixSession.getDjMixInstance()).juce().activityStarted(this);
    }

    /**
     * Exposes the crossfader slider; it is null after onDestroy.
     */
    public CrossSlider getCrossfader() {
        return crossfader;
    }

    @Override
    protected Class<? extends MixEngineService> getMusicServiceClass() {
        // Tells the base engine activity which service class runs the mix engine.
        return MusicService.class;
    }

    /**
     * Maps deck index 0 to player A and 1 to player B; any other index, such as 10 used for the
     * crossfader, gives null.
     */
    public PlayerFragment getPlayerFragment(int playerIdx) {
        PlayerFragment playerFragment;
        switch (playerIdx) {
            case 0:
                playerFragment = mPlayerAFragment;
                break;
            case 1:
                playerFragment = mPlayerBFragment;
                break;
            default:
                playerFragment = null;
                break;
        }
        return playerFragment;
    }

    @Override
    @MainThread
    public void interpolatorFinished(InterpolatorEngine interpolatorEngine) {

        if (crossfader != null)
            crossfader.lockUserAction(false);

    }

    @Override
    @MainThread
    public void interpolatorNewValue(InterpolatorEngine interpolatorEngine, double value) {

    }

    @Override
    @MainThread
    public void interpolatorStart(InterpolatorEngine interpolatorEngine) {
        if (crossfader != null)
            crossfader.lockUserAction(true);
    }

    @Override
    @MainThread
    public void interpolatorStopped(InterpolatorEngine interpolatorEngine) {

        if (crossfader != null)
            crossfader.lockUserAction(false);
    }

    /**
     * Both decks must be bound, because the two fragments are used without null checks.
     */
    public boolean isPlayingTrack() {
        return getPlayerFragment(0).isPlaying() || getPlayerFragment(1).isPlaying();
    }

    /**
     * Forwards the collection result to the target deck's fragment, passing the deck index as its
     * request code; an unknown deck or a null intent is ignored.
     */
    public void loadTrackInDeck(Intent data, int playerIdx) {
        PlayerFragment fragment = getPlayerFragment(playerIdx);
        if (fragment != null && data != null) {
            fragment.onActivityResult(playerIdx, RESULT_OK, data);
        }
    }

    /**
     * On phone layouts the global sampler slider and the master VU meter share a place, so showing
     * one hides the other.
     */
    public void manageGlobalSamplerVolumeVisibility(boolean activated) {
        if (mSamplerVolumeSlider == null) {
            return;
        }

        mSamplerVolumeSlider.setVisibility(activated ? View.VISIBLE : View.GONE);
        mVumeter.setVisibility(activated ? View.GONE : View.VISIBLE);
    }

    /**
     * managePitch picks the wave/store button; when that button is absent, the more button is
     * affected instead.
     */
    public void manageLeftAndRightButtonVisibility(boolean managePitch, final boolean visible) {
        if (managePitch && mWaveOrStoreBtn != null) {
            mWaveOrStoreBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            moreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ensures the overlay exists, then lets it find the pane switch buttons in paneLayout and
     * attach the layout listener that reports their positions to the tutorial.
     */
    public void manageSwitchPaneLayout(View paneLayout, int index) {
        createSlidingOverlayIfNeeded();
        slidingOverlay.findSwitchButtons(this, paneLayout, mAdditionnalBtnLayoutChangeListener, index);
    }

    /**
     * MIDI master volume arrives in the range 0 to 1 and is scaled to stream steps first; with a
     * maximum of 15, 0.5 gives step 7, which reaches the mixer as 7/15.
     */
    public void midiMasterVolumeListener(double masterVolume) {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        updateStreamVolumeInternal((int) (masterVolume * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    /**
     * After a mode switch the native listeners are registered again. Without storage permission
     * the splash screen takes over and this activity finishes; otherwise songs are synced if the
     * media observer saw changes, and the promo counter may be bumped.
     */
    @Override
    public void modeHasChanged() {
        registerNativeListeners();
        if (ContextCompat.checkSelfPermission(this, CrossDJApplication.STORAGE_PERMISSION) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }

        if (contentObserver != null && contentObserver.shouldResync()) {
            SongsSynchronizer.runSynchronization(false);
        }

        incrementSessionForAppPromoIfNeeded();
    }

    /**
     * Listeners are removed before the mode switch and registered again in modeHasChanged.
     */
    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void needToCallFxView() {
        // Tutorial request to show the FX pane.
        callViewForTutorial(getResources().getInteger(R.integer.fx_index), 10);
    }

    @Override
    public void needToCallLocatorView() {
        // Tutorial request to show the loop/locator pane.
        callViewForTutorial(getResources().getInteger(R.integer.locator_loop_index), 10); // index of views which contains loop/locator views
    }

    @Override
    public void needToCallMixerView() {
        // Tutorial request to show the mixer/EQ pane.
        callViewForTutorial(getResources().getInteger(R.integer.eq_index), 10);
    }

    @Override
    public void needToCallMoreView(boolean needToShowMoreView) {
        // The tutorial may show or hide the more view; both left and right buttons are made
        // visible so it can point at them.
        if (tutoLauchedAutomatically) {
            return;
        }
        moreButton.setSelected(needToShowMoreView);
        manageLeftAndRightButtonVisibility(false, true);
        manageLeftAndRightButtonVisibility(true, true);
        if (needToShowMoreView) {
            mMoreViewController.addMoreViewToContainer(false);
        } else {
            mMoreViewController.removeMoreViewFromContainer(false);
        }
    }

    @Override
    public void needToCallPlayerView() {
        // Tutorial request to bring the player pane back.
        callViewForTutorial(getResources().getInteger(R.integer.player_index), 10); // index of views which contains player views

    }

    @Override
    public void needToCallPrecueingView(boolean needToShow) {
        // In audio_mix_mode 1 the monitor button is already shown by onSharedPreferenceChanged, so
        // the tutorial only toggles it in the other modes.
        if (mixerLeft != null) {
            if ((PreferenceManager.getDefaultSharedPreferences(this).getInt("audio_mix_mode", 0)) != 1)
                mixerLeft.setShowMonitorButton(needToShow);
        }

    }

    @Override
    public void needToCallSetMasterDownBeatView(boolean needToShowIndBtns) {
        // Demonstrated on deck A only: while shown, the cue button is selected and the
        // master-downbeat button takes the place of the sync button.
        PlayerFragment playerFragment = getPlayerFragment(0);
        View playerView = playerFragment.getView();
        if (playerView != null) {
            View cueBtn = playerView.findViewById(R.id.cueBtn);
            View masterDownBeatBtn = playerView.findViewById(R.id.masterDownBeatBtn);
            View syncBtn = playerView.findViewById(R.id.syncBtn);
            if (needToShowIndBtns) {
                cueBtn.setSelected(true);
                masterDownBeatBtn.setVisibility(View.VISIBLE);
                syncBtn.setVisibility(View.GONE);
            } else {
                cueBtn.setSelected(false);
                masterDownBeatBtn.setVisibility(View.GONE);
                syncBtn.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void needToCallSplitView() {
        // Landscape split view: the loop/locator pane goes on side 0 and FX on side 1.
        callViewForTutorial(getResources().getInteger(R.integer.locator_loop_index), 0);
        callViewForTutorial(getResources().getInteger(R.integer.fx_index), 1);
    }

    @Override
    public void needToCallSyncMeter(boolean needToShowSyncMeter) {
        if (syncMeter == null) {
            return;
        }
        // The click toggles the top layout as if the user had tapped the meter; demo mode is then
        // set either way.
        if (needToShowSyncMeter && isInBeatmatcherView) {
            syncMeter.performClick();
        }
        syncMeter.setDemoMode(needToShowSyncMeter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is handled here; anything else goes to the base class.
        final CrossBillingController controller = CrossBillingController.Companion.getInstance();

        if (requestCode == ADVANCED_SETTINGS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null)
                    return;
                // A theme change restarts this activity unless the settings screen also asked to
                // quit, in which case restartApp below restarts the whole process.
                if (data.getBooleanExtra("themesHaveChanged", false) && !data.getBooleanExtra("needToQuit", false)) {
                    finish();
                    Intent intent = new Intent(this, CrossDJActivity.class);
                    startActivity(intent);
                }
                if (data.getBooleanExtra("connectToMidiController", false)) {
                    if (DjMixSession.instance.legacyMidiManager() != null)
                        DjMixSession.instance.legacyMidiManager().chooseMidiDevice();
                } else if (data.getBooleanExtra("needToQuit", false)) {
                    restartApp();
                } else if (data.getBooleanExtra("displayTutorial", false)) {
                    displayTutorial();
                }
            }
        } else if (requestCode == MY_MIX_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // -1 means no deck was chosen, so nothing is loaded.
                int playerToLoadIdx = data.getIntExtra("playerIdx", -1);
                if (playerToLoadIdx >= 0) {
                    loadTrackInDeck(data, playerToLoadIdx);
                }
            }
        } else if (requestCode == REQUEST_VALUEPACK_BUY) {
            if (resultCode == Activity.RESULT_OK) {
                controller.buySkuItem("feature_pack", this, SkuType.Inapp);
            }
        } else if (requestCode == 4002) {
            controller.parsePurchasesFromIntent(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Uses a 32-bit window format and keeps the screen on while this window is attached.
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {

        // Back closes the open layers in order: the store/waveform panel, then the more view, then
        // the tutorial, then an open overlay pane. Only when none of these is open does it ask
        // whether to quit.
        if (mWaveOrStoreBtn != null && mWaveOrStoreBtn.isSelected()) {
            mWaveOrStoreBtn.performClick();
            return;
        }
        if (mMoreViewController.isMoreViewAdded()) {
            removeMoreView();
            return;
        }

        if (tutoView != null && tutoView.getVisibility() == View.VISIBLE) {
            tutoView.finishTutorial();
            return;
        }


        // The pane to close depends on orientation: in portrait it is the visible deck's pane (0
        // or 1), in landscape the value 10 covers both.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mPlayerAFragment.isHidden()) {
                if (slidingOverlay.closePaneIfNeeded(1))
                    return;

            } else {
                if (slidingOverlay.closePaneIfNeeded(0))
                    return;
            }
        } else {
            if (slidingOverlay.closePaneIfNeeded(10))
                return;
        }
        askToQuitCrossDJ(getString(R.string.you_will_quit_app_are_you_sure, getString(R.string.app_name)), this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter transition waits until the first pre-draw, when views have been measured; the
        // listener removes itself so it runs only once.
        ActivityCompat.postponeEnterTransition(this);
       final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        decor.getViewTreeObserver().removeOnPreDrawListener(this);
                        ActivityCompat.startPostponedEnterTransition(CrossDJActivity.this);
                        return true;
                    }
                });
        // Draws edge to edge and hides system gesture areas until the user swipes;
        // onWindowFocusChanged applies the final bar hiding each time focus returns.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), decor);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemGestures());
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // Orientation is forced before super.onCreate so the fragments and layout below are built
        // for the final orientation.
        Utils.forceLandscapeIfNeeded(this);
        super.onCreate(savedInstanceState);


        // The native layer is told about this activity only when the mix session already exists;
        // doSomeMixSessionInit covers later setup.
        if (MixSession.getDjMixInstance() != null) {
            MixSession.getInstance().juce().activityStarted(this);
        }

        setContentView(R.layout.activity_main);
        init01(this);
        rootView = findViewById(R.id.root_view);

        // Watches the external audio media table; modeHasChanged reads the observer to decide
        // whether the library must be synced again.
        contentObserver = new CrossContentObserver(new Handler());
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, contentObserver);

        checkForRating();

        if (volumesListener == null) {
            volumesListener = new VolumesListenerFactory();
        }
        // Must be set before anything that reads sIsLayoutTablet below, such as mixer setup and
        // the pitch strips.
        sIsLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        if (tutoView == null) {
            tutoView = (DynamicTutoView) findViewById(R.id.dynamic_tuto_view);
        }
        tutoView.setTutoListener(this);

        // check if the waveform / store button exists
        mWaveOrStoreBtn = (ImageView) findViewById(R.id.wave_or_store_btn);
        // The full app shows a waveform icon on this button, while other builds show a store icon
        // and open the shop.
        if (mWaveOrStoreBtn != null) {
            mWaveOrStoreBtn.setOnClickListener(mOnClickListener);
            if (CrossUtils.isFullApp()) {
                mWaveOrStoreBtn.setImageResource(R.drawable.picto_btn_wave);
            } else {
                mWaveOrStoreBtn.setImageResource(R.drawable.picto_caddie);
                mWaveOrStoreBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mWaveOrStoreBtn.setBackgroundResource(R.drawable.bg_borderless_item);
            }
        }

        // sliding overlay: single pane in portrait, double pane in landscape
        createSlidingOverlayIfNeeded();


        // retrieve and create fragments views
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPlayerAFragment = addPlayerIfNeeded(PLAYER_A_TAG);
            mPlayerBFragment = addPlayerIfNeeded(PLAYER_B_TAG);

            View decorView = getWindow().getDecorView();

            manageSwitchPaneLayout(decorView, -1);
            retrieveBeatmatcherLayout(decorView, true);
            retrieveSyncMeter(decorView);
            retrieveToggleMoreViewBtn(decorView);
            computeWaveformZone();
            // associate TutoView Listener to the layouts
            if (tutoView != null) {
                syncMeter.addOnLayoutChangeListener(tutoView);
                moreButton.addOnLayoutChangeListener(tutoView);
                if (mWaveOrStoreBtn != null) {
                    mWaveOrStoreBtn.addOnLayoutChangeListener(tutoView);
                }
            }
        } else {
            mPlayerAFragment = replaceHiddenPlayerIfNeeded(PLAYER_A_TAG, PLAYER_B_TAG, false);
            mPlayerBFragment = addAndHidePlayerIfNeeded(PLAYER_B_TAG);

            managePortraitView();
        }
        // Waveform layouts exist only in some layouts; when present, each one is given to its deck
        // so beat grids can be edited from the waveform.
        mWaveformLayoutA = (WaveformLayout) findViewById(R.id.waveformALayout);
        mWaveformLayoutB = (WaveformLayout) findViewById(R.id.waveformBLayout);
        if (mWaveformLayoutA != null) {
            mPlayerAFragment.registerBeatgridEditionFromWaveformLayout(mWaveformLayoutA);
            mWaveformLayoutA.setPlayerIdx(0);
        }

        if (mWaveformLayoutB != null) {
            mPlayerBFragment.registerBeatgridEditionFromWaveformLayout(mWaveformLayoutB);
            mWaveformLayoutB.setPlayerIdx(1);
        }

        sessionTimeLineLayout = (ViewGroup) findViewById(R.id.waveforms_layout);
        if (sessionTimeLineLayout != null) {
            // Hides the waveform children without animation at the first global layout, when
            // heights are known, and then removes the listener so this happens only once.
            sessionTimeLineLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    showHideGLWaveform(false, false);
                    sessionTimeLineLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        syncAndBeatMatcherLayout = (SyncAndBeatMatcherLayout) findViewById(R.id.sync_beatmatcher_layout);

        // Deck indices must be set after the fragments are obtained and before native callbacks
        // refer to decks by index.
        mPlayerAFragment.setPlayerIdx(0);
        mPlayerBFragment.setPlayerIdx(1);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // commit() writes synchronously, so the first-launch flag is already stored when this line
        // returns.
        sharedPreferences.edit().putBoolean("first_launch", false).commit();

        View mixerLayout = findViewById(R.id.mixer_layout);
        // mixers views
        if (sIsLayoutTablet) {
            mixerLeft = (MixerView) mixerLayout.findViewById(R.id.mixerLeft);
            mixerRight = (MixerView) mixerLayout.findViewById(R.id.mixerRight);
            mixerLeft.setPlayerIdx(0);
            mixerRight.setPlayerIdx(1);

            applyBackgroundColorForMixer(mixerLeft);
            applyBackgroundColorForMixer(mixerRight);
        } else {
            retrieveSamplerGlobalVolumeSlider();
        }

        automixLabel = findViewById(R.id.automix_label);
        crossfader = (CrossSlider) findViewById(R.id.crossFader);
        crossfader.setGravityFillColor(Gravity.LEFT);
        // Index 10 marks the crossfader as belonging to neither deck, matching the PlayerIdx 10
        // used for the collection screen.
        crossfader.setPlayerIdx(10);
        // One listener handles the crossfader's touches, the autofade arrow clicks and its own
        // fade interpolator, so mode changes from preferences reach all three.
        crossfaderTouchListener = new OnCrossfaderTouchListener(crossfader);
        crossfader.setOnTouchListener(crossfaderTouchListener);

        // Each slider change goes straight to the native CROSS_FADER parameter.
        crossfader.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider crossSlider, double progress) {
                MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, progress);
            }
        });

        final CrossButton autofadeL = (CrossButton) findViewById(R.id.autoFadeLeft);
        // customise left arrow button with color and resizing
        if (autofadeL != null) {
            autofadeL.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeHasChanged(int width, int height, int oldw, int oldh) {
                }

                @Override
                public void onButtonSizeWillChange(int newWidth, int newHeight, int oldw, int oldh) {
                    // The arrow is a square of a quarter of the button height, centred, with its
                    // right edge moved 2 px left. For a 60×100 button: size 25, rectangle from
                    // (17, 37) to (40, 62).
                    final int triangleSize = newHeight / 4;
                    final Rect r = new Rect(
                            (newWidth - triangleSize) / 2,
                            (newHeight - triangleSize) / 2,
                            (newWidth + triangleSize - 4) / 2,
                            (newHeight + triangleSize) / 2);
                    Drawable inactiveArrow = new ArrowDrawable(r, 0xff101010, ArrowDrawable.Orientation.left);
                    Drawable pressedOrSelectedArrow = new ArrowDrawable(r, 0xffffffff, ArrowDrawable.Orientation.left);

                    // StateListDrawable uses the first matching state, so selected and pressed
                    // come before the empty set, which matches anything and must be last.
                    StateListDrawable sld = new StateListDrawable();
                    sld.addState(new int[]{android.R.attr.state_selected},
                            pressedOrSelectedArrow);
                    sld.addState(new int[]{android.R.attr.state_pressed},
                            pressedOrSelectedArrow);
                    sld.addState(new int[]{},
                            inactiveArrow);
                    autofadeL.setImageDrawable(sld);
                }
            });

            autofadeL.setOnClickListener(crossfaderTouchListener);
        }

        final CrossButton autofadeR = (CrossButton) findViewById(R.id.autoFadeRight);
        // customise right arrow button with color and resizing
        if (autofadeR != null) {
            autofadeR.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeHasChanged(int width, int height, int oldw, int oldh) {
                }

                @Override
                public void onButtonSizeWillChange(int newWidth, int newHeight, int oldw, int oldh) {
                    // Same geometry as the left arrow, pointing right.
                    final int triangleSize = newHeight / 4;
                    final Rect r = new Rect(
                            (newWidth - triangleSize) / 2,
                            (newHeight - triangleSize) / 2,
                            (newWidth + triangleSize - 4) / 2,
                            (newHeight + triangleSize) / 2);
                    Drawable inactiveArrow = new ArrowDrawable(r, 0xff101010, ArrowDrawable.Orientation.right);
                    Drawable pressedOrSelectedArrow = new ArrowDrawable(r, 0xffffffff, ArrowDrawable.Orientation.right);
                    StateListDrawable sld = new StateListDrawable();
                    sld.addState(new int[]{android.R.attr.state_selected},
                            pressedOrSelectedArrow);
                    sld.addState(new int[]{android.R.attr.state_pressed},
                            pressedOrSelectedArrow);
                    sld.addState(new int[]{},
                            inactiveArrow);
                    autofadeR.setImageDrawable(sld);
                }
            });

            autofadeR.setOnClickListener(crossfaderTouchListener);


        }


        ViewGroup moreViewContainer = (ViewGroup) findViewById(R.id.more_view_container);
        // The more view controller must exist before onStart, onBackPressed and preference replay
        // use it.
        mMoreViewController = new MoreViewController(this, moreViewContainer);

        mVumeter = (Vumeter) findViewById(R.id.master_vumeter);
        if (mVumeter != null) {
            mVumeter.setVolumeColor(0xffffffff);
            volumesListener.setVumeter(0, mVumeter);
        }

        // The automix engine belongs to the application and may be null; both this activity and
        // the more view controller follow its state, and this activity also follows its
        // interpolator.
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        if (automixEngine != null) {
            automixEngine.registerAutomixStateListener(this);
            automixEngine.registerAutomixStateListener(mMoreViewController);
            automixEngine.registerToInterpolatorEngine(this);
        }

        frontRecordBtn = findViewById(R.id.recordFrontButton);

        if (frontRecordBtn != null) {
            // Extends the record button's touch area downward by half the gap between the switch
            // layout height and the button size; for example 48 and 36 give 6 px. The delegate is
            // rebuilt after each layout so it follows the button.
            frontRecordLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
                    Rect bounds = new Rect();
                    frontRecordBtn.getHitRect(bounds);
                    int heightDiff = (getResources().getDimensionPixelSize(R.dimen.btn_switch_layout_height) - getResources().getDimensionPixelSize(R.dimen.btn_switch)) / 2;
                    bounds.bottom += heightDiff;
                    rootView.setTouchDelegate(new TouchDelegate(bounds, frontRecordBtn));
                }
            };
            frontRecordBtn.addOnLayoutChangeListener(frontRecordLayoutChangeListener);
        }

        Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        licenseCheckerCallback = new CrossLicenseCheckerCallback();
        // Billing setup starts last, once the store button and other views it may change exist.
        checkCommercialActions();
        // Lets the sample pack manager pick up any downloads for this activity.
        CrossDJSamplePacksManager.getInstance().retrieveDownloadsIfAny(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: billing, license checker, notifications, native audio,
        // preferences, native listeners, automix and layout listeners are removed before the view
        // references are set to null.
        CrossBillingController controller = CrossBillingController.Companion.getInstance();
        controller.unregisterPurchaseUpdatedListener(this);
        MobileServices.LicenseChecker.INSTANCE.destroyLicenseChecker();
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll(); // remove notification bar


        if (MixSession.getDjMixInstance() != null) {
            MixSession.getInstance().juce().activityStopped(this);
        }

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        // Must run while volumesListener and mSamplerVolumeSlider are still set, because they are
        // unregistered by reference.
        unRegisterNativeListeners();

        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        if (automixEngine != null) {
            automixEngine.unRegisterAutomixStateListener(this);
            automixEngine.unRegisterAutomixStateListener(mMoreViewController);
            automixEngine.unregisterToInterpolatorEngine(this);
        }
        if (tutoView != null) {
            if (syncMeter != null) {
                syncMeter.removeOnLayoutChangeListener(tutoView);
            }
            if (moreButton != null) {
                moreButton.removeOnLayoutChangeListener(tutoView);
            }
            if (mWaveOrStoreBtn != null) {
                mWaveOrStoreBtn.removeOnLayoutChangeListener(tutoView);
            }
        }
        if (frontRecordBtn != null) {
            if (frontRecordLayoutChangeListener != null)
                frontRecordBtn.removeOnLayoutChangeListener(frontRecordLayoutChangeListener);
            frontRecordLayoutChangeListener = null;
            frontRecordBtn = null;
        }
        // Nulling these fields releases views after destruction, so any callback arriving later
        // must check for null, as onPlayerEffectTriggered does.
        tutoView = null;
        volumesListener = null;
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        contentObserver = null;
        if (notificationBackActivityContext == this) {
            notificationBackActivityContext = null;
        }

        mHandler = null;
        mixerLeft = null;
        mixerRight = null;
        mPlayerAFragment = null;
        mPlayerBFragment = null;
        syncMeter = null;
        syncAndBeatMatcherLayout = null;
        beatMatcherView = null;
        crossfaderTouchListener = null;
        crossfader = null;
        automixLabel = null;
        mMoreViewController = null;
        slidingOverlay = null;
        topLayoutRunnable = null;
        // The base class is destroyed last, after this activity's listeners are gone.
        super.onDestroy();

    }

    @Override
    public void onJogScratchEmptyDeck(int i) {

    }

    @Override
    public void onJogScratchEvent(boolean isDragging, int playerIdx) {
        // Only for analysed tracks. A drag from idle shows the beatmatcher and sets state 1.
        // Release sets state 2 and, if the sync meter is not selected, hides it after 1000 ms;
        // with the meter selected, the state returns to 0 and it stays. Dragging again in state 2
        // cancels the pending hide and goes back to 1.
        if (!isInBeatmatcherView) {
            if (MixSession.getDjMixInstance().mediaLoader().isAnalysisDone(playerIdx)) { // song analyzed or not
                if (beatMatcherView == null) return;

                boolean beatmatcherLayoutIsVisible = beatMatcherView.getVisibility() == View.VISIBLE;
                if (isDragging && scratchMode == 0) {
                    if (!beatmatcherLayoutIsVisible)
                        updateTopLayout();
                    scratchMode = 1;
                } else if (scratchMode == 1 && !isDragging) {
                    scratchMode = 2;
                    if (beatmatcherLayoutIsVisible) {
                        if (!syncMeter.isSelected()) {
                            mHandler.postDelayed(topLayoutRunnable, 1000);
                        } else {
                            scratchMode = 0;
                        }
                    }
                } else if (isDragging && scratchMode == 2) {
                    mHandler.removeCallbacks(topLayoutRunnable);
                    scratchMode = 1;
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onPlayerEffectTriggered(final int playerIdx, final int eventTypeIndex, final boolean isOn) {
        // Native effect events may come from any thread. On the main thread the pane is updated at
        // once; otherwise the update is posted and skipped if the overlay is gone or the activity
        // is finishing.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            slidingOverlay.setActiveEffectOnPane(playerIdx, eventTypeIndex, isOn);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (slidingOverlay != null && !isFinishing())
                        slidingOverlay.setActiveEffectOnPane(playerIdx, eventTypeIndex, isOn);
                }
            });
        }
    }

    //retrieve jogwheel and start specific overlay paneling between control areas
    public void onPlayerFragmentViewCreated(PlayerFragment fragment, final int playerIdx) {
        // The fragment's view must contain the player main view and a jog wheel, since both are
        // used without null checks. This activity listens to the jog wheel's scratches, and deck
        // A's vinyl area is sent to the tutorial after each layout.
        View rootFragmentView = fragment.getView();
        final CrossAnimator crossAnimator = (CrossAnimator) rootFragmentView.findViewById(R.id.player_main_view);
        final JogWheel jogWheel = (JogWheel) rootFragmentView.findViewById(R.id.jogWheel);
        jogWheel.addJogScratchListener(this);
        jogWheel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect vinylZone = jogWheel.calculateVinylZoneForTuto();
                if (tutoView != null && playerIdx == 0) {
                    tutoView.setVinylZonePlayerA(vinylZone);
                }
            }
        });
        // In portrait deck A's fragment supplies the shown beatmatcher, sync meter and more
        // button; deck B only gets its beatmatcher indices set.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (playerIdx == 0) {
                retrieveBeatmatcherLayout(rootFragmentView, true);
                retrieveSyncMeter(rootFragmentView);
                retrieveToggleMoreViewBtn(rootFragmentView);
            } else {
                retrieveBeatmatcherLayout(rootFragmentView, false);
            }
        }
        // The overlay builds the sliding container for this deck; sampler buttons are connected on
        // both sides each time because either side may have just been filled.
        createSlidingOverlayIfNeeded();
        slidingOverlay.setSlidingContainer(playerIdx, crossAnimator, getLayoutInflater());
        connectSamplerBtnFromContainer(slidingOverlay.mContainerViewLeft);
        connectSamplerBtnFromContainer(slidingOverlay.mContainerViewRight);

        View bottomBar = rootFragmentView.findViewById(R.id.bottomInfoBar);
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        // On phones each deck's mixer comes from the overlay and gets the theme background.
        if (!sIsLayoutTablet) {
            if (playerIdx == 0) {
                mixerLeft = slidingOverlay.getMixer(0);
                applyBackgroundColorForMixer(mixerLeft);

            } else {
                mixerRight = slidingOverlay.getMixer(1);
                applyBackgroundColorForMixer(mixerRight);
            }
        }
    }

    @Override
    public void onPurchasesUpdated() {
        // Reached only after billingPurchaseQueryDone registered this listener; removes the store
        // button once the feature pack is owned.
        if (CrossUtils.isFullApp())
            return;

        CrossBillingController billingController = CrossBillingController.Companion.getInstance();

        if (billingController.isInappPurchased("feature_pack")) {
            if (mWaveOrStoreBtn != null) {
                ViewGroup parent = (ViewGroup) mWaveOrStoreBtn.getParent();
                parent.removeView(mWaveOrStoreBtn);
                mWaveOrStoreBtn = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result, as when the request is cancelled, is ignored.
        if (permissions.length <= 0)
            return;

        if (requestCode == REQUEST_RECORD) {
            // Exactly one granted result counts as success; otherwise a snackbar offers the app's
            // system settings page.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(CrossDJActivity.this, getString(R.string.record_granted), Toast.LENGTH_SHORT).show();
            } else {
                Snackbar.make(rootView, R.string.record_not_granted, Snackbar.LENGTH_LONG)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the more view saved in onSaveInstanceState, without animation.
        if (savedInstanceState.getBoolean("more_view_added", false)) {
            moreButton.setSelected(true);
            mMoreViewController.addMoreViewToContainer(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the crossfader's automix look, which may have changed while paused, and records
        // this activity as the notification target.
        AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
        if (automixEngine != null) {
            updateCrossFadeAutomix(automixEngine.isAutomixStarted());
        }
        displayNotification(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the more view is open, based on the toggle button's selection.
        outState.putBoolean("more_view_added", moreButton.isSelected());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Crossfader mode 0 is cut, 1 autofade and 2 touch; the autofade arrows are shown only in
        // mode 1. Both arrows must exist or their visibility stays as it was.
        if (key.equals("crossfader_mode")) {
            crossfaderTouchListener.setCrossfaderMode(sharedPreferences.getInt(key, 1));
            View btnAutofadeLeft = findViewById(R.id.autoFadeLeft);
            View btnAutofadeRight = findViewById(R.id.autoFadeRight);
            if (btnAutofadeLeft == null || btnAutofadeRight == null) return;

            if (sharedPreferences.getInt("crossfader_mode", 1) == 1) {
                btnAutofadeLeft.setVisibility(View.VISIBLE);
                btnAutofadeRight.setVisibility(View.VISIBLE);
            } else {
                btnAutofadeLeft.setVisibility(View.GONE);
                btnAutofadeRight.setVisibility(View.GONE);
            }
        } else if (key.equals("sync_mode")) {
            // The number of beats shown by the sync meter, 4 by default.
            int nbBeats = sharedPreferences.getInt("sync_mode", 4);
            if (syncMeter != null) {
                syncMeter.setNumBeats(nbBeats);
            }
        } else if (key.equals("crossfader_cut")) {
            // Value 1 makes a cut tap jump to the opposite side instead of the middle.
            crossfaderTouchListener.setCrossfaderCutBehavior(sharedPreferences.getInt(key, 0) == 1);
        } else if (key.equals("audio_mix_mode")) {
            // Mode 1 shows cueing and monitor controls; mode 2 hides mixer thumbs, the A/B gains
            // and the whole crossfader layout; mode 0 shows the normal mixer.
            int mode = sharedPreferences.getInt(key, 0);
            mMoreViewController.setShowCueingControls(mode == 1);
            if (mixerLeft != null) {
                mixerLeft.setShowMonitorButton(mode == 1);
                mixerLeft.setHideMixerThumbs(mode == 2);
            }
            if (mixerRight != null) {
                mixerRight.setShowMonitorButton(mode == 1);
                mixerRight.setHideMixerThumbs(mode == 2);
            }
            mMoreViewController.setShowGainsAB(mode != 2);
            findViewById(R.id.crossfader_layout).setVisibility(mode != 2 ? View.VISIBLE : View.GONE);

        } else if (key.equals("wave_jog_mode")) {
            manageWaveformJogMode(sharedPreferences.getInt(key, 0) == 1);
        } else if (key.equals("waveform_progressive_bend")) {
            // Static, so every waveform layout uses the same progressive-bend setting.
            WaveformLayout.sIsBendProgressive = sharedPreferences.getBoolean(key, false);

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        try {
            // Starting the service can fail with IllegalStateException when the app is not allowed
            // to start it at that moment; the error is only logged.
            startService(new Intent(this, UploadService.class));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Registrations here are matched one-to-one in onStop; the waveform and pitch views
        // register only when the layout has them.
        MixSession.registerModeListener(this);
        MixSession.registerModeListener(mMoreViewController);
        if (mWaveformLayoutA != null) {
            MixSession.registerModeListener(mWaveformLayoutA);
        }
        if (mWaveformLayoutB != null) {
            MixSession.registerModeListener(mWaveformLayoutB);
        }
        if (mWavePitchViewL != null) {
            MixSession.registerModeListener(mWavePitchViewL);
            mWavePitchViewL.registerToPitchRangeChanges();
        }
        if (mWavePitchViewR != null) {
            MixSession.registerModeListener(mWavePitchViewR);
            mWavePitchViewR.registerToPitchRangeChanges();
        }

        // Replays the stored settings through the change handler so the screen matches them each
        // time it starts.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
        onSharedPreferenceChanged(sharedPrefs, "crossfader_mode");
        onSharedPreferenceChanged(sharedPrefs, "crossfader_cut");
        onSharedPreferenceChanged(sharedPrefs, "pitch_slider_range");
        onSharedPreferenceChanged(sharedPrefs, "sync_mode");
        onSharedPreferenceChanged(sharedPrefs, "wave_jog_mode");

        // The access check calls back here; only a refused license is handled, by passing the
        // reason to the license checker.
        MobileServices.LicenseChecker.INSTANCE.checkAppAccess(this, BillingConstants.INSTANCE.getStrk(), new LicenseCheckerCallback() {
            @Override
            public void onAllowingLicense() {
            }

            @Override
            public void onAppError(int errorCode) {
            }

            @Override
            public void onNonAllowingLicense(int reason) {
                MobileServices.LicenseChecker.INSTANCE.handleNonAllowingAccessReason(CrossDJActivity.this, reason);
            }
        });


    }

    @Override
    protected void onStop() {
        // Mirrors onStart in reverse so no mode listener or pitch-range registration outlives the
        // visible period.
        stopService(new Intent(this, UploadService.class));
        MixSession.unRegisterModeListener(this);
        MixSession.unRegisterModeListener(mMoreViewController);
        if (mWaveformLayoutA != null) {
            MixSession.unRegisterModeListener(mWaveformLayoutA);
        }
        if (mWaveformLayoutB != null) {
            MixSession.unRegisterModeListener(mWaveformLayoutB);
        }
        if (mWavePitchViewL != null) {
            MixSession.unRegisterModeListener(mWavePitchViewL);
            mWavePitchViewL.unRegisterToPitchRangeChanges();
        }
        if (mWavePitchViewR != null) {
            MixSession.unRegisterModeListener(mWavePitchViewR);
            mWavePitchViewR.unRegisterToPitchRangeChanges();
        }
        mStarted = false;
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time focus returns, system bars and mandatory gesture areas are hidden again, and a
        // swipe shows them only briefly.
        if (hasFocus) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), rootView);
            windowInsetsController.hide(WindowInsetsCompat.Type.mandatorySystemGestures() | WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    protected void registerNativeListeners() {
        // The string arguments name the methods of this class that receive each parameter, such as
        // recorderStateChanged and crossfaderListener, so renaming one of those methods needs its
        // string changed too. It does nothing when no mix session exists.
        MixSession djMixInstance = MixSession.getDjMixInstance();
        if (djMixInstance == null) return;

        if (djMixInstance.recorder() != null) {
            djMixInstance.recorder().registerListener(DjMixRecorder.ListenableParam.STATE, "recorderStateChanged", this);
            djMixInstance.recorder().registerListener(DjMixRecorder.ListenableParam.MIDI_RECORD_STATE, "midiRecorderStateChanged", this);
        }
        djMixInstance.mixer().registerListener(IMixMixer.ListenableParam.MASTERVOL_FROM_MIDI, "midiMasterVolumeListener", this);
        djMixInstance.mixer().registerListener(IMixMixer.ListenableParam.CROSSFADER, "crossfaderListener", this);
        djMixInstance.mixer().registerListener(IMixMixer.ListenableParam.VU_METERS, "volumesListener", volumesListener);
        djMixInstance.collectionCommand().registerListener(DjMixCollectionCommand.ListenableParam.BROWSE, "openCollectionListener", this);
        if (mSamplerVolumeSlider != null) {
            djMixInstance.mixer().registerListener(IMixMixer.ListenableParam.SAMPLER_GAINA, "progressListener", mSamplerVolumeSlider);
        }
    }

    protected void restartApp() {
        // Relaunches the app with its launch intent, clearing the task, then kills this process so
        // the app starts from scratch.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void startAutomix() {
        ((CrossDJApplication) getApplication()).automixEngine.startAutoMix(0, true);
    }

    public void startCrossDJShop(final int tab) {
        // The full app opens the pack store. Other builds open the tabbed store on the requested
        // tab, or on tab 1 when no tab is given (negative) and the feature pack is owned.
        CrossBillingController billingController = CrossBillingController.Companion.getInstance();
        Intent intent;
        if (CrossUtils.isFullApp()) {
            intent = new Intent(this, CrossDJStorePackActivity.class);
        } else {
            intent = new Intent(this, CrossDJStoreBottomBarActivity.class);
            if (tab >= 0) {
                intent.putExtra("store_category", tab);
            } else if (billingController.isInappPurchased("feature_pack")) {
                intent.putExtra("store_category", 1);
            }
        }
        startActivity(intent);
    }

    public void stopAutomix() {

        ((CrossDJApplication) getApplication()).automixEngine.stopAutoMix();
        CollectionActivity.trackAutomixPlayingStr = null;

    }

    protected void unRegisterNativeListeners() {
        // Removes by target object whatever registerNativeListeners added; it does nothing when no
        // mix session exists.
        MixSession djMixInstance = MixSession.getDjMixInstance();
        if (djMixInstance == null) return;
        djMixInstance.mixer().unRegisterListener(this);
        if (djMixInstance.recorder() != null) {
            djMixInstance.recorder().unRegisterListener(this);
        }
        djMixInstance.mixer().unRegisterListener(volumesListener);
        djMixInstance.collectionCommand().unRegisterListener(this);
        if (mSamplerVolumeSlider != null) {
            djMixInstance.mixer().unRegisterListener(mSamplerVolumeSlider);
        }
    }

    public void updateMusicStreamVolumeFromKnob(double masterVolume) {
        // Same scaling as the MIDI master volume, used by the on-screen knob.
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        updateStreamVolumeInternal((int) (masterVolume * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    public void updateNotificationText(String trackSongTitle) {
        // With a null title, the first playing deck's title is used; if nothing plays, a default
        // string is used. The result is stored where the engine service reads it.
        if (trackSongTitle == null) {
            for (int i = 0; i < 2; i++) {
                PlayerFragment playerFragment = getPlayerFragment(i);
                if (playerFragment != null && playerFragment.isPlaying()) {
                    trackSongTitle = playerFragment.getTrackTitle();
                    break;
                }
            }
        }
        MixEngineService.currentTrackTitle =
                trackSongTitle != null
                        ? trackSongTitle
                        : getApplicationContext().getString(R.string.mix_your_music);
    }

    /**
     * Attached to the pane switch buttons, which must be PlayerPaneButton; each layout reports the
     * button's position to the tutorial.
     */
    private View.OnLayoutChangeListener mAdditionnalBtnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateSwitchButtonPositionForTutorial(v, right - left, bottom - top, ((PlayerPaneButton) v).getViewIndex());
        }
    };

    /**
     * Shared click handler for the waveform-area buttons. Bend and scratch clicks store
     * wave_jog_mode, which triggers onSharedPreferenceChanged and a second, harmless
     * manageWaveformJogMode call.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.wave_toggle_pitch_btn:
                    manageWavePitchViewVisibility(v);
                    break;
                case R.id.wave_bend_mode_btn:
                    manageWaveformJogMode(true);
                    PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).edit().putInt("wave_jog_mode", 1).apply();
                    break;
                case R.id.wave_scratch_mode_btn:
                    manageWaveformJogMode(false);
                    PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).edit().putInt("wave_jog_mode", 0).apply();
                    break;
                case R.id.wave_or_store_btn:
                    if (CrossUtils.isFullApp()) {
                        manageWaveformsVisibility(v);
                    } else {
                        startCrossDJShop(-1);
                    }
                    break;
            }
        }
    };

    /**
     * Reads the two deck tags set in managePortraitView and swaps with animation.
     */
    private View.OnClickListener mOnPlayerSwitchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag(R.id.player_fragment_tag);
            String tagToReplace = (String) v.getTag(R.id.player_fragment_replace_tag);
            replaceHiddenPlayerIfNeeded(tag, tagToReplace, true);
        }
    };

    /**
     * Turns crossfader touches into behaviour for the selected mode and runs its own interpolator
     * for autofades. Until onStart replays the preference, the mode is 0 (cut).
     */
    private class OnCrossfaderTouchListener implements View.OnTouchListener, InterpolatorEngine.Listener, View.OnClickListener {
        private CrossSlider crossfader;
        private boolean isInMoveMode = false;
        private boolean wasInLeftSide = false;
        private boolean isOpposite = false;
        private int crossFaderMode = 0;
        final int modeCut = 0;
        final int modeAutofade = 1;
        final int modeTouch = 2;
        InterpolatorEngine autoFadeEngine = new InterpolatorEngine();

        /**
         * Progress value of the slider's centre, captured once at construction.
         */
        private int midProgress;

        public OnCrossfaderTouchListener(CrossSlider slider) {
            midProgress = slider.getMidProgress();
            crossfader = slider;
            autoFadeEngine.addInterpolatorListener(this);
        }

        /**
         * The fade time scales with the distance left: with a 5 s setting and progress 750 of
         * 1000, the start is 0.75 and the fade to 0 takes 3750 ms. Any running fade is stopped
         * first.
         */
        protected void autoFadeToLeft() {

            autoFadeEngine.stop(true);
            double startPoint = crossfader.getProgress();
            double max = crossfader.getMaxProgress();
            double floatValue = startPoint / max;
            double duration = PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).getInt("automix_fade_duration", 5) * 1000;
            duration *= Math.abs(0d - floatValue);
            autoFadeEngine.start(floatValue, 0, duration);
        }

        /**
         * Mirror of autoFadeToLeft: from 0.75 the fade to 1 takes 1250 ms.
         */
        protected void autoFadeToRight() {

            autoFadeEngine.stop(true);
            double startPoint = crossfader.getProgress();
            double max = crossfader.getMaxProgress();
            double floatValue = startPoint / max;
            double duration = PreferenceManager.getDefaultSharedPreferences(CrossDJActivity.this).getInt("automix_fade_duration", 5) * 1000;
            duration *= Math.abs(1d - floatValue);
            autoFadeEngine.start(floatValue, 1, duration);
        }

        @Override
        public void interpolatorFinished(final InterpolatorEngine interpolatorEngine) {
            // The engine is stopped on the main thread once the fade finishes.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    interpolatorEngine.stop(false);
                }
            });
        }

        @Override
        public void interpolatorNewValue(InterpolatorEngine interpolatorEngine, final double newValue) {
            // Each interpolated value is applied to the native crossfader on the UI thread.
            CrossDJActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, newValue);
                }
            });
        }

        @Override
        public void interpolatorStart(InterpolatorEngine interpolatorEngine) {

        }

        @Override
        public void interpolatorStopped(InterpolatorEngine interpolatorEngine) {

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.autoFadeLeft:
                    autoFadeToLeft();
                    break;
                case R.id.autoFadeRight:
                    autoFadeToRight();
                    break;
            }

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the slider drag the thumb itself, and returning true consumes
            // the event. Touching the thumb enters move mode and cancels any autofade; touch mode
            // moves from anywhere.
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (crossfader.getThumbRect().contains((int) event.getX(), (int) event.getY())) {
                        isInMoveMode = true;
                        if (autoFadeEngine.isFading) {
                            autoFadeEngine.stop(false);
                        }
                    } else {
                        // Cut mode: a tap inside the track jumps to the middle, or to the opposite
                        // end with the opposite-cut setting, and release jumps back to the end the
                        // thumb was on. For example, progress 200 with a middle of 500 counts as
                        // left, so release goes to the minimum.
                        if (crossFaderMode == modeCut) {
                            float x = event.getX();
                            wasInLeftSide = crossfader.getProgress() < midProgress;
                            if (x >= crossfader.getPaddingLeft() - crossfader.getThumbOffset() && x <= crossfader.getWidth() - crossfader.getPaddingRight() + crossfader.getThumbOffset()) {
                                if (isOpposite) {
                                    if (wasInLeftSide) {
                                        crossfader.goToMaxProgress();
                                    } else {
                                        crossfader.goToMinProgress();
                                    }
                                } else {
                                    crossfader.goToMidProgress();
                                }
                            }
                        } else if (crossFaderMode == modeAutofade) {
                            // Autofade mode: a tap within 36 dp of either end fades toward that
                            // end; at density 2 that is the outer 72 px.
                            float density = getResources().getDisplayMetrics().density;
                            if ((int) event.getX() < 36 * density) {
                                autoFadeToLeft();
                            } else if ((int) event.getX() > crossfader.getWidth() - 36 * density) {
                                autoFadeToRight();
                            }
                        } else if (crossFaderMode == modeTouch) {
                            isInMoveMode = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release always ends move mode; the snap back to an end happens only in cut
                    // mode and outside move mode. ACTION_UP is always consumed.
                    if (isInMoveMode) {
                        isInMoveMode = false;
                    } else if (crossFaderMode == 0) {
                        if (wasInLeftSide) {
                            crossfader.goToMinProgress();
                        } else {
                            crossfader.goToMaxProgress();
                        }
                    }
                    return true;
            }
            return !isInMoveMode;
        }

        public void setCrossfaderCutBehavior(boolean isOpposite) {
            // True makes a cut tap jump to the opposite end instead of the middle.
            this.isOpposite = isOpposite;
        }

        public void setCrossfaderMode(int mode) {
            // Expects 0, 1 or 2, matching modeCut, modeAutofade and modeTouch.
            crossFaderMode = mode;
        }
    }

    /**
     * License callback that ignores refusals unless the activity is at least STARTED, so no access
     * handling runs while it is in the background.
     */
    private class CrossLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void onAllowingLicense() {
        }

        @Override
        public void onNonAllowingLicense(int p1) {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                return;

            MobileServices.LicenseChecker.INSTANCE.handleNonAllowingAccessReason(CrossDJActivity.this, p1);
        }

        @Override
        public void onAppError(int errorCode) {
        }
    }
}
