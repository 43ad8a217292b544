package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MixAutoEngine implements MediaQueue.QueueListener, MixSession.ModeListener {

    public enum State {
        STOPPED, PLAYING, WAITING_FOR_NEXT_TRACK
    }

    protected State state;
    protected int lastDeckIdx;
    private double startingPosition;
    protected Context context;
    private MixMediaLoader.LoadingDelegate uiLoaderDelegate = null;
    private Set<AutomixStateListener> automixStateListeners = new HashSet<AutomixStateListener>();
    private boolean mDoStart = true;
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    public MixAutoEngine(Context context) {
        this.context = context;
        state = State.STOPPED;
        MixSession.registerModeListener(this);
    }

    /**
     * Handles a user "next" while the queue is in repeat one mode
     * - otherwise return false
     */
    private boolean manageUserNextInRepeatOneTrackCase() {
        // in repeat one mode the queue itself has to move to its next position
        MediaQueue mediaQueue = MediaQueue.getInstance();
        if (mediaQueue.getMode() == MediaQueue.QueueMode.REPEAT_ONETRACK) {
            mediaQueue.changeQueueToNextPositionAndStart();
            return true;
        }
        return false;
    }

    public void changeTransition(int id) {
    }

    public MixMediaLoader.LoadingDelegate getLoadListener() {
        return uiLoaderDelegate;
    }

    public int getManualTransition() {
        return -1;
    }

    public String[] getTransitionList() {
        return null;
    }

    // check if Automix Engine play or not at current time
    public boolean isAutomixStarted() {
        return state != State.STOPPED;
    }

    public boolean isManualTransitionMode() {
        return true;
    }

    protected boolean loadNextTrack(int whichCdj) {
        boolean isLoaded = loadTrack(MediaQueue.getInstance().getNext(), whichCdj, mDoStart, true);
        // if next media is not loaded, wait for it
        if (!isLoaded && state == State.PLAYING) {
            state = State.WAITING_FOR_NEXT_TRACK;
            lastDeckIdx = whichCdj;
        }
        return isLoaded;
    }

    protected boolean loadPrevTrack(int whichCdj) {
        return loadTrack(MediaQueue.getInstance().getPrev(), whichCdj, true, true);
    }

    public boolean loadTrack(final MediaInfo media, final int deckIdx, final boolean doStart, boolean start) {
        mDoStart = doStart;
        // decide to load the audio
        MixMediaLoader mediaLoader = MixSession.getInstance().mediaLoader();
        MixMediaLoader.LoadingDelegate loadingDelegate = new MixMediaLoader.LoadingDelegate(uiLoaderDelegate) {
            @Override
            public void onCancelledOnUIThread(boolean result) {
                trackIsNotLoaded(deckIdx);
                if (startingPosition > 0d) {
                    startingPosition = 0d;
                }
                mDoStart = true;
                super.onCancelledOnUIThread(result);
            }

            @Override
            public void onPostExecuteOnUIThread(boolean result) {
                // if media is not null -> audio is loaded!
                if (result && media != null) {
                    // update mix areas
                    if (media.mixInTransitionArea.isValid() && media.mixOutTransitionArea.isValid()) {
                        /***** mix position in **/
                        MixSession.getInstance().player().setPlayerMixInPos(deckIdx, media.mixInTransitionArea.mixPos, false);
                        /**** mix position out **/
                        MixSession.getInstance().player().setPlayerMixOutPos(deckIdx, media.mixOutTransitionArea.mixPos, false);
                        /*** transition length */
                        if (media.transitionLength > 0) {
                            // set in & out length needed by transition mixed by BPM
                            // 1- for mix out track
                            boolean mixNow = (deckIdx == MediaQueue.currentMedia.getCurrentDeck());
                            double mixOutLength = BeatUtils.convertMixLengthBeatsIntoMs(media.Bpm, media.transitionLength);
                            MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, mixOutLength, mixNow);
                            // 2- for mix in track if we should wait for current song's end
                            if (!mixNow) {
                                MediaInfo currentMedia = MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getCurrentDeck());
                                double mixInLength = BeatUtils.convertMixLengthBeatsIntoMs(media.Bpm, currentMedia.transitionLength);
                                MixSession.getInstance().player().setPlayerMixInLength(deckIdx, mixInLength, true);
                            }
                        } else {
                            // without a transition length the mix areas' default lengths are used
                            MixSession.getInstance().player().setPlayerMixInLength(deckIdx, media.mixInTransitionArea.mixLength, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, media.mixOutTransitionArea.mixLength, true);
                        }
                    }
                    // finally call track loaded
                    trackIsLoaded(deckIdx, media.transitionId, doStart);
                } else {
                    trackIsNotLoaded(deckIdx);
                }
                if (startingPosition > 0d) {
                    MediaQueue.currentMedia.setCurrentPosition(startingPosition);
                    startingPosition = 0d;
                }
                mDoStart = true;
                super.onPostExecuteOnUIThread(result);
            }
        };
        mediaLoader.loadMedia(media, deckIdx, loadingDelegate, start);
        // at this stage we can not know if audio will be loaded correctly or if current track is already loaded in given deck
        return true;
    }

    // MediaQueue.QueueListener methods
    @Override
    public void mediaAdded(MediaQueue mediaQueue, int index, int count) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            return;
        }

        if (state == State.WAITING_FOR_NEXT_TRACK && loadNextTrack(lastDeckIdx)) {
            state = State.PLAYING;
        }
        if (MediaQueue.currentMedia.getCurrentMedia() == null) {
            loadTrack(MediaQueue.getInstance().getMediaInfo(0), MediaQueue.currentMedia.getCurrentDeck(), false, true);
        }

        // do not try to start if nothing to start...
        if (!mediaQueue.isPlayableInCurrentMode(index)) {
            return;
        }

        // reload the next deck if the media was added where its waiting track is queued
        int nextCdj = MediaQueue.currentMedia.getNextDeck();
        int tmpQueueIndexOfInWaitingForLoadTrack = -1;
        if (MixSession.getInstance().mediaLoader().getMedia(nextCdj) != null) {
            tmpQueueIndexOfInWaitingForLoadTrack = MixSession.getInstance().mediaLoader().getMedia(nextCdj).tmpQueueIndex;
        }
        if (index == tmpQueueIndexOfInWaitingForLoadTrack || (tmpQueueIndexOfInWaitingForLoadTrack == 0 && index == mediaQueue.getCount() - 1)) {
            mediaQueue.setCurrentIndex(index);
            loadTrack(mediaQueue.getNext(), nextCdj, false, true);
        }
    }

    @Override
    public void mediaMoved(MediaQueue mediaQueue, int from, int to) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            return;
        }
        // read information for waiting next loaded track
        int nextCdj = MediaQueue.currentMedia.getNextDeck();
        MediaInfo nextMediaLoading = MixSession.getInstance().mediaLoader().getMedia(nextCdj);
        MediaInfo nextMediaQueue = mediaQueue.getNextPlayableMedia(MediaQueue.currentMedia.getCurrentQueueIndex());
        if (nextMediaQueue != null
                && nextMediaLoading != null && nextMediaQueue.Id != nextMediaLoading.Id) {
            int nextWaitLoadIndex = 1 & 0 & 1;
            loadTrack(nextMediaQueue, nextCdj, false, true);
        }
    }

    @Override
    public void mediaRangeRemoved(MediaQueue mediaQueue, List<Pair<Integer, Integer>> intervals) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            return;
        }

        // I. --INITIALIZATION--
        int offsetInArray = 0;

        // II. --SEARCH FOR CURRENT FIRST--
        int currentQueueIndexTmp = MediaQueue.currentMedia.getCurrentQueueIndex();

        // first check waiting track for next cdj
        int nextCdj = MediaQueue.currentMedia.getNextDeck();
        int nextQueueIndexTmp = -1;
        MediaInfo nextWaitingTrack = MixSession.getInstance().mediaLoader().getMedia(nextCdj);
        MediaInfo currentMedia = MediaQueue.currentMedia.getCurrentMedia();
        if (nextWaitingTrack != null) {
            nextQueueIndexTmp = nextWaitingTrack.tmpQueueIndex;
        }
        boolean isFoundNext = nextQueueIndexTmp < 0;
        boolean isCurrentFound = currentQueueIndexTmp < 0;

        for (int i = 0; i < intervals.size(); i++) {
            Pair<Integer, Integer> interval = intervals.get(i);

            // A. if current is found in the interval, just update it and stop there
            if (currentQueueIndexTmp >= interval.first && currentQueueIndexTmp <= interval.second) {
                // now its index is first index of interval minus all changeIndexes before
                mediaQueue.setCurrentIndex(interval.first - offsetInArray);
                reset();
                start();
                return;
            }

            // B. next track is in interval -> reload track
            if (nextQueueIndexTmp >= interval.first && nextQueueIndexTmp <= interval.second) {
                // now its index is first index of interval minus all changeIndexes before
                mediaQueue.setCurrentIndex(interval.first - offsetInArray);
                loadTrack(mediaQueue.getNext(), nextCdj, true, true);
                isFoundNext = true;
            }

            // C. check if current is found
            if (currentQueueIndexTmp < interval.first && !isCurrentFound) {
                if (currentMedia != null) {
                    currentMedia.tmpQueueIndex = currentQueueIndexTmp - offsetInArray;
                }
                isCurrentFound = true;
            }
            // D. check if next is found
            if (nextQueueIndexTmp < interval.first && !isFoundNext) {
                int newNextTmpIndex = nextQueueIndexTmp - offsetInArray;
                nextWaitingTrack.tmpQueueIndex = newNextTmpIndex;
                mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(newNextTmpIndex));
                isFoundNext = true;
            }
            if (isCurrentFound && isFoundNext) {
                break;
            }
            offsetInArray += (interval.second - interval.first) + 1;
        }

        // III. --UPDATE INDEXES LOCATED AFTER ALL INTERVALS--
        if (!isCurrentFound && currentMedia != null) {
            currentMedia.tmpQueueIndex = currentQueueIndexTmp - offsetInArray;
        }
        if (!isFoundNext) {
            int newNextTmpIndex = nextQueueIndexTmp - offsetInArray;
            nextWaitingTrack.tmpQueueIndex = newNextTmpIndex;
            mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(newNextTmpIndex));
        }
    }

    @Override
    public void mediaRemoved(MediaQueue mediaQueue, int index) {
    }

    @Override
    public void modeHasChanged() {
        // register listeners only for this AutoMix engine
        if (MixSession.isInCurrentSession(this)) {
            MediaQueue.getInstance(context).addQueueListener(this);
            if (!sessionHasChanged) {
                startingPosition = 0d;
            }
        }
    }

    @Override
    public void modeWillChange() {
        // unregister listeners only for this AutoMix engine
        if (MixSession.isInCurrentSession(this)) {
            MediaQueue.getInstance().removeQueueListener(this);
            sessionHasChanged = false;
        } else {
            sessionHasChanged = true;
            startingPosition = MediaQueue.currentMedia.getCurrentPosition();
        }
    }

    boolean sessionHasChanged = true;

    public void nextTrack(boolean crossfader) {
        if (MixSession.getInstance().mediaLoader().isBusy()) {
            return;
        }
        if (manageUserNextInRepeatOneTrackCase()) {
            return;
        }
        nextTrackImpl(crossfader);
    }

    protected abstract void nextTrackImpl(boolean crossfader);

    protected synchronized void notifyStateListeners() {
        for (AutomixStateListener listener : automixStateListeners) {
            listener.automixStateChanged(state != State.STOPPED);
        }
    }

    @Override
    public void positionHasChanged(MediaQueue mediaQueue) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            return;
        }
        reset();
        mDoStart = true;
        start();
    }

    public void prevTrack() {
        if (MixSession.getInstance().mediaLoader().isBusy()) {
            return;
        }
        prevTrackImpl();
    }

    public abstract void prevTrackImpl();

    @Override
    public void queueModeHasChanged(MediaQueue mediaQueue, MediaQueue.QueueMode newMode) {
    }

    @Override
    public void queueReset(MediaQueue mediaQueue) {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            return;
        }
        reset();
    }

    ////////////////////////// REGISTRATION /////////////////////////////////////
    // registration for automix state changes
    public void registerAutomixStateListener(AutomixStateListener listener) {
        synchronized (this) {
            automixStateListeners.add(listener);
            listener.automixStateChanged(state != State.STOPPED);
        }
    }

    // registration for external_use
    public abstract boolean registerListener(DjMixAutoDj.ListenableParam listenableParam, String filter, Object listener);

    public abstract void reset();

    public void selectManualTransition(int id) {
    }

    public abstract void setCurrentDeck(int deck);

    public void setLoadListener(MixMediaLoader.LoadingDelegate delegate) {
        uiLoaderDelegate = delegate;
    }

    public void setManualTransitionMode(boolean modeEnable) {
    }

    public abstract void start();

    public abstract void stop(boolean immediately);

    /**
     * Method called when a track is loaded in the right deck
     * @param deckIndex
     * @param transitionId
     * @param toAutomix
     */
    protected abstract void trackIsLoaded(int deckIndex, int transitionId, boolean toAutomix);

    /**
     * Method called when a track could not be loaded in the right deck
     * @param deck
     */
    protected abstract void trackIsNotLoaded(int deck);

    // unRegistering
    public void unRegisterAutomixStateListener(AutomixStateListener listener) {
        synchronized (this) {
            automixStateListeners.remove(listener);
        }
    }

    public abstract boolean unRegisterListener(Object listener);

    //////////////////////////// LISTENERS ///////////////////////////////////////
    ////// automix state listener
    public interface AutomixStateListener {

        public void automixStateChanged(boolean hasStarted);
    }
}
