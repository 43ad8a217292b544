/*
 * Connects the abstract MixAutoEngine to the native DjMixAutoDj. It forwards transition,
 * navigation and start/stop calls, and it registers this object's methods, by name, as callbacks
 * for state changes and track requests. It also runs an offline export: offlineExportMix saves the
 * queue mode, switches to a normal queue from index 0 and starts offline rendering. stateListener
 * then moves the export from REQUESTED to ON when playback starts. When playback next stops, it
 * ends rendering, restores the queue and reports completion once.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaQueue;

/**
 *
 * The MixAutoEngine subclass connecting MixAutoEngine Abstract class and DjMixAutoDj
 */
public class DjMixAutoEngine extends MixAutoEngine {

    /**
     * Export progress: REQUESTED until the native player reports playing, ON while rendering, then
     * OFF again.
     */
    private enum OFFLINE_AUDIO_EXPORT_STATE {
        OFFLINE_AUDIO_EXPORT_OFF,
        OFFLINE_AUDIO_EXPORT_REQUESTED,
        OFFLINE_AUDIO_EXPORT_ON
    }

    private OFFLINE_AUDIO_EXPORT_STATE offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;
    private String exportedFilePath;
    private MediaQueue.QueueMode queueModeBeforeExport;

    public interface OfflineExportCompletionHandler {
        void onOfflineExportCompleted(boolean success, String filePath);
    }

    private OfflineExportCompletionHandler offlineExportCompletionHandler;

    /**
     * A single reused Runnable so each state change only posts to the UI thread without
     * allocating.
     */
    private Runnable notifyStateListenersRunnable = new Runnable() {
        @Override
        public void run() {
            notifyStateListeners();
        }
    };

    private DjMixAutoDj djMixAutoDj;
    private Handler uiThreadHandler;

    public DjMixAutoEngine(Context applicationContext) {
        super(applicationContext);
        djMixAutoDj = new DjMixAutoDj();
        uiThreadHandler = new Handler(Looper.getMainLooper());

        offlineExportCompletionHandler = null;

        registerNativeListeners();
    }

    /**
     * The strings name methods of this class, so renaming any of them must be matched here.
     */
    private void registerNativeListeners() {
        // register for C callbacks
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.STATE, "stateListener", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_NEXT_TRACK, "requestNextTrack", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_PREV_TRACK, "requestPrevTrack", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.UNLOAD_TRACK, "unLoadTrack", this);
    }

    private void unRegisterNativeListeners() {
        djMixAutoDj.unRegisterListener(this);
    }

    @Override
    public void changeTransition(int indexOfTransitionMode) {
        djMixAutoDj.changeTransition(indexOfTransitionMode);
    }

    /**
     * Detaches this engine from the native callbacks.
     */
    public void exit() {
        unRegisterNativeListeners();
    }

    public int getBestTransitionForLength(int maxNumberOfTracks, double minBPM, double maxBPM) {

        return djMixAutoDj.getBestTransitionForLength(maxNumberOfTracks, minBPM, maxBPM);

    }

    @Override
    public int getManualTransition() {
        return djMixAutoDj.getManualTransition();
    }

    @Override
    public String[] getTransitionList() {
        return djMixAutoDj.getTransitionList();
    }

    @Override
    public boolean isManualTransitionMode() {
        return djMixAutoDj.isManualTransitionMode();
    }

    @Override
    public void nextTrackImpl(boolean crossfade) {
        djMixAutoDj.nextTrack(crossfade);
    }

    // C Callbacks
    // called by C side
    public void stateListener(int state) {
        // A positive native state means playing. Entering playing calls changeAudioOutState(false)
        // on the session engine before listeners are notified on the UI thread.
        this.state = state > 0 ? State.PLAYING : State.STOPPED;
        if (this.state == State.PLAYING) {
            MixSession.getInstance().engine().changeAudioOutState(false);
        }
        uiThreadHandler.post(notifyStateListenersRunnable);
        // The first playing state after a request starts the export. The next non-positive state
        // finishes it: rendering stops, the saved queue mode and index 0 are restored, and the
        // handler is called with true and then cleared so it fires only once.
        if (state > 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED) {
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON;
        } else if (state <= 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON) {
            MixSession.getInstance().engine().stopOfflineRendering();
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;
            MediaQueue.getInstance().setMode(queueModeBeforeExport);
            MediaQueue.getInstance().setCurrentIndex(0);
            if (offlineExportCompletionHandler != null) {
                offlineExportCompletionHandler.onOfflineExportCompleted(true, exportedFilePath);
                offlineExportCompletionHandler = null;
            }
        }
    }

    /**
     * Loads the next track on the calling thread; the previous-track request below is posted to
     * the UI thread instead.
     */
    private void requestNextTrack(final int deckIdx) {
        loadNextTrack(deckIdx);
    }

    private void requestPrevTrack(final int deckIdx) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                loadPrevTrack(deckIdx);
            }
        });
    }

    private void unLoadTrack(final int deckIdx) {
        MixSession.getInstance().mediaLoader().unLoadMedia(deckIdx, true);
    }

    /**
     * The handler is stored before rendering starts so stateListener can report to it.
     * exportedFilePath is the path passed to the handler, while rendering is given only the
     * directory.
     */
    public void offlineExportMix(Context appContext, OfflineExportCompletionHandler offlineExportCompletionHandler) {

        this.offlineExportCompletionHandler = offlineExportCompletionHandler;

        String directoryToSaveFileTo = DjMixSession.getAudioExportDir(appContext.getApplicationContext());

        offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED;
        queueModeBeforeExport = MediaQueue.getInstance().getMode();
        int currentIndex = 4 >> 0;
        exportedFilePath = directoryToSaveFileTo + "/output.ogg";
        // Export always plays the queue in normal mode from the first item; stateListener restores
        // the saved mode afterwards.
        MediaQueue.getInstance().setMode(MediaQueue.QueueMode.NORMAL);
        MediaQueue.getInstance().setCurrentIndex(0);
        MixSession.getInstance().engine().startOfflineRendering(directoryToSaveFileTo);
    }

    @Override
    public void prevTrackImpl() {
        djMixAutoDj.prevTrack();
    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam id, String function, Object instance) {
        return djMixAutoDj.registerListener(id, function, instance);
    }

    @Override
    public void reset() {
        djMixAutoDj.reset();
    }

    @Override
    public void selectManualTransition(int effectType) {
        djMixAutoDj.selectManualTransition(effectType);
    }

    @Override
    public void setCurrentDeck(int currentDeckIdx) {
        djMixAutoDj.setCurrentDeck(currentDeckIdx);
    }

    @Override
    public void setManualTransitionMode(boolean manual) {
        djMixAutoDj.setManualTransitionMode(manual);
    }

    public void setTransitionMode(DjMixAutoDj.TransitionMode mode) {
        djMixAutoDj.setTransitionMode(mode);
    }

    @Override
    public void start() {
        // Tells the native auto-DJ whether the current deck already has media loaded.
        djMixAutoDj.start(MixSession.getDjMixInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getCurrentDeck()) != null);
    }

    @Override
    public void stop(boolean immediate) {
        djMixAutoDj.stop(immediate);
    }

    // Events from DjMix
    @Override
    protected void trackIsLoaded(int deckIndex, int currentDeckBpm, boolean isSync) {
        djMixAutoDj.trackIsLoaded(deckIndex, currentDeckBpm, isSync);
    }

    @Override
    protected void trackIsNotLoaded(int idx) {
        djMixAutoDj.trackIsNotLoaded(idx);
    }

    @Override
    public boolean unRegisterListener(Object instance) {
        return djMixAutoDj.unRegisterListener(instance);
    }
}
