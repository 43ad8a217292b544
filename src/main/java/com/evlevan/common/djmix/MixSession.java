/*
 * Picks between two session implementations, the androidplayer one for NORMAL mode and
 * DjMixSession for AUTOMIX and MANUAL, and routes transport requests to whichever one matches the
 * current mode. create builds the instances that the allowed modes need, reads the saved mode from
 * default shared preferences and applies it through setCurrentMode. setCurrentMode tells
 * registered listeners before and after a switch and saves the new mode. All state is static, so
 * getInstance returns null until create has set a mode, and destroy resets the mode to NOTSET. In
 * manual mode, a pause records both deck states so that a later play can restore them.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.androidplayer.APMixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.mvlib.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses supply the component accessors, and the static members choose which subclass instance
 * is current.
 */
public abstract class MixSession {

    /**
     * modeWillChange fires before a switch, but only when a mode was already set; modeHasChanged
     * fires after it, but only when the new mode is not NOTSET.
     */
    public interface ModeListener {
        void modeWillChange();

        void modeHasChanged();
    }

    /**
     * The ordinal is what gets saved in preferences, so reordering these constants changes what a
     * stored value means.
     */
    public enum Mode {NORMAL, AUTOMIX, MANUAL, NOTSET}

    /**
     * Master volume used while a transient lowering is active.
     */
    private static final double mMinimumTransiantVolumeValue = 0.10d;
    // === Static private fields ==================================================================
    private static Mode currentMode = Mode.NOTSET;
    /**
     * Set only by a manual-mode pause and cleared once a manual-mode play has restored the decks.
     */
    private static boolean mShouldResumePlayback = false;
    /**
     * Deck states captured at a manual-mode pause; play writes them back.
     */
    private static IMixPlayer.PlayerState mPlayerAState = IMixPlayer.PlayerState.PAUSE;
    private static IMixPlayer.PlayerState mPlayerBState = IMixPlayer.PlayerState.PAUSE;
    /**
     * Master volume saved by handleTransientLowerVolume for handleTransientRestoreVolume; it
     * starts at 1, so a restore without an earlier lower sets volume 1.
     */
    private static double mTransiantVolumeValue = 1;
    // === Static public fields ===================================================================
    public static Mode[] allowedModes = new Mode[]{currentMode};
    // === Static private/protected fields ========================================================
    protected static Set<ModeListener> listeners = new HashSet<ModeListener>();
    // session init parameters
    protected static String[] sampleDirs = null;
    protected static String recordDir = null;
    protected static boolean handleWaveforms = false;
    protected static boolean handleMidi = false;
    protected static boolean enableTimeStretch = false;
    protected static boolean manageAudioRouting = false;
    protected static boolean disableFastMixer = false;

    // Methods
    public static void create(Context context,
                              Mode[] modes,
                              DjMixSession.DjMixInitializer initializer) {
        // modes must hold at least one entry, because allowedModes[0] is the fallback whenever the
        // saved mode can't be used.
        allowedModes = modes;

        // DjMixSession.createInstance is called in every case; the flag only says whether AUTOMIX
        // or MANUAL is allowed.
        boolean loadDjMixSession = Arrays.asList(allowedModes).contains(Mode.AUTOMIX) ||
                                   Arrays.asList(allowedModes).contains(Mode.MANUAL);
        DjMixSession.createInstance(context, initializer, loadDjMixSession);

        boolean loadAPSession = Arrays.asList(allowedModes).contains(Mode.NORMAL);
        if (loadAPSession)
            APMixSession.createInstance(context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
            context);
        // When nothing is stored yet, the first allowed mode's ordinal is the default.
        int modeOrdinal = preferences.getInt("mixsession_mode",
                                             allowedModes[0].ordinal());
        // A stored ordinal at or above the enum size falls back to the first allowed mode.
        if (modeOrdinal >= Mode.values().length) {
            modeOrdinal = allowedModes[0].ordinal();
        }
        Mode mode = Mode.values()[modeOrdinal];

        // A saved mode that is no longer allowed is replaced; for example, saved NORMAL with modes
        // {AUTOMIX, MANUAL} gives AUTOMIX.
        if (!Arrays.asList(allowedModes).contains(mode))
            mode = allowedModes[0];

        setCurrentMode(mode, context);
    }

    public static void destroy() {
        // The current engine is given false before the mode is cleared, because getInstance
        // already returns null once the mode is NOTSET.
        MixSession.getInstance().engine().changeAudioOutState(false);
        // A null context is acceptable here because setCurrentMode touches preferences only when
        // the new mode is not NOTSET.
        setCurrentMode(Mode.NOTSET, null);
        DjMixSession.deleteInstance();
        APMixSession.deleteInstance();
    }

    public static MixSession getInstance() {
        return getInstanceForMode(currentMode);
    }

    /**
     * AUTOMIX and MANUAL share the DjMixSession instance; only NORMAL maps to APMixSession.
     */
    public static MixSession getInstanceForMode(Mode mode) {
        if (mode == Mode.NOTSET) {
            return null;
        } else if (mode == Mode.NORMAL) {
            return APMixSession.instance;
        }
        return DjMixSession.instance;
    }

    public static MixSession getAPInstance() {
        return APMixSession.instance;
    }

    public static MixSession getDjMixInstance() {
        return DjMixSession.instance;
    }

    public static MixSession getInstanceForObject(Object object) {
        // The choice rests only on whether the object's package text contains "androidplayer"; any
        // other package maps to DjMixSession.
        if (object.getClass().getPackage().toString().contains(
            "androidplayer")) {
            return APMixSession.instance;
        } else {
            return DjMixSession.instance;
        }
    }

    public static boolean isInCurrentSession(Object object) {
        boolean isObjectAp = object.getClass().getPackage().toString().contains(
            "androidplayer");
        // With NOTSET this is false, so objects outside the androidplayer package count as
        // belonging to the current session.
        boolean isCurrentAp = (currentMode == Mode.NORMAL);
        return (isObjectAp == isCurrentAp);
    }

    public static MixSession otherSession() {
        // Under NOTSET this returns the APMixSession instance as well.
        return (currentMode != Mode.NORMAL) ? APMixSession.instance :
               DjMixSession.instance;
    }

    public static Mode getCurrentMode() {
        return currentMode;
    }

    public static void unRegisterModeListener(ModeListener listener) {
        // The listener gets one last modeWillChange so it can tear down as if the mode were
        // leaving.
        if (currentMode != Mode.NOTSET)
            listener.modeWillChange();
        listeners.remove(listener);
    }

    public static void registerModeListener(ModeListener listener) {
        listeners.add(listener);
        // A listener that registers late is brought up to date at once with modeHasChanged.
        if (currentMode != Mode.NOTSET)
            listener.modeHasChanged();
    }

    public static boolean setCurrentMode(Mode mode, Context context) {
        // Returns false and does nothing when the mode is unchanged or not allowed; NOTSET is
        // always accepted.
        if (currentMode != mode && (mode == Mode.NOTSET || Arrays.asList(allowedModes).contains(mode))) {

            if (currentMode != Mode.NOTSET) {
                for (ModeListener listener : listeners)
                    listener.modeWillChange();
            }

            // Both instances are compared before currentMode changes; AUTOMIX to MANUAL uses the
            // same DjMixSession, so no session switch happens.
            boolean switchModeSession = MixSession.getInstance()
                                        != MixSession.getInstanceForMode(mode);
            // Only on a real switch, the old engine gets true now and the new engine gets false
            // after the assignment; for example, NORMAL to AUTOMIX passes true to the AP engine
            // and false to the DjMix engine.
            if (MixSession.getInstance() != null && switchModeSession) {
                MixSession.getInstance().engine().changeAudioOutState(true);
            }

            currentMode = mode;
            if (currentMode != Mode.NOTSET) {
                if (switchModeSession) {
                    MixSession.getInstance().engine().changeAudioOutState(false);
                }
                for (ModeListener listener : listeners)
                    listener.modeHasChanged();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    context);
                // Written with commit, which is synchronous, so the next create reads this ordinal
                // back.
                preferences.edit().putInt("mixsession_mode", getCurrentMode().ordinal()).commit();

            }
            return true;
        }
        return false;
    }


    public static void setSampleDirs(String[] sampleDirs) {
        MixSession.sampleDirs = sampleDirs;
    }

    public static void setRecordDir(String recordDir) {
        MixSession.recordDir = recordDir;
    }

    public static void setHandleWaveforms(boolean handleWaveforms) {
        MixSession.handleWaveforms = handleWaveforms;
    }

    public static void setHandleMidi(boolean handleMidi) {
        MixSession.handleMidi = handleMidi;
    }

    public static void setEnableTimeStretch(boolean enableTimeStretch) {
        MixSession.enableTimeStretch = enableTimeStretch;
    }

    public static void setManageAudioRouting(boolean manageAudioRouting) {
        MixSession.manageAudioRouting = manageAudioRouting;
    }

    public static void setDisableFastMixer(boolean disableFastMixer) {
        MixSession.disableFastMixer = disableFastMixer;
    }

    public abstract void exit();

// Abstract Methods

    public abstract DjMixCollectionCommand collectionCommand();

    public abstract IMixPlayer player();

    public abstract IMixSampler sampler();

    public abstract IMixEngine engine();

    public abstract MixMediaLoader mediaLoader();

    public abstract DjMixSamplesManager samplesManager(int player);

    public abstract DjMixWaveforms waveforms();

    public abstract DjMixAbstractRecorder recorder();

    public abstract IMixMixer mixer();

    public abstract IMixFx fx();

    public abstract IMixAnalyser analyser();

    public abstract MixAutoEngine autoMixEngine();

    public abstract DjMixMidi midi();

    public abstract DjMixJuce juce();

    public abstract DjMixRemoteMedia remoteMedia();

    public static String getCurrentModeName(Context context) {
        String modeName;
        switch (currentMode) {
            case NORMAL:
                modeName = context.getString(R.string.no_transition_mode);
                break;
            case AUTOMIX:
                modeName = context.getString(R.string.auto_transition_mode);
                break;
            case MANUAL:
                modeName = context.getString(R.string.manual_transition_mode);
                break;
            // NOTSET yields an empty name.
            default: {
                modeName = "";
            }
            break;
        }
        return modeName;
    }

    public static void handlePlayRequest() {

        final MixSession session = getInstance();
        if (session == null)
            return;

        // The current engine gets false before playback starts or resumes, in every mode.
        session.engine().changeAudioOutState(false);

        // NORMAL and AUTOMIX both drive playback through the auto-mix engine.
        if (getCurrentMode() != Mode.MANUAL) {
            session.autoMixEngine().start();
        } else if (mShouldResumePlayback) {
            session.player().setPlayerState(0, mPlayerAState);
            session.player().setPlayerState(1, mPlayerBState);
            mShouldResumePlayback = false;
        }
    }

    public static void handlePauseRequest() {

        final MixSession session = getInstance();
        if (session == null)
            return;

        // The engine gets true only while the app is in the background; in the foreground its
        // state is left as is.
        if (MvApplication.isInBackground()) {
            session.engine().changeAudioOutState(true);
        }
        if (getCurrentMode() != Mode.MANUAL) {
            session.autoMixEngine().stop(true);
        } else {
            // in manual mode, just pause the players without changing engine state
            mPlayerAState = session.player().getPlayerState(0);
            mPlayerBState = session.player().getPlayerState(1);
            session.player()
                .setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
            session.player()
                .setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
            mShouldResumePlayback = true;
        }

        // Sampler voices on both players stop in every mode, after the decks or the auto-mix
        // engine have been handled.
        session.sampler().stopAllVoices(0);
        session.sampler().stopAllVoices(1);
    }

    public static void handlePlayPauseRequest() {
        // A toggle: the branch taken depends on isAnythingPlaying, which judges each mode in its
        // own way.
        if (isAnythingPlaying()) {
            handlePauseRequest();
        } else {
            handlePlayRequest();
        }
    }

    public static void handleNextRequest() {
        final MixSession session = getInstance();
        if (session == null) {
            return;
        }

        // Manual mode ignores next and previous requests, and the engine state stays untouched
        // too.
        if (getCurrentMode() != Mode.MANUAL) {
            session.engine().changeAudioOutState(false);
            session.autoMixEngine().nextTrack(false);
        }
    }

    public static void handlePrevRequest() {
        final MixSession session = getInstance();
        if (session == null) {
            return;
        }

        if (getCurrentMode() != Mode.MANUAL) {
            session.engine().changeAudioOutState(false);
            session.autoMixEngine().prevTrack();
        }
    }

    public static void handleFastForward() {
        if (getCurrentMode() == Mode.MANUAL)
            return;

        CurrentMedia currentMedia = MediaQueue.currentMedia;
        if (currentMedia != null) {
            // Seeks 10000 units forward through CurrentMedia; rewind mirrors this with -10000.
            // Both do nothing in manual mode or when no media is current.
            currentMedia.doRelativeSeek(10000);
        }
    }

    public static void handleRewind() {
        if (getCurrentMode() == Mode.MANUAL)
            return;

        CurrentMedia currentMedia = MediaQueue.currentMedia;
        if (currentMedia != null) {
            currentMedia.doRelativeSeek(-10000);
        }
    }

    public static boolean isAnythingPlaying() {
        final MixSession session = getInstance();
        if (session == null) {
            return false;
        }

        boolean isPlaying = false;
        // Outside manual mode only the auto-mix started flag counts; in manual mode, either deck
        // in PLAY makes the result true.
        if (getCurrentMode() != Mode.MANUAL) {
            isPlaying = session.autoMixEngine().isAutomixStarted();
        } else {
            IMixPlayer.PlayerState deckAState = session.player().getPlayerState(0);
            IMixPlayer.PlayerState deckBState = session.player().getPlayerState(1);
            if (deckAState.equals(IMixPlayer.PlayerState.PLAY)
                || deckBState.equals(IMixPlayer.PlayerState.PLAY)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    public static void handleTransientLowerVolume() {
        // Must be paired with handleTransientRestoreVolume: a second lower before a restore saves
        // 0.10 as the value that will be restored.
        mTransiantVolumeValue = MixSession.getInstance().mixer().getMixerParameter(
            IMixMixer.Parameters.MASTER_VOL);
        MixSession.getInstance().mixer().setMixerParameter(
            IMixMixer.Parameters.MASTER_VOL,
            mMinimumTransiantVolumeValue);
    }

    public static void handleTransientRestoreVolume() {
        MixSession.getInstance().mixer().setMixerParameter(
            IMixMixer.Parameters.MASTER_VOL,
            mTransiantVolumeValue);
    }
}
