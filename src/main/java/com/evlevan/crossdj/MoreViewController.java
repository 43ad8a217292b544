/*
 * Drives the slide-down "more" panel of the DJ screen. It inflates the panel, sends its gain and
 * monitor knobs to the mixer, and routes button taps to automix, key lock, recording, settings,
 * store and tutorial actions. Knob moves go out through mOnKnobChangeListener. Once
 * registerNativeListeners has run, the mixer, recorder and players call back into the knobs and
 * into recorderStateChanged and requestKeyLockMode. Mode changes bracket that registration:
 * modeWillChange unregisters, and modeHasChanged fetches the new recorder and registers again. All
 * record buttons share one recording state, and a self-reposting runnable refreshes their labels.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;

import com.evlevan.common.billing.SkuType;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.app.AutomixQueueActivity;
import com.evlevan.crossdj.app.RewardedVideoActivity;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;

import java.util.ArrayList;

public final class MoreViewController implements
        AutomixEngine.AutomixStateListener, MixSession.ModeListener {

    /**
     * Delay in milliseconds between record-button refreshes; it sets both the elapsed-time update
     * rate and the blink rate.
     */
    private static final long RECORD_UPDATE_FREQUENCY = 500;

    private final CrossDJActivity mCrossDJActivity;
    private final ViewGroup mMoreViewContainer;
    private final ViewGroup mMoreView;

    /**
     * Recorder of the current mix session, null until modeHasChanged finds a session; manageRecord
     * and updateRecorderState do nothing while it is null.
     */
    private DjMixAbstractRecorder mSessionRecorder;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so the
     * record refresh loop runs on that thread.
     */
    private Handler mRecorderHandler = new Handler();

    /**
     * Every record button found in the activity layout or the panel; they are always selected and
     * relabelled together, so any one of them shows the shared recording state.
     */
    private ArrayList<View> recordButtons = new ArrayList<>();

    private Knob mMasterVolKnob;
    private Knob mGainAKnob;
    private Knob mGainBKnob;
    private Knob mMonitorMixKnob;
    private Knob mMonitorVolKnob;

    private CrossButton mAutoMixButton;

    /**
     * Mirror of the automix engine state set by automixChanged; it decides whether a tap on the
     * automix button stops or starts automix.
     */
    private boolean mIsAutomixRunning = false;

    public MoreViewController(CrossDJActivity crossDJActivity, ViewGroup moreViewContainer) {
        mCrossDJActivity = crossDJActivity;
        mMoreViewContainer = moreViewContainer;

        LayoutInflater inflater = (LayoutInflater)
                crossDJActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching (attachToRoot false), so the panel only enters the container
        // in addMoreViewToContainer, and isMoreViewAdded can rely on getParent.
        mMoreView = (ViewGroup) inflater.inflate(R.layout.more_view, moreViewContainer, false);

        moreViewContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!isMoreViewAdded()) {
                    // While detached, the panel is parked one container height above the top, so a
                    // later slide-in starts off screen; for example top 0 and bottom 600 give y =
                    // -600.
                    mMoreView.setY(top - bottom);
                }
            }
        });

        mMasterVolKnob = (Knob) mMoreView.findViewById(R.id.gainMaster);
        mGainAKnob = (Knob) mMoreView.findViewById(R.id.gainA);
        mGainBKnob = (Knob) mMoreView.findViewById(R.id.gainB);
        mMonitorMixKnob = (Knob) mMoreView.findViewById(R.id.monitorMix);
        mMonitorVolKnob = (Knob) mMoreView.findViewById(R.id.monitorVol);

        mMasterVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainAKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mGainBKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorMixKnob.setOnKnobChangeListener(mOnKnobChangeListener);
        mMonitorVolKnob.setOnKnobChangeListener(mOnKnobChangeListener);

        View settingsButton = mMoreView.findViewById(R.id.settingsButton);
        View storeButton = mMoreView.findViewById(R.id.storeButton);

        // These record buttons are looked up in the activity layout, not in the panel, so they
        // work while the panel is hidden.
        View frontRecordButton = crossDJActivity.findViewById(R.id.recordFrontButton);
        // may be absent from the current layout
        if (frontRecordButton != null) {
            recordButtons.add(frontRecordButton);
        }
        View mixerRecordButton = crossDJActivity.findViewById(R.id.recordMixerButton);
        // may be absent from the current layout
        if (mixerRecordButton != null) {
            recordButtons.add(mixerRecordButton);
        }
        View moreViewecordButton = mMoreView.findViewById(R.id.recordMoreViewButton);
        if (moreViewecordButton != null) {
            recordButtons.add(moreViewecordButton);
        }

        View myMixesButton = mMoreView.findViewById(R.id.myMixesButton);
        mAutoMixButton = (CrossButton) mMoreView.findViewById(R.id.autoMixButton);
        View autoMixListButton = mMoreView.findViewById(R.id.autoMixListButton);
        View keyLockButton = mMoreView.findViewById(R.id.keylockButton);
        View videoTutoButton = mMoreView.findViewById(R.id.tutoButton);

        settingsButton.setOnClickListener(mOnClickListener);
        storeButton.setOnClickListener(mOnClickListener);

        for (View recordButton : recordButtons) {
            recordButton.setOnClickListener(mOnClickListener);
        }

        myMixesButton.setOnClickListener(mOnClickListener);
        mAutoMixButton.setOnClickListener(mOnClickListener);
        autoMixListButton.setOnClickListener(mOnClickListener);
        keyLockButton.setOnClickListener(mOnClickListener);
        if (videoTutoButton != null) {
            videoTutoButton.setOnClickListener(mOnClickListener);
        }
    }

    @Override
    public void automixChanged(boolean newState) {
        // Storing the state keeps the next tap on the automix button consistent with the engine.
        mIsAutomixRunning = newState;
        mAutoMixButton.postSelected(newState);
    }

    @Override
    public void modeWillChange() {
        unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        // Without a session the previous recorder and listeners are left as they are.
        if (MixSession.getDjMixInstance() == null)
            return;
        mSessionRecorder = MixSession.getDjMixInstance().recorder();
        registerNativeListeners();
    }

    public boolean isMoreViewAdded() {
        return mMoreView.getParent() != null;
    }

    /**
     * Adds the panel only if it is detached, then brings it to y 0, either at once or with a 400
     * ms decelerating slide from wherever it sits.
     */
    public void addMoreViewToContainer(boolean withAnimation) {
        if (!isMoreViewAdded()) {
            mMoreViewContainer.addView(mMoreView);
        }
        if (!withAnimation) {
            mMoreView.setY(0);
        } else {
            mMoreView.animate().y(0).setDuration(400).setInterpolator(
                    AnimationUtils.loadInterpolator(mCrossDJActivity, android.R.interpolator.decelerate_cubic));
        }
    }

    public void removeMoreViewFromContainer(boolean withAnimation) {
        if (!isMoreViewAdded()) {
            return;
        }
        // Without animation the panel detaches at once. With animation it slides up by the
        // container height over 400 ms and detaches only in the end action, so isMoreViewAdded
        // stays true during the slide.
        if (!withAnimation) {
            mMoreView.setY(-mMoreViewContainer.getHeight());
            mMoreViewContainer.removeView(mMoreView);
        } else {
            mMoreView.animate().y(-mMoreViewContainer.getHeight()).setDuration(400).setInterpolator(
                    AnimationUtils.loadInterpolator(mCrossDJActivity, android.R.interpolator.accelerate_cubic)).withEndAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            mMoreViewContainer.removeView(mMoreView);
                        }
                    }
            );
        }
    }

    public void setShowGainsAB(boolean show) {
        // The label stays INVISIBLE to keep its space, while the knobs become GONE and free
        // theirs.
        mMoreView.findViewById(R.id.gainLabel).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mGainAKnob.setVisibility(show ? View.VISIBLE : View.GONE);
        mGainBKnob.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowCueingControls(boolean show) {
        View cueControls = mMoreView.findViewById(R.id.monitorCueLayout);
        if (cueControls != null) {
            cueControls.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One listener serves every panel and record button, dispatching on view id. Toggle buttons
     * pass the opposite of their current selected state as the wanted state.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.autoMixButton: {
                    manageAutomix();
                }
                break;
                case R.id.autoMixListButton: {
                    Intent intent = new Intent(mCrossDJActivity, AutomixQueueActivity.class);
                    mCrossDJActivity.startActivity(intent);
                }
                break;
                case R.id.keylockButton: {
                    final boolean wantKeyLock = !v.isSelected();
                    manageKeyLock(v, wantKeyLock);
                }
                break;
                case R.id.recordFrontButton:
                case R.id.recordMixerButton: {
                    // Front and mixer record buttons both report record_fromFrontView, which ends
                    // up in the analytics event name.
                    manageRecord(!v.isSelected(), RecordFromEnum.record_fromFrontView);
                }
                break;
                case R.id.recordMoreViewButton: {
                    manageRecord(!v.isSelected(), RecordFromEnum.record_fromMoreView);
                }
                break;
                case R.id.myMixesButton: {
                    startMyMixes();
                }
                break;
                case R.id.storeButton: {
                    mCrossDJActivity.startitnow();
                }
                break;
                case R.id.settingsButton: {
                    startAdvancedSettings();
                }
                break;
                case R.id.tutoButton: {
                    mCrossDJActivity.displayTutorial();
                }
                break;
            }
        }
    };

    /**
     * Stopping never checks purchases. Starting needs the "automix" in-app item; without it a
     * purchase flow is launched and automix stays off.
     */
    private void manageAutomix() {
        if (mIsAutomixRunning) {
            mCrossDJActivity.stopAutomix();
        } else {
            CrossBillingController instance = CrossBillingController.Companion.getInstance();

            if (!instance.isInappPurchased("automix")) {
                instance.buySkuItem("automix", mCrossDJActivity, SkuType.Inapp);
                return;
            }

            mCrossDJActivity.startAutomix();
        }
    }

    /**
     * Gated like automix on the "key_lock" item. The button and the "keylock_on" preference change
     * only after the purchase check passes, and commit writes the preference synchronously.
     */
    private void manageKeyLock(View v, boolean want) {
        CrossBillingController instance = CrossBillingController.Companion.getInstance();

        if (!instance.isInappPurchased("key_lock")) {
            instance.buySkuItem("key_lock", mCrossDJActivity, SkuType.Inapp);
            return;
        }

        v.setSelected(want);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mCrossDJActivity);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("keylock_on", want);
        editor.commit();
    }

    /**
     * Starting is refused when either deck holds a remote track, and then gated by
     * shouldGrantRecord. On success every record button is selected and the refresh loop starts.
     * Stopping only asks the recorder to stop; the buttons are reset later, when the recorder
     * reports its state through recorderStateChanged.
     */
    @MainThread
    public void manageRecord(boolean want, RecordFromEnum RecordFromEnum) {
        if (mSessionRecorder == null) {
            return;
        }
        for (View recordButton : recordButtons) {
            if (recordButton.isSelected() == want) {
                // a record button already shows the wanted state, nothing more to do
                return;
            }
        }

        if (want) {
            //check remote and not record remote file
            boolean isRemoteFile = false;

            // Decks 0 and 1 are checked, and the scan stops at the first remote track; an empty
            // deck returns null and is skipped.
            for (int i = 0; i < 2; i++) {
                //check the media loaded on each deck
                MediaInfo media = MixSession.getDjMixInstance().mediaLoader().getMedia(i);
                if (media != null) {
                    isRemoteFile = CrossUtils.isRemoteTrack(media.filePath);
                    if (isRemoteFile) {
                        break;
                    }
                }

            }

            if (isRemoteFile) {
                CrossUtils.displayCopyrightRestrictionDialog(mCrossDJActivity);
                return;
            }

            CrossBillingController instance = CrossBillingController.Companion.getInstance();

            if (!instance.shouldGrantRecord()) {
                // The event name is the source plus a suffix, for example
                // "record_fromMoreView_nonBought".
                MobileServices.Analytics.INSTANCE.logEvent(mCrossDJActivity, RecordFromEnum.toString() + "_nonBought", null);

                mCrossDJActivity.getResources().getString(R.string.rewarded_video_unit_id);

                // When ads are allowed, a rewarded video is started with request code 20;
                // otherwise the "unlimited_record" purchase flow is offered. Either way recording
                // does not start here.
                if (instance.shouldDisplayAds()) {
                    Intent intent = new Intent(mCrossDJActivity, RewardedVideoActivity.class);
                    mCrossDJActivity.startActivityForResult(intent, 20);
                } else {
                    instance.buySkuItem("unlimited_record", mCrossDJActivity, SkuType.Inapp);
                }

                return;
            }

            if (mSessionRecorder.startRecording(mCrossDJActivity)) {
                MobileServices.Analytics.INSTANCE.logEvent(mCrossDJActivity, RecordFromEnum.toString() + "_bought", null);
                for (View recordButton : recordButtons) {
                    recordButton.setSelected(true);
                }
                updateRecorderState();
            } else {
                Toast.makeText(mCrossDJActivity, R.string.error_cannot_start_record, Toast.LENGTH_SHORT).show();
            }

        } else {
            mSessionRecorder.stopRecording();
        }
    }

    private void startAdvancedSettings() {
        Intent intent = new Intent(mCrossDJActivity, SettingsActivity.class);
        // Request code 1 lets the activity tell the settings result apart from the my-mixes result
        // (request code 0).
        mCrossDJActivity.startActivityForResult(intent, 1);
    }

    private void startMyMixes() {
        Intent intent = new Intent(mCrossDJActivity, MyMixesActivity.class);
        mCrossDJActivity.startActivityForResult(intent, 0);
    }

    /**
     * Must mirror registerNativeListeners listener for listener, and it assumes a session instance
     * exists.
     */
    private void unregisterNativeListeners() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainAKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mGainBKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mMonitorVolKnob);
        MixSession.getDjMixInstance().recorder().unRegisterListener(this);
        MixSession.getDjMixInstance().player().unRegisterListener(0, this);
        MixSession.getDjMixInstance().player().unRegisterListener(1, this);
    }

    /**
     * When the "keep_gain_values" preference is true, deck gains are only saved as "gainA" or
     * "gainB" and the mixer is left untouched. Monitor knobs always go to the mixer, and the
     * master knob drives the activity's music stream volume.
     */
    private Knob.OnKnobChangeListener mOnKnobChangeListener = new Knob.OnKnobChangeListener() {
        public void valueChanged(Knob knob, final float val) {
            if (mCrossDJActivity == null)
                return;

            final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mCrossDJActivity);
            MixSession djInst = MixSession.getDjMixInstance();

            if (djInst == null) {
                return;
            }

            final boolean dontSetNativeLevel = mPrefs.getBoolean("keep_gain_values", false);

            switch (knob.getId()) {
                case R.id.gainA:
                    if (dontSetNativeLevel) {
                        mPrefs.edit().putFloat("gainA", val).apply();
                    } else {
                        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, val);
                    }
                    break;
                case R.id.gainB:
                    if (dontSetNativeLevel) {
                        mPrefs.edit().putFloat("gainB", val).apply();
                    } else {
                        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, val);
                    }
                    break;
                case R.id.monitorMix:
                    djInst.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_MIX, val);
                    break;
                case R.id.monitorVol:
                    djInst.mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_VOL, val);
                    break;
                case R.id.gainMaster:
                    // Use activity to handle master volume
                    mCrossDJActivity.updateMusicStreamVolumeFromKnob(val);
                    break;
            }
        }
    };

    /**
     * Each string argument matches a callback method on its target object, such as
     * recorderStateChanged and requestKeyLockMode here, so these strings must stay in step with
     * those method names.
     */
    public void registerNativeListeners() {
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.MASTERVOL, "positionListener", mMasterVolKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINA, "positionListener", mGainAKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.GAINB, "positionListener", mGainBKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_MIX, "positionListener", mMonitorMixKnob);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CUE_MONITOR_VOL, "positionListener", mMonitorVolKnob);
        MixSession.getDjMixInstance().recorder().registerListener(DjMixRecorder.ListenableParam.STATE, "recorderStateChanged", this);
        MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
        MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.PITCHMODE_REQUEST, "requestKeyLockMode", this);
    }

    /**
     * Any positive pitch mode means key lock is wanted; for example 0 turns it off. Going through
     * manageKeyLock on the UI thread applies the same purchase check as a tap.
     */
    public void requestKeyLockMode(int newPitchMode) {
        final boolean wantKeylock = (newPitchMode > 0);

        mCrossDJActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = mMoreView.findViewById(R.id.keylockButton);
                manageKeyLock(v, wantKeylock);
            }
        });
    }

    public void recorderStateChanged(int state) {
        // Any non-zero recorder state counts as recording. The UI is updated directly on the main
        // thread and otherwise posted to it.
        final boolean isRecording = state != 0;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            refreshRecordUI(isRecording);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshRecordUI(isRecording);
                }
            });
        }
    }

    /**
     * Recording selects all buttons and restarts the refresh loop. Stopping cancels the loop
     * first, so no pending tick can overwrite the reset "RECORD" and "REC" labels.
     */
    private void refreshRecordUI(boolean isRecording) {
        if (isRecording) {
            for (View recordButton : recordButtons) {
                recordButton.setSelected(true);
            }
            updateRecorderState();
        } else {
            mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);
            for (View recordButton : recordButtons) {
                recordButton.setSelected(false);
                if (recordButton instanceof CrossButton) {
                    ((CrossButton) recordButton).setTextToDisplay("RECORD");
                } else if (recordButton instanceof TextView) {
                    TextView tv = (TextView) recordButton;
                    tv.setText("REC");
                    // restore a text color hidden by the blinking
                    if (tv.getCurrentTextColor() == Color.TRANSPARENT || tv.getCurrentTextColor() == 0) {
                        tv.setTextColor(Color.WHITE);
                    }
                }
            }
        }
    }

    private final Runnable mRecorderUpdateMsRunnable = new Runnable() {
        @Override
        public void run() {
            updateRecorderState();
        }
    };

    /**
     * Pending ticks are removed first, so only one loop ever runs. While recording, each tick
     * writes the elapsed time from getRecordTime. Otherwise each tick flips the text or the text
     * colour, giving a blink with a 1 s period. The loop always reschedules itself and ends only
     * through refreshRecordUI(false) or the null-recorder return.
     */
    private void updateRecorderState() {
        mRecorderHandler.removeCallbacks(mRecorderUpdateMsRunnable);

        if (mSessionRecorder == null) {
            // no recorder until the mix session mode has been set
            return;
        }

        if (mSessionRecorder.isRecording()) {
            long recordTimeInSeconds = mSessionRecorder.getRecordTime();
            for (View recordButton : recordButtons) {
                if (recordButton instanceof CrossButton) {
                    CrossButton crossButton = ((CrossButton) recordButton);
                    crossButton.setTextToDisplay(CollectionUtils.convertTimeToPresentableString(recordTimeInSeconds, true));
                } else if (recordButton instanceof TextView) {
                    TextView tv = ((TextView) recordButton);
                    // restore a text color hidden by the blinking
                    if (tv.getCurrentTextColor() == Color.TRANSPARENT || tv.getCurrentTextColor() == 0) {
                        tv.setTextColor(Color.WHITE);
                    }
                    tv.setText(CollectionUtils.convertTimeToPresentableString(recordTimeInSeconds, true));
                }
            }
        } else {
            // blink the record buttons while not recording
            for (View recordButton : recordButtons) {
                if (recordButton instanceof CrossButton) {
                    CrossButton crossButton = ((CrossButton) recordButton);
                    if (crossButton.getTextToDisplay().equals("RECORD")) {
                        crossButton.setTextToDisplay("");
                    } else {
                        crossButton.setTextToDisplay("RECORD");
                    }
                } else if (recordButton instanceof TextView) {
                    TextView tv = ((TextView) recordButton);
                    String text = tv.getText().toString();
                    // Color.TRANSPARENT is 0, so this alternates the text colour between
                    // transparent and white.
                    if (tv.getCurrentTextColor() == 0) {
                        tv.setTextColor(Color.WHITE);
                    } else {
                        tv.setTextColor(Color.TRANSPARENT);
                    }
                }
            }
        }
        mRecorderHandler.postDelayed(mRecorderUpdateMsRunnable, RECORD_UPDATE_FREQUENCY);
    }

    /**
     * Source of a record request; its name prefixes the analytics events logged in manageRecord.
     */
    public enum RecordFromEnum {
        record_fromFrontView,
        record_fromMoreView,
        record_fromMidi
    }


}
