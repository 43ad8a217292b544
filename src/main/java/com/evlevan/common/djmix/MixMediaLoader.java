/*
 * Tracks the media loaded on two DJ decks and each deck's analysis state, while subclasses do the
 * actual loading through loadMedia. Each inner DjMixDeck holds its MediaInfo and a state flag
 * (empty, analysis in progress, analysis done). setMedia sets that flag and subscribes the deck to
 * the session analyser for its END event. analysisDone then saves BPM, key and transition areas
 * and pushes cue and mix-in/mix-out settings to the session player. Registered Listener objects
 * hear when a deck's media changes and when its analysis finishes, and LoadingDelegate chains
 * callbacks for the loading phases.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class MixMediaLoader {
    protected Context context;
    /**
     * When true, analysisDone moves the player's auto-cue position to the analysed downbeat.
     */
    protected boolean setAutoCue = true;
    /**
     * Fixed at two decks; isBusy() reads indexes 0 and 1 directly, so changing the length needs
     * matching changes there.
     */
    protected DjMixDeck[] djMixDeck = new DjMixDeck[2];
    /**
     * A HashSet, so registering the same listener twice keeps one entry and it is notified once.
     */
    protected Set<Listener> listeners = new HashSet<>();

    /**
     * Each deck builds its own collection controller and registers with the session player during
     * construction, so the session must already exist when this loader is created.
     */
    public MixMediaLoader(Context context) {
        this.context = context;
        for (int i = 0; i < djMixDeck.length; i++) {
            djMixDeck[i] = new DjMixDeck(this.context, i);
        }
    }

    /**
     * Bound to the main looper, so work posted here runs on the UI thread whichever thread posts
     * it.
     */
    protected Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Subclasses load the media onto the given deck index and report progress through
     * loadingDelegate.
     */
    public abstract void loadMedia(MediaInfo info, int deck, LoadingDelegate loadingDelegate, boolean enableCueLoop);

    /**
     * Empty default; subclasses that support samplers override it.
     */
    public void loadSample(String audioFile, int playerId, int deck, boolean haveOneSampler,
                           double samplerVolume, LoadingDelegate loadingDelegate){}

    /**
     * exit
     */
    public void exit(MixSession session) {
        for (int i = 0; i < djMixDeck.length; i++) {
            djMixDeck[i].exit(session);
        }
    }

    /**
     * Both cancel hooks are empty defaults for subclasses to override.
     */
    public void cancelTasksForPlayer (){}

    public void cancelTasksForSampler (){}

    /**
     * set AutoCue
     */
    public final void setSetAutoCue(boolean b) {
        setAutoCue = b;
    }

    /**
     * registerListener
     */
    public final void registerListener(Listener listener) {
        // Defaults to forceUpdate, so a new listener is brought up to date at once.
        registerListener(listener,true);
    }

    /**
     * registerListener
     */
    public final void registerListener(Listener listener,boolean forceUpdate) {
        listeners.add(listener);
        // Pushes the current media of both decks (possibly null) with forced=true, so a late
        // listener starts in step with what is already loaded.
        if (forceUpdate){
            listener.onMediaLoaded(0, getMedia(0), true);
            listener.onMediaLoaded(1, getMedia(1), true);
        }
    }

    /**
     * unRegisterListener
     */
    public final void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * analysisDone
     */
    public final void analysisDone(int deck) {
        // Passes 1, which runs both the saving branch (param >= 1) and the listener notification
        // branch (param <= 1) of the deck's analysisDone.
        djMixDeck[deck].analysisDone(1);
    }


    /**
     * True only when every deck is in the dsEmpty state.
     */
    public final boolean isEmpty() {
        for (int i = 0; i < djMixDeck.length; i++) {
            if (!isEmpty(i))
                return false;
        }
        return true;
    }

    /**
     * is Empty Deck
     */
    public final boolean isEmpty(int deck) {
        return djMixDeck[deck].deckStateFlags == DjMixDeck.dsEmpty;
    }

    /**
     * is Busy Deck
     */
    public final boolean isBusy() {
        // Busy when the two decks together have more than two waiting tasks; for example 2 + 1 = 3
        // is busy, while 1 + 1 = 2 is not.
        return djMixDeck[0].numWaiting+
                djMixDeck[1].numWaiting > 2 ;
    }

    /**
     * is Busy Deck
     */
    public final boolean isBusy(int deck) {
        // A single deck counts as busy only from two waiting tasks up.
        return djMixDeck[deck].numWaiting > 1;
    }

    /**
     * is Running Analysis Task
     */
    public final boolean isRunningAnalysis() {
        for (int i = 0; i < djMixDeck.length; i++) {
            if (isAnalysisInProgress(i))
                return true;
        }
        return false;
    }

    /**
     * is Analysis processing on this DJ_mix deck
     */
    public final boolean isAnalysisInProgress(int deck) {
        return djMixDeck[deck].deckStateFlags == DjMixDeck.dsAnalysisInProgress;
    }

    /**
     * is Analysis processing done to this DJ_mix deck
     */
    public final boolean isAnalysisDone(int deck) {
        return djMixDeck[deck].deckStateFlags == DjMixDeck.dsAnalysisDone;
    }

    /**
     * get Media for specified deck
     */
    public final MediaInfo getMedia(int deck) {
        // A negative deck index yields null instead of indexing the array.
        return deck >= 0 ? djMixDeck[deck].media : null;
    }

    public void unLoadMedia(int deck, boolean forced) {
        // setMedia(null) also drops the deck's analyser subscriptions and resets its state to
        // dsEmpty before the player unloads the track.
        djMixDeck[deck].setMedia(null);
        MixSession.getInstance().player().unloadTrack(deck);
        for (Listener listener : listeners) {
            listener.onMediaLoaded(deck, null, true);
        }

    }

    /**
     * Each default hook forwards to the chained delegate, so delegates form a chain; an override
     * that does not call super stops the forwarding at that link.
     */
    public static class LoadingDelegate {
        LoadingDelegate chainedListener;

        public LoadingDelegate() {
        }

        public LoadingDelegate(LoadingDelegate l) {
            chainedListener = l;
        }

        public void onPreExecuteOnCallingThread() {
            if (chainedListener != null) {
                chainedListener.onPreExecuteOnCallingThread();
            }
        }

        public void onPreExecuteOnLoadingThread() {
            if (chainedListener != null) {
                chainedListener.onPreExecuteOnLoadingThread();
            }
        }

        public void onPostExecuteOnLoadingThread(boolean cancelled) {
            if (chainedListener != null) {
                chainedListener.onPostExecuteOnLoadingThread(cancelled);
            }
        }

        public void onPostExecuteOnUIThread(boolean cancelled) {
            if (chainedListener != null) {
                chainedListener.onPostExecuteOnUIThread(cancelled);
            }
        }

        public void onCancelledOnUIThread(boolean lastStep) {
            if (chainedListener != null) {
                chainedListener.onCancelledOnUIThread(lastStep);
            }
        }

        public void onCancelledOnLoadingThread(boolean lastStep) {
            if (chainedListener != null) {
                chainedListener.onCancelledOnLoadingThread(lastStep);
            }
        }
    }

    /**
     * Inner class, so each deck reads the outer loader's listeners and setAutoCue.
     */
    public final class DjMixDeck {
        private MediaInfo media;
        /**
         * Guards only deckLoadedIds; media changes synchronize on the deck instance instead.
         */
        private final Object trackIdLock = new Object();
        protected int numWaiting = 0;
        private int playerIdx;

        /**
         * Holds exactly one of the three ds* values below, compared by equality rather than as bit
         * flags.
         */
        public int deckStateFlags;
        public static final int dsEmpty = 0;
        public static final int dsAnalysisInProgress = 1;
        public static final int dsAnalysisDone = 2;
        /**
         * A value stored by automaticSetIdLoaded, handed out once by consumeIdLoaded.
         */
        private String deckLoadedIds = "";

        private MvCollectionController collectionController;

        DjMixDeck(Context context, int playerId) {
            playerIdx = playerId;
            collectionController = MvCollectionController.create(playerIdx, context);
            // The callback is given as the method name string, which must stay matched to
            // endBeatGridEditListener below.
            MixSession.getInstanceForObject(MixMediaLoader.this).player().registerListener(playerIdx, IMixPlayer.ListenableParam.BEATGRID_END, "endBeatGridEditListener", this);
        }

        public void automaticSetIdLoaded (String value, int deck) {
            synchronized (trackIdLock) {
                deckLoadedIds = value;
            }
        }

        public String consumeIdLoaded () {
            synchronized (trackIdLock) {
                // Reads and clears under one lock, so two callers cannot both receive the same
                // stored value.
                String retour = deckLoadedIds;
                deckLoadedIds = "";
                return retour;
            }
        }

        public void analysisDone(int param) {
            // Values of 1 or more save results and configure the player; values of 1 or less
            // notify listeners. So 1 does both, 2 only saves, and 0 only notifies.
            if (param >= 1) {
                if (MixSession.getInstance() == null)
                    return;
                MixSession.getInstance().analyser().unRegisterListener(this);
                MixSession.getInstance().analyser().unRegisterListener(playerIdx, this);

                // Results are read from the shared session analyser, which must still hold this
                // deck's analysis when this runs.
                float analysedBpm = MixSession.getInstance().analyser().getAnalysedBpm();
                double analysedDownBeat = MixSession.getInstance().analyser().getAnalysedDownBeat();
                String analysedKey = MixSession.getDjMixInstance().analyser().getAnalysedKey();

                if (collectionController != null) {
                    // A BPM of 0 is treated as no result and is not saved.
                    if (analysedBpm != 0) {
                        collectionController.saveBpm(analysedBpm);
                    }

                    if (!TextUtils.isEmpty(analysedKey)) {
                        collectionController.saveKey(analysedKey);
                    }

                    // Cue loops are loaded only while the state is still dsAnalysisInProgress; the
                    // state is set to done just below, so a repeated call skips this.
                    if (deckStateFlags == DjMixDeck.dsAnalysisInProgress) {
                        collectionController.loadCueLoopsToDjMixEngine();
                    }
                }

                if (setAutoCue) {
                    MixSession.getInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.AUTOCUE_POS_MS, analysedDownBeat);

                }

                deckStateFlags = DjMixDeck.dsAnalysisDone;

                // Transition work runs only when a controller exists and it asks for transition
                // areas.
                if (collectionController != null && collectionController.wantTransitionAreas()) {
                    double[] transitionArray = MixSession.getInstance().analyser().getAnalysedTransitionAreas();
                    collectionController.saveTransitionAreas(transitionArray);

                    // Captures the deck's media now so the asynchronous callback can detect that
                    // the deck was reloaded meanwhile.
                    final MediaInfo mediaToUpdate = media;

                    MediaQueue.getInstance().applyMixLengthAndTransitionNearMediaId(mediaToUpdate.Id, mediaToUpdate.mixInTransitionArea.mixLength,
                            mediaToUpdate.mixOutTransitionArea.mixLength, mediaToUpdate.Bpm, new PlaylistManager.TransitionMixCallback() {
                        @Override
                        public void onTransitionComputed(int mediaId, int transitionId, int transitionLength) {
                            // Drops the result if the deck's media has changed since the request.
                            if (!mediaToUpdate.equals(media))
                                return;

                            // Applies only to the playing pair. Example: with queue index 4
                            // current on deck 0 and deck 1 next, media 4 on deck 0 or media 5 on
                            // deck 1 matches, but media 5 on deck 0 does not.
                            if (mediaId == MediaQueue.currentMedia.getCurrentQueueIndex() && playerIdx == MediaQueue.currentMedia.getCurrentDeck() ||
                                mediaId == MediaQueue.currentMedia.getCurrentQueueIndex() + 1 && playerIdx == MediaQueue.currentMedia.getNextDeck()) {

                                mediaToUpdate.transitionLength = transitionLength;
                                mediaToUpdate.transitionId = transitionId;

                                Log.i("Transition", "Callback called for : " + playerIdx);

                                // The transition length is in beats, converted to milliseconds
                                // with this media's BPM.
                                final double mixOutLengthInMs = BeatUtils.convertMixLengthBeatsIntoMs(mediaToUpdate.Bpm, mediaToUpdate.transitionLength);
                                MixSession.getInstance().player().setPlayerMixOutLength(playerIdx, mixOutLengthInMs, false);

                                // On the current deck, the same beat length is also converted with
                                // the next deck's own BPM for its mix-in, and the auto-mix engine
                                // switches to the new transition.
                                if (playerIdx == MediaQueue.currentMedia.getCurrentDeck()){
                                    MediaInfo mediaInfo = MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getNextDeck());
                                    if (mediaInfo != null) {
                                        final double mixInLengthInMs = BeatUtils.convertMixLengthBeatsIntoMs(mediaInfo.Bpm, transitionLength);
                                        MixSession.getInstance().player().setPlayerMixInLength(MediaQueue.currentMedia.getNextDeck(), mixInLengthInMs, false);
                                    }

                                    MixSession.getInstance().autoMixEngine().changeTransition(transitionId);
                                }
                            }
                        }
                    });

                    // Player mix settings are applied on the UI thread. Positions and lengths come
                    // from the media's transition areas, and only the last setter passes true.
                    Handler uiThreadHandler = new Handler(Looper.getMainLooper());
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MixSession.getInstance().player().setPlayerMixInPos(playerIdx, media.mixInTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixInLength(playerIdx, media.mixInTransitionArea.mixLength, false);
                            MixSession.getInstance().player().setPlayerMixOutPos(playerIdx, media.mixOutTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(playerIdx, media.mixOutTransitionArea.mixLength, true);
                        }
                    });

                }
            }


            // Listeners hear of every analysis completion with param 0 or 1, even when the saving
            // branch was skipped.
            if (param <= 1) {
                for (Listener listener : listeners) {
                    listener.onAnalyisFinished(playerIdx);
                }
            }
        }

        /**
         * After a beat-grid edit, saves the analyser's current BPM as this deck's BPM.
         */
        public void endBeatGridEditListener(double playerNumber) {
            float newBpm = MixSession.getInstance().analyser().getAnalysedBpm();
            collectionController.saveBpm(newBpm);
        }

        /**
         * Undoes the player and analyser registrations made by the constructor and setMedia.
         */
        public void exit(MixSession session) {
            session.player().unRegisterListener(playerIdx, this);
            session.analyser().unRegisterListener(this);
            session.analyser().unRegisterListener(playerIdx, this);
            if (collectionController != null) {
                collectionController.destroy();
                // Nulling the controller makes the null checks in setMedia and analysisDone skip
                // it from then on.
                collectionController = null;
            }
        }

        public MediaInfo getMedia() {
            synchronized (this) {
                return media;
            }
        }

        /**
         * Synchronized on the deck so the media, the controller's media and the state change
         * together.
         */
        public void setMedia(final MediaInfo toPlay) {
            synchronized (this) {
                media = toPlay;

                if(collectionController != null){
                    collectionController.setCurrentMediaInfo(toPlay);
                }

                // Drops any subscription for the previous media before a new one is made, so an
                // old analysis cannot complete onto the new track.
                MixSession.getInstance().analyser().unRegisterListener(this);
                MixSession.getInstance().analyser().unRegisterListener(playerIdx, this);

                if (media != null) {
                    deckStateFlags = dsAnalysisInProgress;

                    // A false return from registerListener is taken to mean the analysis has
                    // already finished, so no END callback is awaited.
                    boolean analyisAlreadyDone = !MixSession.getInstance().analyser().registerListener(
                            IMixAnalyser.ListenableParam.END, "analysisDone", this);

                    if (analyisAlreadyDone) {
                        deckStateFlags = dsAnalysisDone;
                    }
                } else {
                    // Null media means the deck is unloaded.
                    deckStateFlags = dsEmpty;
                }
            }
        }
    }

    /**
     * Both onMediaLoaded calls in this class pass forced=true.
     */
    public interface Listener {
        /**
         * notify every listener that the specified deck is loading a new media
         */
        public void onMediaLoading(int deck, MediaInfo mediaInfo);

        public void onAnalyisFinished(int deck);

        /**
         * called after media is loaded; media is null when the deck has been unloaded.
         */
        public void onMediaLoaded(int deck, MediaInfo mediaInfo, boolean forced);
    }
}
