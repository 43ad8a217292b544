/*
 * Turns one deck's native player events into calls that save cue, locator and loop positions,
 * while the storage itself is left to subclasses built through a static factory. create() builds
 * an instance with the installed factory and, when the subclass asks for it, registers it for
 * MixSession mode changes. Around each mode change the four native listeners are dropped before
 * the switch and added again after it. Each listener gets a float array whose last required
 * element is a flag that must be positive before anything is saved. The current MediaInfo is
 * shared state guarded by the instance lock.
 */
package com.evlevan.common.db;

import android.content.ContentResolver;
import android.content.Context;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

/**
 * SYNOPSIS:
 * <p/>
 * This class remembers the details and settings that should be stored for a specific file.
 */
public abstract class MvCollectionController implements MixSession.ModeListener {

    /**
     * Supplies the concrete subclass; create() can only return a controller after one has been
     * installed with setFactory.
     */
    public static interface MvCollectionControllerFactory {
        MvCollectionController create(int playerIdx, ContentResolver contentResolver);
    }

    /**
     * Stays null until setFactory is called, and while it is null create() returns null.
     */
    private static MvCollectionControllerFactory sFactory;
    protected int mPlayerIdx;
    /**
     * Set by loopModeListener when the mode is 1; while it is true, loopListener saves nothing.
     */
    protected boolean dontStoreLoop = false;
    protected MediaInfo mCurrentMediaInfo;
    protected ContentResolver mContentResolver;

    protected MvCollectionController(int playerIdx, ContentResolver contentResolver) {
        mPlayerIdx = playerIdx;
        mContentResolver = contentResolver;
    }

    /**
     * The controller is given the application context's ContentResolver, not the caller's context.
     * Native listeners are not registered here; they are added by modeHasChanged once the
     * controller is a mode listener.
     */
    public static MvCollectionController create(int playerIdx, Context context) {
        if (sFactory == null) {
            return null;
        } else {
            MvCollectionController mvCollectionController = sFactory.create(playerIdx, context.getApplicationContext().getContentResolver());
            if (mvCollectionController.shouldRegisterToNativeEvents()) {
                MixSession.registerModeListener(mvCollectionController);
            }
            return mvCollectionController;
        }
    }

    public static void setFactory(MvCollectionControllerFactory pFactory) {
        sFactory = pFactory;
    }

    protected abstract boolean shouldRegisterToNativeEvents();

    /**
     * values[0] is the cue position and values[1] the flag: {12.5, 1} saves a main cue at 12.5,
     * while {12.5, 0} or any array shorter than 2 is ignored.
     */
    public void cuePosListener(float[] values, int length) {
        if (length < 2)
            return;

        boolean newState = values[1] > 0.0f;
        boolean isReconize = (newState) ? true : false;

        if (isReconize) {
            saveMainCue(values[0]);
        }
    }

    /**
     * values[0] is the locator number counted from Locator1, values[1] the position and values[2]
     * the flag. For example, {2, 40.0, 1} calls saveLocators(3 + 2 = 5, 40.0), and index 5 is
     * Locator3's ordinal.
     */
    public void locatorStateListener(float[] values, int length) {
        if (length < 3)
            return;

        boolean newState = values[2] > 0.0f;
        boolean isReconize = (newState) ? true : false;

        if (isReconize) {
            saveLocators(idCues.Locator1.ordinal() + (int) values[0], values[1]);
        }
    }

    /**
     * values[0] is the loop start, values[2] the loop id, values[3] says whether that id applies
     * and values[4] is the flag. For example, {10.0, x, 4, 0, 1} calls saveLoop(-1, 10.0), because
     * values[3] is not positive.
     */
    public void loopListener(float[] values, int length) {
        if (length < 5)
            return;

        boolean newState = values[4] > 0.0f;
        boolean isReconize = (newState) ? true : false;

        if (isReconize && !dontStoreLoop) {
            saveLoop(values[3] > 0.0f ? (int) values[2] : -1, values[0]);
        }
    }

    /**
     * Mode 1 stops loop saving, and any other mode turns it back on.
     */
    public void loopModeListener(int mode) {
        dontStoreLoop = (mode == 1);
    }

    public void unRegisterNativeListeners() {
        MixSession.getInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    /**
     * The strings name this class's listener methods, so they must stay identical to those method
     * names.
     */
    public void registerNativeListeners() {
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", this);
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
        MixSession.getInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorStateListener", this);
    }


    /**
     * Paired with modeHasChanged: listeners are removed before the switch and added back after it,
     * so they are never registered twice.
     */
    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }

    /**
     * Only the mode-listener registration made in create() is undone here, under the same
     * condition; native listeners are left as they are.
     */
    public void destroy() {
        if (shouldRegisterToNativeEvents()) {
            MixSession.unRegisterModeListener(this);
        }
    }

    @SuppressWarnings("unused")
    public static enum idCues {
        MainCue,
        MainLoopId,
        MainLoopStart,
        Locator1,
        Locator2,
        Locator3,
        Locator4,
        Locator5,
        Locator6,
        Locator7,
        Locator8,
    }

    public abstract void saveMainCue(float value);

    /**
     * Uses the same lock as setCurrentMediaInfo, so readers see the latest value that was set.
     */
    public final MediaInfo getCurrentMediaInfo() {
        synchronized (this) {
            return mCurrentMediaInfo;
        }
    }

    public synchronized void setCurrentMediaInfo(MediaInfo mediaInfo) {
        mCurrentMediaInfo = mediaInfo;
    }

    public abstract void saveLocators(int index, float value);

    public abstract void saveLoop(int loopId, float loopStartPos);

    public abstract void loadCueLoopsToDjMixEngine();

    /**
     * Save transition areas for the current track.
     */
    public abstract void saveTransitionAreas(double[] transitionsArray);

    public abstract void saveKey(String value);

    public abstract void saveBpm(float value);

    public abstract boolean wantTransitionAreas();
}
