/*
 * Runs an automatic two-deck DJ mix: it picks the next playable track from the automix queue,
 * loads it on the deck opposite the last one loaded, and crossfades into it as the outgoing track
 * nears its end. A background query task advances TrackIndexManager, in order or shuffled, and its
 * result goes through onInternalMediaQueried to the media loader, whose completion delegate arms a
 * fade start position. Position callbacks for each deck compare the outgoing deck's position with
 * that value, and the InterpolatorEngine then drives the crossfader; when a fade finishes, the
 * outgoing deck is paused and the next query begins. State such as lastDeckLoaded, trackLength,
 * positionMs and nextFadeDuration is shared by all these callbacks, and startAutoMix registers the
 * position and crossfader listeners that stopAutoMix removes.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.utils.CrossUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class AutomixEngine implements InterpolatorEngine.Listener, MediaQueue.QueueListener {

    /**
     * Holds the play-order cursor shared by every query task that loadNextTrack creates.
     */
    TrackIndexManager indexManager = new TrackIndexManager();

    @Override
    public void queueModeHasChanged(MediaQueue mediaList, MediaQueue.QueueMode newQueueMode) {

    }

    /**
     * Reports the result of one QueryNextAutomixTrackTask after the engine has already handled it;
     * success is true exactly when a track was found.
     */
    private interface OnMediaQueriedListener {
        void onMediaQueried(MediaInfo mediaInfo, boolean success);
    }

    /**
     * Tracks which queue index is queried next. Callers set the index one below the wanted track
     * because next() advances before the query reads currentIndex; reset() sets -1 so the
     * following next() yields 0.
     */
    public class TrackIndexManager {
        private int currentIndex;
        private boolean shuffle = false;
        private boolean newShuffleValue = false;
        /**
         * In shuffle mode, the pool of indices not yet drawn in the current round; null while
         * shuffle is off.
         */
        private ArrayList<Integer> remainingIndex = null;
        private Random random = new Random();
        /**
         * When true, the following next() steps by one even in shuffle mode, so an explicitly
         * chosen index is honoured; next() clears it.
         */
        boolean nextLoadHasIndexForced;

        TrackIndexManager() {
            reset();
        }

        /**
         * Method which handle the index of the next track according to the shuffle and index
         * manager state.
         */
        @WorkerThread
        public void next() {
            // A shuffle toggle takes effect only here, on the next advance, so isInShuffle can
            // report a requested mode before it applies. Enabling it starts with an empty pool
            // that the branch below fills.
            if (newShuffleValue != shuffle) {
                shuffle = newShuffleValue;

                if (shuffle)
                    remainingIndex = new ArrayList<>(automixController.getTrackNumber());
                else
                    remainingIndex = null;
            }

            if (shuffle && !nextLoadHasIndexForced) {
                // Refill the pool with every index except the current one, so a new round never
                // repeats that track immediately. Example: 4 tracks and currentIndex 2 give the
                // pool {0, 1, 3}.
                if (remainingIndex.size() == 0) {
                    for (Integer i = 0; i < automixController.getTrackNumber(); ++i) {
                        if (i != currentIndex)
                            remainingIndex.add(i);
                    }
                }
                if (remainingIndex.size() > 0) {
                    // Draw without replacement: the chosen index is removed, so each track plays
                    // once per round.
                    int idx = random.nextInt(remainingIndex.size());
                    currentIndex = remainingIndex.get(idx);
                    remainingIndex.remove(idx);
                }
            } else
                ++currentIndex;
            // Wrap past the end of the queue; with 5 tracks, stepping from 4 gives 5, which
            // becomes 0.
            if (currentIndex >= automixController.getTrackNumber()) {
                currentIndex = 0;
            }
            nextLoadHasIndexForced = false;
        }

        public void reset() {
            currentIndex = -1;
        }

        public void setIndex(int index) {
            setIndex(index, false);
        }

        /**
         * indexForced makes the next advance sequential; setIndex(6, true) followed by next()
         * gives 7 even with shuffle on.
         */
        public void setIndex(int index, boolean indexForced) {
            nextLoadHasIndexForced = indexForced;
            this.currentIndex = index;
        }

        /**
         * Only records the request; next() applies it.
         */
        void setShuffle(boolean newShuffleMode) {
            newShuffleValue = newShuffleMode;
        }
    }

    /**
     * Finds the next playable track off the main thread and hands it to the engine in
     * onPostExecute. queriedIndex is set in doInBackground and read in onPostExecute, so the index
     * passed on matches the track found.
     */
    public static class QueryNextAutomixTrackTask extends AsyncTask<Void, Void, MediaInfo> {

        private OnMediaQueriedListener onMediaQueriedListener;
        private AutomixEngine automixEngine;
        private boolean shouldStartAndFadeAfterLoading;
        /**
         * Held weakly; if the context has been collected the task ends without a query.
         */
        private WeakReference<Context> contextRef;
        private TrackIndexManager indexManager;
        private int queriedIndex;

        QueryNextAutomixTrackTask(
                Context context,
                AutomixEngine automixEngine,
                TrackIndexManager indexManager,
                boolean shouldStartAndFadeAfterLoading,
                OnMediaQueriedListener onMediaQueriedListener) {
            this.automixEngine = automixEngine;
            this.onMediaQueriedListener = onMediaQueriedListener;
            this.shouldStartAndFadeAfterLoading = shouldStartAndFadeAfterLoading;
            this.indexManager = indexManager;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected MediaInfo doInBackground(Void... params) {

            if (contextRef.get() == null) {
                return null;
            }

            MediaInfo mediaInfo;
            int currentTest = 0;

            //await if automix is querying a track
            AutomixController automixController = automixEngine.automixController;
            // Poll every 200 ms until the controller finishes its own query; an interrupt ends the
            // wait and the search goes ahead.
            while (automixController.isQuerying.get()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // Try at most as many indices as there are tracks, advancing each time, so a queue
            // with no playable track ends the search.
            do {

                indexManager.next();

                queriedIndex = indexManager.currentIndex;
                mediaInfo = automixController.getTrackMediaInfo(queriedIndex);

                // A missing entry ends the search at once with no result.
                if (mediaInfo == null) {
                    return null;
                }

                // stop at the first playable track
                if (!(mediaInfo.durationMs <= 0 || (mediaInfo.sourceType == MediaInfo.srcType_Local && DjMixDroidDecoder.getTrackSizeInBytes(mediaInfo.filePath) <= 0))) {
                    // A track counts as playable when its duration is positive and, for a local
                    // source, its file size is positive; anything else is skipped.
                    break;
                }

                ++currentTest;
            } while (currentTest < automixController.getTrackNumber());

            // Every candidate was rejected, so no track is reported.
            if (currentTest >= automixController.getTrackNumber()) {
                return null;
            }

            return mediaInfo;
        }

        @Override
        protected void onPostExecute(MediaInfo mediaInfo) {
            super.onPostExecute(mediaInfo);
            // The engine is updated first, so when the listener runs lastDeckLoaded already names
            // the deck the new track is loading on.
            automixEngine.onInternalMediaQueried(mediaInfo, queriedIndex, shouldStartAndFadeAfterLoading);

            if (onMediaQueriedListener != null) {

                onMediaQueriedListener.onMediaQueried(
                        mediaInfo,
                        mediaInfo != null
                );
            }
        }
    }

    /**
     * Starts an asynchronous query; its result arrives later through onInternalMediaQueried and
     * then the optional listener.
     */
    private void loadNextTrack(boolean shouldStartAndFadeAfterLoading, OnMediaQueriedListener onMediaQueriedListener) {
        new QueryNextAutomixTrackTask(
                crossApplication,
                this,
                indexManager,
                shouldStartAndFadeAfterLoading,
                onMediaQueriedListener
        ).execute();
    }

    /**
     * Listeners are not told about a null track.
     */
    private void notifyAutomixTrackHasStarted(int deck, MediaInfo mediaInfo) {
        if (mediaInfo == null)
            return;

        for (AutomixTrackListener automixTrackListener : automixTrackListeners) {
            automixTrackListener.automixTrackStarted(deck, mediaInfo);
        }
    }

    private void notifyAutomixTrackLoaded(int deck, MediaInfo mediaInfo) {
        if (mediaInfo == null)
            return;

        for (AutomixTrackListener automixTrackListener : automixTrackListeners) {
            automixTrackListener.automixTrackLoaded(deck, mediaInfo);
        }
    }

    public interface AutomixTrackListener {
        void automixTrackStarted(int decoderIndex, MediaInfo mediaInfo);

        void automixTrackLoaded(int decoderIndex, MediaInfo mediaInfo);
    }

    /**
     * Handles a queried track: flips to the other deck, records its queue index, length and info
     * there, and starts loading it. A null result leaves all state untouched.
     */
    private void onInternalMediaQueried(MediaInfo mediaInfo, int currentIndex, boolean shouldStartAndFadeAfterLoading) {
        if (mediaInfo == null) {
            return;
        }

        // Alternates between 0 and 1; 1 becomes (2 & 1) = 0.
        lastDeckLoaded = ((lastDeckLoaded + 1) & 1);

        currentAutomixIndexLoaded[lastDeckLoaded] = currentIndex;
        trackLength[lastDeckLoaded] = mediaInfo.durationMs;
        mediaInfos[lastDeckLoaded] = mediaInfo;

        // Provisional fade length: the preference in seconds times 1000, capped at half the new
        // track. Preference 5 and an 8000 ms track give min(5000, 4000) = 4000 ms.
        nextFadeDuration = Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000d, trackLength[lastDeckLoaded] / 2.0d);

        MixMediaLoader.LoadingDelegate loadingDelegate = new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnUIThread(boolean success) {
                super.onPostExecuteOnUIThread(success);

                if (MixSession.getInstance() == null) {
                    return;
                }

                if (success) {
                    // On the first load after startAutoMix with auto-fade enabled, the deck is
                    // started if idle; if it already plays, only the fade runs.
                    if (loadFirstTrack) {

                        loadFirstTrack = false;

                        if (!MixSession.getInstance().player().isPlaying(lastDeckLoaded)) {
                            startTrackAndFade();
                        } else {
                            startFading();
                        }
                    } else {
                        double fadeNotClamped;

                        // A length of -1 marks a deck with no known track, as set in startAutoMix,
                        // so the other deck's full length is used; otherwise half the shorter
                        // track. Lengths 180000 and 6000 ms give 3000 ms, and with preference 5
                        // the fade is min(5000, 3000) = 3000 ms.
                        if (trackLength[0] < 0) {
                            fadeNotClamped = trackLength[1];
                        } else if (trackLength[1] < 0) {
                            fadeNotClamped = trackLength[0];
                        } else {
                            fadeNotClamped = Math.min(
                                    trackLength[0],
                                    trackLength[1]
                            ) * 0.5;
                        }
                        nextFadeDuration = Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000d,
                                fadeNotClamped);

                        // Arms the trigger on the outgoing deck: a 180000 ms track with a 5000 ms
                        // fade fires once its position exceeds 175000 minus EPSILON. If the
                        // position is already past that or an immediate start was requested, the
                        // start happens now and the trigger is disarmed.
                        if (trackLength[previousDeck()] > 0) {
                            nextFadeCurrentTrackPosMs = trackLength[previousDeck()] - nextFadeDuration;
                            if (positionMs[previousDeck()] >= nextFadeCurrentTrackPosMs || shouldStartAndFadeAfterLoading) {
                                startTrackAndFade();
                                nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
                            }
                        } else {
                            // With the outgoing length unknown the trigger stays disarmed.
                            nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
                        }
                    }
                }
            }
        };

        // A remote track is not loaded while the recorder is waiting or starting; the user gets a
        // message, but the deck flip and the state recorded above remain.
        if (
                CrossUtils.isRemoteTrack(mediaInfo.filePath) &&
                        MixSession.getDjMixInstance() != null &&
                        MixSession.getDjMixInstance().recorder() != null &&
                        MixSession.getDjMixInstance().recorder().isRecorderWaitingOrStarting()) {

            Toast.makeText(
                    crossApplication,
                    R.string.sc_copyright_restriction_message,
                    Toast.LENGTH_LONG
            ).show();
        } else {
            // Records the path under a crash-reporting key before loading.
            MobileServices.Crash.INSTANCE.setString("last_media_loaded", mediaInfo.filePath);

            // Loading is asynchronous; listeners are told of the load right after the request,
            // before it completes.
            MixSession.getDjMixInstance().mediaLoader().loadMedia(
                    mediaInfo,
                    lastDeckLoaded,
                    loadingDelegate,
                    true);

            notifyAutomixTrackLoaded(lastDeckLoaded, mediaInfo);
        }
    }

    @MainThread
    @Override
    public void interpolatorStart(InterpolatorEngine interpolatorEngine) {

    }

    /**
     * The deck not loaded last, which is the one playing out during a transition.
     */
    private int previousDeck() {
        return lastDeckLoaded == 0 ? 1 : 0;
    }

    @MainThread
    @Override
    public void interpolatorStopped(InterpolatorEngine interpolatorEngine) {

    }

    public boolean isInRepeat() {
        return repeatMode;
    }

    /**
     * Returns the requested shuffle mode, which TrackIndexManager applies only on its next
     * advance.
     */
    public boolean isInShuffle() {
        return indexManager.newShuffleValue;
    }

    private boolean repeatMode;

    public void toggleRepeat() {
        repeatMode = !repeatMode;
    }

    public void toggleShuffle() {
        indexManager.setShuffle(!indexManager.newShuffleValue);
    }

    @MainThread
    @Override
    public void interpolatorNewValue(InterpolatorEngine interpolatorEngine, double currentCrossFaderValue) {
        // fromAutomix is raised only around the engine's own crossfader write, so
        // crossfaderListener can tell changes reported during that write from other moves.
        fromAutomix = true;
        MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, currentCrossFaderValue);
        fromAutomix = false;
    }

    @MainThread
    @Override
    public void interpolatorFinished(final InterpolatorEngine interpolatorEngine) {

        // Captured before loadNextTrack, because the query flips lastDeckLoaded and previousDeck()
        // would then name the other deck.
        final int previousDeck = previousDeck();

        // Pause the outgoing deck now that the crossfader has reached the incoming one.
        MixSession.getDjMixInstance().player().setPlayerState(previousDeck, IMixPlayer.PlayerState.PAUSE);

        interpolatorEngine.stop(false);

        // Without repeat or shuffle, reaching the last queue index ends the automix instead of
        // wrapping; with 10 tracks, index 9 stops it.
        if (!repeatMode && !isInShuffle() && indexManager.currentIndex >= automixController.getTrackNumber()-1) {
            stopAutoMix();
            return;
        }

        loadNextTrack(
                false,
                new OnMediaQueriedListener() {
                    @Override
                    public void onMediaQueried(MediaInfo mediaInfo, boolean success) {
                        // There is no return on failure, so the playing check below still runs.
                        if (!success) {
                            crossApplication.automaticStopAutomix();
                        }
                        // previousDeck is also the deck the new track was just assigned to, since
                        // the query flipped lastDeckLoaded back to it.
                        if (DjMixSession.instance.player().isPlaying(previousDeck)) {
                            startTrackAndFade();
                        }
                    }
                }
        );
    }

    /**
     * Per-deck values indexed by deck 0 or 1; -1 in trackLength means the length is unknown.
     */
    private double[] trackLength = new double[2];
    private double[] positionMs = new double[2];
    /**
     * Outgoing-deck position in ms at which the next fade starts; Double.MAX_VALUE means disarmed.
     */
    private double nextFadeCurrentTrackPosMs;

    /**
     * Deck, 0 or 1, that the current fade heads to, or -1 when none has started.
     */
    private double fadeTargetPos = -1;
    private double nextFadeDuration;
    private MediaInfo[] mediaInfos = new MediaInfo[2];
    private boolean automixStarted = false;

    /**
     * Position callback for deck 0; only the outgoing deck's position can trigger a transition.
     */
    public void positionListenerA(double mediaPositionMs) {
        positionMs[0] = mediaPositionMs;

        if (previousDeck() == 0)
            positionListener(mediaPositionMs);
    }

    public void positionListenerB(double mediaPositionMs) {
        positionMs[1] = mediaPositionMs;

        if (previousDeck() == 1)
            positionListener(mediaPositionMs);
    }

    /**
     * Lets the transition fire up to 100 ms before the computed position.
     */
    private final double EPSILON = 100.0;

    /**
     * The transition is posted to the main looper, and the trigger is disarmed at once so later
     * position updates do not post it again.
     */
    public void positionListener(double mediaPositionMs) {
        if (mediaPositionMs > nextFadeCurrentTrackPosMs - EPSILON) {
            //it's time to start the next song and the fade
            new Handler(crossApplication.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A fade still running is finished first, pausing its outgoing deck and
                    // querying the next track before the new fade starts.
                    if (autoFadeEngine.isFading) {
                        interpolatorFinished(autoFadeEngine);
                    }
                    startTrackAndFade();
                }
            });
            nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
        }
    }

    /**
     * Plays the last loaded deck, syncs it when the automix_auto-sync preference is on (off by
     * default), and marks it as the current automix deck.
     */
    private void startNextTrack() {
        MixSession.getDjMixInstance().player().setPlayerState(lastDeckLoaded, IMixPlayer.PlayerState.PLAY);
        if (sharedPrefs.getBoolean("automix_auto-sync", false)) {
            MixSession.getDjMixInstance().player().syncPlayer(lastDeckLoaded);
        }
        currentAutomixingMediaInfo = mediaInfos[lastDeckLoaded];
        currentAutomixingDeck = lastDeckLoaded;
        notifyAutomixTrackHasStarted(lastDeckLoaded, currentAutomixingMediaInfo);
    }

    /**
     * Crossfader value where the next fade begins; crossfaderListener updates it, and it is 0.5
     * until the first change.
     */
    private double fadeInitialPos = 0.5;

    private void startTrackAndFade() {
        // Skips the start when the index is at or past the end of the queue.
        if (indexManager.currentIndex >= automixController.getTrackNumber()) { //index is past the end of the queue
            return;
        }
        startNextTrack();
        startFading();
    }

    /**
     * Starts the crossfader interpolation toward lastDeckLoaded, under the same lock on the engine
     * as crossfaderListener.
     */
    private void startFading() {

        synchronized (this) {
            // A negative duration means no fade, and a fade already running toward the same deck
            // is not restarted.
            if (nextFadeDuration < 0) {
                return;
            } else if (autoFadeEngine.isFading && fadeTargetPos == lastDeckLoaded) {
                return;
            } else {
                fadeTargetPos = lastDeckLoaded;
            }

            // Scales by the crossfader distance still to travel: from 0.5 toward deck 1 a 5000 ms
            // fade becomes 2500 ms; from 0 it stays 5000 ms.
            nextFadeDuration *= Math.abs((double) lastDeckLoaded - fadeInitialPos);
            // Caps at half the time left on the incoming deck, never below 0; a 200000 ms track at
            // position 196000 caps the fade at 2000 ms.
            if (nextFadeDuration > (trackLength[lastDeckLoaded] - positionMs[lastDeckLoaded]) / 2.0) {
                nextFadeDuration = Math.max(0, (trackLength[lastDeckLoaded] - positionMs[lastDeckLoaded]) / 2.0);
            }

            if (nextFadeDuration >= 0)
                autoFadeEngine.start(fadeInitialPos, fadeTargetPos, nextFadeDuration);
        }
    }

    /**
     * Called on crossfader changes; keeps fadeInitialPos current for the next fade.
     */
    public void crossfaderListener(final double mixerCrossFaderValue) {
        synchronized (this) {
            fadeInitialPos = mixerCrossFaderValue;
            // A change not made by the engine that lands at the end opposite the fade target, 0
            // while heading to 1 or 1 while heading to 0, switches at once with a zero-length
            // fade.
            if (!fromAutomix && ((mixerCrossFaderValue == 0.0 && fadeTargetPos == 1.0) || (mixerCrossFaderValue == 1.0 && fadeTargetPos == 0.0))) {
                //change instantly to next track.
                nextFadeDuration = 0;
                startTrackAndFade();
            }
        }
    }

    /**
     * Sets, so adding the same listener twice keeps one entry.
     */
    private Set<AutomixStateListener> automixStateListeners = new HashSet<>();
    private Set<AutomixTrackListener> automixTrackListeners = new HashSet<>();

    public interface AutomixStateListener {
        void automixChanged(boolean isActive);
    }

    public void registerToInterpolatorEngine(InterpolatorEngine.Listener listener) {
        autoFadeEngine.addInterpolatorListener(listener);
    }

    public void unregisterToInterpolatorEngine(InterpolatorEngine.Listener listener) {
        autoFadeEngine.removeInterpolatorListener(listener);
    }

    /**
     * After adding, each registered listener, not only the new one, is told the current state.
     */
    public void registerAutomixStateListener(AutomixStateListener listener) {
        automixStateListeners.add(listener);
        for (AutomixStateListener automixStateListener : automixStateListeners) {
            automixStateListener.automixChanged(automixStarted);
        }
    }

    public void unRegisterAutomixStateListener(AutomixStateListener listener) {
        automixStateListeners.remove(listener);
    }


    public void registerAutomixTrackListener(AutomixTrackListener listener) {
        automixTrackListeners.add(listener);
    }

    public void unregisterAutomixTrackListener(AutomixTrackListener listener) {
        automixTrackListeners.remove(listener);
    }

    public final InterpolatorEngine autoFadeEngine;
    private int[] currentAutomixIndexLoaded = new int[2];
    private MediaInfo currentAutomixingMediaInfo = null;
    private int currentAutomixingDeck;
    private int lastDeckLoaded;
    private CrossDJApplication crossApplication;
    private boolean fromAutomix = false;

    /**
     * Clears the queue, adds the given playlist in the background, and then starts automix from
     * the first track.
     */
    public void restartAutomixWithListParameter(PlaylistManager.AddPlaylistParameter param) {
        if (isAutomixStarted()) {
            stopAutoMix();
        }
        Toast.makeText(crossApplication, R.string.starting_automix, Toast.LENGTH_SHORT).show();
        param.shouldNotifyUserAboutInsert = false;
        MediaQueue.getInstance().reset();
        // Stops startAutoMix from launching a second insertion while this one runs.
        isInsertingFirstTracks = true;
        new AddFirstTrackToQueueTask(this).execute(param);
    }

    /**
     * Fills the queue in the background, then calls onFirstTracksInserted with the position to
     * start from.
     */
    public static class AddFirstTrackToQueueTask extends AsyncTask<PlaylistManager.AddPlaylistParameter, Void, Integer> {

        private WeakReference<AutomixEngine> automixEngineWeakReference;

        AddFirstTrackToQueueTask(AutomixEngine automixEngine) {
            automixEngineWeakReference = new WeakReference<>(automixEngine);
        }

        @Override
        protected Integer doInBackground(PlaylistManager.AddPlaylistParameter... addPlaylistParameterParams) {

            if (automixEngineWeakReference.get() == null) {
                return 0;
            }

            AutomixEngine automixEngine = automixEngineWeakReference.get();

            // Without a playlist parameter, tracks are inserted from the library and their
            // position returned; with one, the playlist is added and 0 returned, so automix starts
            // from the beginning.
            if (addPlaylistParameterParams == null || addPlaylistParameterParams.length == 0) {
                return automixEngine.getAutomixController().insertLastLibraryDescriptionToQueueAndReturnPosition();
            }

            MediaQueue.getInstance().add(addPlaylistParameterParams[0]);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer aInt) {
            super.onPostExecute(aInt);
            if (automixEngineWeakReference.get() == null) {
                return;
            }
            automixEngineWeakReference.get().onFirstTracksInserted(aInt);
        }
    }

    private boolean isInsertingFirstTracks = false;

    /**
     * Re-posts itself every 200 ms on the main looper until the controller stops querying, then
     * clears isInsertingFirstTracks and, if the queue is not empty, starts automix at
     * lastInsertedPosition with auto-fade.
     */
    public void onFirstTracksInserted(final int lastInsertedPosition) {
        final int startSleep = 200;
        Runnable mTask = new Runnable() {
            @Override
            public void run() {
                if (automixController.isQuerying.get()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, startSleep);
                } else {
                    int number = automixController.getTrackNumber();
                    isInsertingFirstTracks = false;
                    if (number != 0) {
                        startAutoMix(lastInsertedPosition, true);
                    }
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(mTask);
    }

    @Override
    public void positionHasChanged(MediaQueue mediaList) {
    }

    public boolean isAutomixStarted() {
        return automixStarted;
    }

    /**
     * Returns -1 when automix is off or no track has started yet.
     */
    public long getCurrentAutomixTrackId() {
        if (!isAutomixStarted()) {
            return -1;
        }

        if (currentAutomixingMediaInfo == null) {
            return -1;
        }

        return currentAutomixingMediaInfo.Id;
    }

    /**
     * Queue index of the track loaded on the deck that started last.
     */
    public int getAutomixingPositionIndex() {
        return currentAutomixIndexLoaded[currentAutomixingDeck];
    }

    /**
     * Next index after the current deck's track, wrapping to 0 past the end; false lets shuffle
     * pick randomly instead.
     */
    public void nextTrack() {
        int newIndex = currentAutomixIndexLoaded[currentAutomixingDeck]+1;
        if(newIndex >= automixController.getTrackNumber() ){
            newIndex = 0;
        }
        setIndexPosition(newIndex, false);
    }

    /**
     * Previous index, wrapping from 0 to the last track; true keeps the index exact even in
     * shuffle.
     */
    public void previousTrack() {
        int newIndex = currentAutomixIndexLoaded[currentAutomixingDeck];
        if((newIndex-1)<0){
            newIndex = automixController.getTrackNumber()-1;
        }else {
            newIndex--;
        }
        setIndexPosition(newIndex, true);
    }

    /**
     * The second argument only sets the forced-index flag; the load always asks to start and fade.
     * The index is set one below position because the query advances before reading it.
     */
    public void setIndexPosition(int position, boolean shouldStartAndFade) {

        indexManager.setIndex(position - 1, shouldStartAndFade);

        // Matching lastDeckLoaded to the current deck makes the query's flip load the track on the
        // other deck.
        lastDeckLoaded = currentAutomixingDeck;
        loadNextTrack(true, null);
    }

    @Override
    public void mediaAdded(MediaQueue mediaQueue, int position, int mediaInfoSize) {

    }

    @Override
    public void mediaRemoved(MediaQueue mediaQueue, int position) {
        if (currentAutomixingMediaInfo == null) {
            return;
        }

        // A negative play order means the current track itself was removed, so its stored queue
        // index is used and the replacement is started and faded in; otherwise the cursor follows
        // its new play order.
        if (automixController.getPlayOrderByAutomixMediaId(currentAutomixingMediaInfo.Id) < 0) {
            indexManager.setIndex(currentAutomixingMediaInfo.tmpQueueIndex - 1);
            // This flip and the one in onInternalMediaQueried cancel out, so the track loads on
            // the deck lastDeckLoaded named on entry.
            lastDeckLoaded = ((lastDeckLoaded + 1) & 1);
            loadNextTrack(true, null);
        } else {
            indexManager.setIndex(automixController.getPlayOrderByAutomixMediaId(currentAutomixingMediaInfo.Id) - 1);
            lastDeckLoaded = ((lastDeckLoaded + 1) & 1);
            loadNextTrack(false, null);
        }
    }

    @Override
    public void mediaMoved(MediaQueue mediaQueue, int fromPosition, int toPosition) {
        if (currentAutomixingMediaInfo == null) {
            return;
        }

        // Re-aligns the cursor from the current track's new play order and reloads the following
        // track without forcing a start; the two deck flips again cancel out.
        indexManager.setIndex(automixController.getPlayOrderByAutomixMediaId(currentAutomixingMediaInfo.Id) - 1);

        lastDeckLoaded = ((lastDeckLoaded + 1) & 1);
        loadNextTrack(false, null);
    }

    @Override
    public void mediaRangeRemoved(MediaQueue mediaQueue, List<Pair<Integer, Integer>> ranges) {

    }

    @Override
    public void queueReset(MediaQueue mediaQueue) {

    }

    /**
     * Method which starts the automix.
     *
     * @param enableAutoFadeAndSwipe true if the first loaded track should be started or faded in once loaded.
     */
    public void startAutoMix(int trackIndexToStart, final boolean enableAutoFadeAndSwipe) {

        // With an empty queue, tracks are inserted first and the method returns; the insertion
        // task leads back here through onFirstTracksInserted. If an insertion is already under
        // way, the method continues.
        if (automixController.getTrackNumber() == 0 && !isInsertingFirstTracks) {
            isInsertingFirstTracks = true;
            //queue is empty, insert the first tracks before starting.
            new AddFirstTrackToQueueTask(this).execute();
            return;
        }

        MediaQueue.getInstance().addQueueListener(this);

        // Read by the first load's completion delegate.
        loadFirstTrack = enableAutoFadeAndSwipe;
        boolean isPlaying1 = MixSession.getInstance().player().isPlaying(0);
        boolean isPlaying2 = MixSession.getInstance().player().isPlaying(1);

        // Picks the deck for the first track: deck 1 when only deck 0 plays, deck 0 otherwise.
        // Since both this method and onInternalMediaQueried flip lastDeckLoaded, the track lands
        // on the deck chosen here.
        if (isPlaying1) {
            if (isPlaying2) {
                lastDeckLoaded = 0;
            } else {
                lastDeckLoaded = 1;
            }
        } else {
            lastDeckLoaded = 0;
        }

        // Resets fade state: no target, both lengths unknown, positions at zero, trigger disarmed.
        autoFadeEngine.stop(true);

        fadeTargetPos = -1;
        trackLength[1] = trackLength[0] = -1;
        positionMs[1] = positionMs[0] = 0;
        nextFadeCurrentTrackPosMs = Double.MAX_VALUE;

        MediaInfo mediaInfo = MixSession.getInstance().mediaLoader().getMedia(lastDeckLoaded);

        if (mediaInfo != null) {
            trackLength[lastDeckLoaded] = mediaInfo.durationMs;
        }

        // A start index of 0 or less starts from the first track; otherwise the cursor goes one
        // below so the first advance reaches it, unless shuffle picks elsewhere.
        if (trackIndexToStart <= 0) {
            indexManager.reset();
        } else {
            indexManager.setIndex(trackIndexToStart - 1);
        }

        lastDeckLoaded = ((lastDeckLoaded + 1) & 1);

        loadNextTrack(
                true,
                new OnMediaQueriedListener() {
                    @Override
                    public void onMediaQueried(MediaInfo mediaInfo, boolean success) {
                        if (!success) {
                            return;
                        }

                        // Listeners are registered only on the first successful query after a
                        // stop, since automixStarted then blocks this branch. The strings name
                        // this class's positionListenerA, positionListenerB and
                        // crossfaderListener.
                        if (!automixStarted) {

                            IMixPlayer player = MixSession.getDjMixInstance().player();
                            player.registerListener(0, IMixPlayer.ListenableParam.POSITION, "positionListenerA", AutomixEngine.this);

                            MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.POSITION, "positionListenerB", AutomixEngine.this);

                            MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CROSSFADER, "crossfaderListener", AutomixEngine.this);

                            automixStarted = true;
                            if (!automixStateListeners.isEmpty()) {
                                for (AutomixStateListener listener : automixStateListeners) {
                                    listener.automixChanged(automixStarted);
                                }
                            }
                        }
                    }
                }
        );
    }

    private boolean loadFirstTrack = false;

    /**
     * Stops the fade, removes the listeners registered by startAutoMix and the queue listener, and
     * notifies state listeners; the decks are not paused here.
     */
    public void stopAutoMix() {
        autoFadeEngine.stop(true);
        MixSession.getDjMixInstance().player().unRegisterListener(0, this);
        MixSession.getDjMixInstance().player().unRegisterListener(1, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
        automixStarted = false;
        MediaQueue.getInstance().removeQueueListener(this);
        if (!automixStateListeners.isEmpty()) {
            for (AutomixStateListener listener : automixStateListeners) {
                listener.automixChanged(automixStarted);
            }
        }
    }

    private SharedPreferences sharedPrefs;

    /**
     * Registers itself on its own interpolator so fade progress drives the crossfader.
     */
    public AutomixEngine(CrossDJApplication crossDJApplication) {
        this.crossApplication = crossDJApplication;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(crossDJApplication);
        automixController = new AutomixController(crossDJApplication);
        autoFadeEngine = new InterpolatorEngine();
        registerToInterpolatorEngine(this);
    }

    private final AutomixController automixController;

    public AutomixController getAutomixController() {
        return automixController;
    }

    /**
     * Loads a given track straight onto a deck, refusing remote tracks while the recorder is
     * waiting or starting. On completion, whatever its outcome, the fade length is recomputed from
     * the recorded lengths; the current deck just resumes playing.
     */
    public void replaceCurrentLoadedTrackin(MediaInfo mediaInfo, int decoderIndex) {

        if (
                mediaInfo != null &&
                        CrossUtils.isRemoteTrack(mediaInfo.filePath) &&
                        MixSession.getDjMixInstance() != null &&
                        MixSession.getDjMixInstance().recorder() != null &&
                        MixSession.getDjMixInstance().recorder().isRecorderWaitingOrStarting()) {

            Toast.makeText(
                    crossApplication,
                    R.string.sc_copyright_restriction_message,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        MixSession.getDjMixInstance().mediaLoader().loadMedia(mediaInfo, decoderIndex, new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnUIThread(boolean success) {
                super.onPostExecuteOnUIThread(success);

                double fadeNotClamped;
                if (trackLength[0] < 0) {
                    fadeNotClamped = trackLength[1];
                } else if (trackLength[1] < 0) {
                    fadeNotClamped = trackLength[0];
                } else {
                    fadeNotClamped = Math.min(trackLength[0], trackLength[1]) * 0.5;
                }
                nextFadeDuration = Math.min(sharedPrefs.getInt("automix_fade_duration", 5) * 1000d, fadeNotClamped);

                if (decoderIndex == currentAutomixingDeck) {
                    MixSession.getDjMixInstance().player().setPlayerState(currentAutomixingDeck, IMixPlayer.PlayerState.PLAY);
                } else {
                    // startTrackAndFade acts on lastDeckLoaded, which need not be decoderIndex,
                    // and the trigger is then disarmed.
                    startTrackAndFade();
                    nextFadeCurrentTrackPosMs = Double.MAX_VALUE;
                }

            }
        }, true);
    }
}
