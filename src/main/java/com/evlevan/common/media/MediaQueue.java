/*
 * Keeps the play queue as a playlist stored under MEDIA_QUEUE_URI, plus a current position held by
 * an inner index manager that wraps around the ends and can pick random unplayed positions. The
 * navigation methods walk forward or backward past entries the current mix mode cannot play, then
 * move the position. Edits go through PlaylistManager, and mix-point and transition edits are also
 * pushed to the player for the loaded deck concerned. Registered listeners are told of moves,
 * additions, removals, resets and mode changes. One shared instance is built lazily by
 * getInstance(Context), through the factory when one was set first.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.BeatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/* *
 * MediaQueue is used to hold queue info (what tracks/streams are in queue, what mode queue is in
 * what is current index
 *
 * */
public class MediaQueue extends MediaPlaylist {

    /**
     * Stays null until getInstance(Context) runs, so getInstance() returns null before that.
     */
    protected static MediaQueue mInstance = null;

    /**
     * The constructor hands this to the superclass, so it is read when the instance is built and
     * must hold the queue URI by then.
     */
    public static Uri MEDIA_QUEUE_URI;

    /**
     * SHUFFLE turns on random picking in the index manager and flags added media as randomly
     * added, SHUFFELIZE_QUEUE asks PlaylistManager to reorder the stored rows, REPEAT_ONETRACK
     * keeps the position on the returned entry, and NORMAL ends the queue after wrapping in
     * getNext.
     */
    public enum QueueMode {
        NORMAL, LOOPED, SHUFFLE, REPEAT_ONETRACK, SHUFFELIZE_QUEUE
    }

    /**
     * Only consulted while no instance exists, so it must be set before the first
     * getInstance(Context) call to have any effect.
     */
    protected interface Factory {
        MediaQueue createInstance(Context context);
    }

    public interface QueueListener {
        void positionHasChanged(MediaQueue mediaQueue);
        void queueModeHasChanged(MediaQueue mediaQueue, QueueMode newQueueMode);
        void mediaRemoved(MediaQueue mediaQueue, int index);
        void mediaAdded(MediaQueue mediaQueue, int index, int numberOfTracksAdded);
        void mediaMoved(MediaQueue mediaQueue, int indexFrom, int indexTo);
        void mediaRangeRemoved(MediaQueue mediaQueue, List<Pair<Integer, Integer>> rangeInfoList);
        void queueReset(MediaQueue mediaQueue);
    }

    private static Factory sFactory = null;

    public static void setFactory(Factory factory) {
        sFactory = factory;
    }

    /**
     * currentIndex of -1 means no position. A shuffle change is staged by setShuffle and only
     * applied at the start of the following next() call.
     */
    protected final class TrackIndexManager {

        public int currentIndex;
        private boolean shuffle = false;
        private boolean newShuffleValue = false;
        private ArrayList<Integer> remainingIndex = null;
        private Random random = new Random();

        TrackIndexManager() {
            reset();
        }

        /**
         * In shuffle mode a pool of positions not yet picked is drawn from at random and emptied
         * one pick at a time, then refilled once empty; otherwise the position steps forward,
         * wrapping past the end to 0 through setIndex.
         */
        public void next() {
            // Switching the flag discards any old pool; turning shuffle on starts with an empty
            // pool that the refill below fills at once.
            if (newShuffleValue != shuffle) {
                shuffle = newShuffleValue;
                if (newShuffleValue)
                    remainingIndex = new ArrayList<>(getCount());
                else
                    remainingIndex = null;
            }
            if (shuffle) {
                // refill the pool of not yet played indexes, skipping the current one
                if (remainingIndex.size() == 0) {
                    for (Integer i = 0; i < getCount(); i++)
                        if (i != currentIndex) {
                            remainingIndex.add(i);
                        }
                }
                // With one track and current 0, the refill adds nothing, so the pool stays empty
                // and the position does not move.
                if (remainingIndex.size() > 0) {
                    int index = random.nextInt(remainingIndex.size());
                    setIndex(remainingIndex.get(index));
                    remainingIndex.remove(index);
                }
            } else
                setIndex(currentIndex + 1);
        }

        /**
         * From position 0 this lands on the last position, because setIndex wraps negatives to
         * getCount() - 1.
         */
        public void previous() {
            setIndex(currentIndex - 1);
        }

        public void reset() {
            currentIndex = -1;
        }

        /**
         * Out-of-range values snap to an end rather than wrapping by modulo: with 5 entries,
         * setIndex(5) and setIndex(9) both give 0, and setIndex(-1) gives 4.
         */
        public final void setIndex(int index) {
            if (index >= 0 && index < getCount()) {
                currentIndex = index;
            } else if (index < 0) {
                currentIndex = getCount() - 1;
            } else {
                currentIndex = 0;
            }
        }

        public void setShuffle(boolean shuffleValue) {
            this.newShuffleValue = shuffleValue;
        }
    }

    protected TrackIndexManager indexManager;

    /**
     * Every iteration over this set is done inside synchronized (listeners), which the
     * synchronized-set wrapper requires for iteration; add and remove lock on their own.
     */
    private final Set<QueueListener> listeners = Collections.synchronizedSet(new HashSet<QueueListener>());

    private QueueMode queueMode = QueueMode.LOOPED;

    /**
     * Holds the position the player is actually on, kept apart from indexManager.currentIndex;
     * addNext, the prev/next scans and setMode read the playing position from here. It is replaced
     * each time an instance is built.
     */
    public static CurrentMedia currentMedia;

    protected MediaQueue(Context context) {
        super(context.getApplicationContext(), MEDIA_QUEUE_URI);

        indexManager = new TrackIndexManager();

        currentMedia = new CurrentMedia(context.getApplicationContext());
    }

    public static MediaQueue getInstance() {
        return mInstance;
    }

    public static MediaQueue getInstance(final Context context) {
        if (mInstance != null) {
            return mInstance;
        }
        if (sFactory == null) {
            mInstance = new MediaQueue(context);
        } else {
            mInstance = sFactory.createInstance(context);
        }
        return mInstance;
    }

    /**
     * The isRandomlyAdded flag is always overwritten from the mode. After adding, a queue with no
     * position (-1) moves to 0, so the first media added becomes current.
     */
    private void internalAdd(final PlaylistManager.AddPlaylistParameter addPlaylistParameter, QueueMode queueMode) {
        addPlaylistParameter.isRandomlyAdded = (queueMode == QueueMode.SHUFFLE);
        super.add(addPlaylistParameter);
        // set current track to the first if currentIndex is -1
        if (getCurrentIndex() < 0) {
            setCurrentIndex(0);
        }
    }

    public void add(PlaylistManager.AddPlaylistParameter addPlaylistParameter, QueueMode queueMode) {
        internalAdd(addPlaylistParameter, queueMode);
    }

    public void addAtStart(PlaylistManager.AddPlaylistParameter addPlaylistParameter, QueueMode queueMode) {
        addPlaylistParameter.positionOffset = 0;
        internalAdd(addPlaylistParameter, queueMode);
    }

    /**
     * Inserts right after the playing entry: playing index 3 gives offset 4, and with nothing
     * playing (-1) the offset is 0.
     */
    public void addNext(PlaylistManager.AddPlaylistParameter addPlaylistParameter, QueueMode queueMode) {
        addPlaylistParameter.positionOffset = currentMedia.getCurrentQueueIndex() + 1;
        internalAdd(addPlaylistParameter, queueMode);
    }

    public void addQueueListener(QueueListener listener) {
        listeners.add(listener);
    }

    /**
     * Delegates to PlaylistManager for this queue's URI without touching the position or notifying
     * listeners.
     */
    public void addSetOfTracks(Set<Long> ids) {
        PlaylistManager.getInstance(mContext).addSetOfTracks(mPlaylistUri, ids);
    }

    public void addSuggestedTracks(int numberOfTracksToAdd) {
        PlaylistManager.getInstance(mContext).addSuggestedTracks(mPlaylistUri, numberOfTracksToAdd);
    }

    public void applyMixLengthAndTransitionNearMediaId(long mediaId,
                                                       double mixInPos,
                                                       double mixOutPos,
                                                       float transitionLengthInBeats,
                                                       PlaylistManager.TransitionMixCallback callback) {
        PlaylistManager.getInstance(mContext).applyMixLengthAndTransitionNearMediaId(MEDIA_QUEUE_URI, mediaId, mixInPos, mixOutPos, transitionLengthInBeats, callback);
    }

    /**
     * Keeps three copies in step: the stored row at the playing index, the in-memory media object
     * of the playing track, and the player on the current deck.
     */
    public void changeMixInPos(double mixInPos) {
        PlaylistManager.getInstance(mContext).updateMixInPosAtPosition(MEDIA_QUEUE_URI, currentMedia.getCurrentQueueIndex(), mixInPos);
        // update time value
        currentMedia.getCurrentMedia().mixInTransitionArea.mixPos = mixInPos;

        IMixPlayer mixPlayer = MixSession.getInstance().player();
        int currentDeck = currentMedia.getCurrentDeck();
        mixPlayer.setPlayerMixInPos(currentDeck, mixInPos, true);
    }

    public void changeMixOutPos(double mixOutPos) {
        PlaylistManager.getInstance(mContext).updateMixOutPosAtPosition(MEDIA_QUEUE_URI, currentMedia.getCurrentQueueIndex(), mixOutPos);
        // update time value
        currentMedia.getCurrentMedia().mixOutTransitionArea.mixPos = mixOutPos;

        IMixPlayer mixPlayer = MixSession.getInstance().player();
        int currentDeck = currentMedia.getCurrentDeck();
        mixPlayer.setPlayerMixOutPos(currentDeck, mixOutPos, true);
    }

    /**
     * Sets the position through setIndex, so an out-of-range value wraps to an end, then tells
     * listeners; no player call is made here.
     */
    public void changeQueuePositonAndStart(int newPosition) {
        setCurrentIndex(newPosition);
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.positionHasChanged(this);
            }
        }
    }

    /**
     * Advances with the shuffle rules but does not skip entries the mix mode cannot play.
     */
    public void changeQueueToNextPositionAndStart() {
        indexManager.next();
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.positionHasChanged(this);
            }
        }
    }

    /**
     * After storing the value, the auto-mix engine is updated only when the changed entry is the
     * one loaded on the current deck; the two decks are checked by index 0 and 1.
     */
    public void changeTransition(int transitionQueueIndex, int newTransition) {
        PlaylistManager.getInstance(mContext).updateTransitionIndexAtPosition(MEDIA_QUEUE_URI, transitionQueueIndex, newTransition);
        for (int deck = 0; deck < 2; deck++) {
            final MediaInfo mediaTmp = MixSession.getInstance().mediaLoader().getMedia(deck);
            if (mediaTmp != null) {
                if (mediaTmp.tmpQueueIndex == transitionQueueIndex && currentMedia.getCurrentDeck() == deck) {
                    MixSession.getInstance().autoMixEngine().changeTransition(newTransition);
                }
            }
        }
    }

    /**
     * Stores the new length, sets transitionLength on any loaded deck whose entry matches, and for
     * the current deck converts beats to milliseconds with each deck's own tempo: mix-out length
     * on this deck, mix-in length on the next deck.
     */
    public void changeTransitionLength(int transitionLengthQueueIndex, int newTransitionLengthInBeats) {
        PlaylistManager.getInstance(mContext).updateTransitionLengthAtPosition(MEDIA_QUEUE_URI, transitionLengthQueueIndex, newTransitionLengthInBeats);
        for (int deck = 0; deck < 2; deck++) {
            final MediaInfo mediaTmp = MixSession.getInstance().mediaLoader().getMedia(deck);
            if (mediaTmp != null) {
                if (mediaTmp.tmpQueueIndex == transitionLengthQueueIndex) {
                    mediaTmp.transitionLength = newTransitionLengthInBeats;
                    if (currentMedia.getCurrentDeck() == deck) {
                        long bpm = mediaTmp.Bpm;
                        // A non-positive tempo cannot be converted, so the method returns at once:
                        // the stored value and transitionLength are already changed, the player is
                        // untouched and any later deck is not visited.
                        if (bpm <= 0) {
                            return;
                        }
                        double mixOutLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(bpm, newTransitionLengthInBeats);
                        MediaInfo nextMediaInfo = MixSession.getInstance().mediaLoader().getMedia(currentMedia.getNextDeck());
                        MixSession.getInstance().player().setPlayerMixOutLength(deck, mixOutLengthMs, false);
                        if (nextMediaInfo != null) {
                            double mixInLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(nextMediaInfo.Bpm, newTransitionLengthInBeats);
                            MixSession.getInstance().player().setPlayerMixInLength(currentMedia.getNextDeck(), mixInLengthMs, true);
                        }
                    }
                }
            }
        }

    }

    public void decIndex() {
        indexManager.previous();
    }

    public MediaInfo getCurrent() {
        return getMediaInfo(indexManager.currentIndex);
    }

    public int getCurrentIndex() {
        return indexManager.currentIndex;
    }

    /**
     * Wraps forward: with 5 entries, 4 gives 0. On an empty queue any index gives 0.
     */
    public int getIndexAfter(int index) {
        int nextIndex = index + 1;
        return (nextIndex >= getCount()) ? 0 : nextIndex;
    }

    /**
     * Wraps backward: with 5 entries, 0 gives 4.
     */
    public int getIndexBefore(int index) {
        int prevIndex = index - 1;
        return (prevIndex < 0) ? (getCount() - 1) : prevIndex;
    }

    @Override
    public MediaInfo getMediaInfo(int tmpQueueIndex) {
        final MediaInfo mediaInfo = super.getMediaInfo(tmpQueueIndex);
        if (mediaInfo != null)
            mediaInfo.tmpQueueIndex = tmpQueueIndex;
        return mediaInfo;
    }

    public QueueMode getMode() {
        return queueMode;
    }

    /**
     * Returns the entry at the current position, not the one after it, advancing until a playable
     * entry has been read; a null row counts as playable and also ends the loop. With LOOPED, 3
     * entries and position 2, it returns entry 2 and leaves the position at 0.
     */
    public MediaInfo getNext() {

        if (indexManager.currentIndex < 0)
            return null;

        if (getNumPlayableTracks() <= 0) {
            return null;
        }

        MediaInfo nextMediaInfo;
        int oldIndex = indexManager.currentIndex;
        int currentIndex;
        do {
            currentIndex = indexManager.currentIndex;
            nextMediaInfo = getMediaInfo(currentIndex);
            indexManager.next();
        } while (!isPlayableInCurrentMode(nextMediaInfo));

        // NORMAL stops after a wrap: from position 2 of 3 the position becomes 0, which is not
        // past 2, so it is reset to -1 and later calls return null.
        if (queueMode == QueueMode.NORMAL) {
            if (indexManager.currentIndex <= oldIndex)
                indexManager.reset();
        }

        // Moves the position back to the entry just returned, so the same track comes again.
        if (queueMode == QueueMode.REPEAT_ONETRACK) {
            setCurrentIndex(currentIndex);
        }
        return nextMediaInfo;
    }

    /**
     * Starts from fromIndex, or from the playing index when negative, and scans forward with
     * wraparound, leaving the position one slot past the found entry. With 4 entries, from 1,
     * entry 2 unplayable and entry 3 playable, it returns entry 3 and sets the position to 0; in
     * REPEAT_ONETRACK it starts at fromIndex itself and steps back to it.
     */
    public MediaInfo getNextPlayableMedia(int fromIndex) {
        if (getNumPlayableTracks() <= 0) {
            return null;
        }
        int index = fromIndex;
        if (index < 0) {
            index = currentMedia.getCurrentQueueIndex();
        }
        if (index < 0) {
            return null;
        }
        MediaInfo nextMediaInfo;
        if (getMode() != QueueMode.REPEAT_ONETRACK) {
            index = getIndexAfter(index);
        }
        do {
            nextMediaInfo = getMediaInfo(index);
            index = getIndexAfter(index);
        } while (!isPlayableInCurrentMode(nextMediaInfo));
        if (getMode() == QueueMode.REPEAT_ONETRACK)
            index = getIndexBefore(index);
        setCurrentIndex(index);
        return nextMediaInfo;
    }

    /**
     * Outside the NORMAL mix mode the superclass's mNumOnlineTracks is subtracted, matching the
     * entries isPlayableInCurrentMode rejects in that mode.
     */
    public int getNumPlayableTracks() {
        int retValue = getCount();
        if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
            retValue -= mNumOnlineTracks;
        }
        return retValue;
    }

    public MediaInfo getPrev() {
        return getPrevPlayableMedia(-1);
    }

    /**
     * Always steps back at least once from the start index. Unless repeating one track, the
     * position is then set one past the found entry, as getNextPlayableMedia does: playing 2 with
     * entry 1 playable returns entry 1 and sets the position to 2.
     */
    public MediaInfo getPrevPlayableMedia(int fromIndex) {

        if (getNumPlayableTracks() <= 0) {
            return null;
        }

        int index = fromIndex;
        if (index < 0) {
            index = currentMedia.getCurrentQueueIndex();
        }
        if (index < 0) {
            return null;
        }

        MediaInfo prevMediaInfo;
        do {
            index = getIndexBefore(index);
            prevMediaInfo = getMediaInfo(index);
        } while (!isPlayableInCurrentMode(prevMediaInfo));
        if (getMode() != QueueMode.REPEAT_ONETRACK) {
            index = getIndexAfter(index);
        }
        setCurrentIndex(index);

        return prevMediaInfo;
    }

    public void incIndex() {
        indexManager.next();
    }

    public boolean isPlayableInCurrentMode(int index) {
        return isPlayableInCurrentMode(getMediaInfo(index));
    }

    /**
     * Null counts as playable so the scanning loops stop at a missing row; in the NORMAL mix mode
     * everything plays, otherwise only entries whose sourceType differs from the compared constant
     * do.
     */
    public boolean isPlayableInCurrentMode(MediaInfo mediaInfo) {
        return (mediaInfo == null || MixSession.getCurrentMode() == MixSession.Mode.NORMAL || mediaInfo.sourceType != MediaInfo.srcType_Rdio);
    }

    @Override
    public void move(int indexFrom, int indexTo) {
        super.move(indexFrom, indexTo);
        // update other position if mediaInfo object are in memory loading members change.
        // Update when index are equals or in range
        int currentIndex = getCurrentIndex();
        boolean qindexChanged = false;
        for (int deck = 0; deck < 2; deck++) {
            final MediaInfo mediaInfo = MixSession.getInstance().mediaLoader().getMedia(deck);
            // new index
            int newIndexCalc;
            if (mediaInfo != null) {
                final int tmpQueueIndex = mediaInfo.tmpQueueIndex;
                if (tmpQueueIndex >= 0) {
                    if (tmpQueueIndex > indexFrom && tmpQueueIndex <= indexTo) {
                        newIndexCalc = tmpQueueIndex - 1;
                    } else if (tmpQueueIndex < indexFrom && tmpQueueIndex >= indexTo) {
                        newIndexCalc = tmpQueueIndex + 1;
                    } else if (tmpQueueIndex == indexFrom) {
                        newIndexCalc = indexTo;
                    } else {
                        newIndexCalc = tmpQueueIndex;
                    }
                    if (newIndexCalc != tmpQueueIndex) {
                        // When the queue position sits two past a loaded entry's old index, it
                        // moves with it: loaded entry 4, position 6 and a move from 4 to 1 give
                        // position 3.
                        if ((tmpQueueIndex + 2) == currentIndex) {
                            setCurrentIndex(newIndexCalc + 2);
                        }
                        mediaInfo.tmpQueueIndex = newIndexCalc;
                        qindexChanged = true;
                    }
                }
            }
        }
        // Listeners hear of the move only if some loaded deck's stamped position changed.
        if (qindexChanged) {
            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.mediaMoved(this, indexFrom, indexTo);
                }
            }
        }
    }

    /**
     * Running on the main thread is only logged, not prevented. The reported start is the Position
     * query value when present and not negative, otherwise the tail: 10 entries with 3 added gives
     * 7. A non-numeric Position makes Integer.parseInt throw.
     */
    public void notifyMediaHasBeenAddedToQueue(final Uri queueUri, final int numTracksAdded) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Log.e("MvLib", "Queue change should not be called on the main looper !");
        }
        updateNumTracksFromDB();
        String keyPosition = queueUri.getQueryParameter("Position");
        int defaultPos = mNumTracks - numTracksAdded;
        if (defaultPos < 0) {
            Log.e("MvLib", " Media has been added, but the numTracksAdded excess the numTracks in Queue.");
            defaultPos = 0;
        }
        if (!TextUtils.isEmpty(keyPosition)) {
            final int finalPosition = Integer.parseInt(keyPosition);
            if (finalPosition >= 0) {
                defaultPos = finalPosition;
            }
        }
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.mediaAdded(this, defaultPos, numTracksAdded);
            }
        }
    }

    /**
     * A reset URI sends no listener callback and clears the position only when the refreshed count
     * is zero; otherwise listeners get the range list as passed in.
     */
    public void notifyMediaHasBeenRemovedFromQueue(final Uri queueUri, final List<Pair<Integer, Integer>> rangeInfoList) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Log.e("MvLib", "Queue change should not be called on the main looper !");
        }
        updateNumTracksFromDB();
        final boolean isReseted = queueUri.getBooleanQueryParameter("reset", false);
        if (isReseted) {
            if (mNumTracks <= 0) {
                indexManager.reset();
            }
        } else {
            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.mediaRangeRemoved(this, rangeInfoList);
                }
            }
        }
    }

    void open() {
    }

    @Override
    public boolean removeMedia(long id) {
        // The play order is read before removal, while the row still exists; listeners receive
        // that value minus one as the index.
        final int indexPositionInQueue = PlaylistManager.getInstance(mContext).getPlayOrderByPlaylistMediaId(mPlaylistUri, id);
        final boolean removed = super.removeMedia(id);
        if (removed) {
            synchronized (listeners) {
                for (QueueListener queueListener : listeners) {
                    queueListener.mediaRemoved(this, indexPositionInQueue - 1);
                }
            }
        }
        return removed;
    }

    /**
     * Removes through PlaylistManager only; the position and listeners are not touched.
     */
    public boolean removeMediaAtPosition(int position) {
        return PlaylistManager.getInstance(mContext).removeFromPlaylistAtPosition(position, mPlaylistUri);
    }

    public void removeQueueListener(QueueListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clears the position before the stored rows are removed, then tells listeners.
     */
    public void reset() {
        indexManager.reset();
        PlaylistManager.getInstance(mContext).removeAll(mPlaylistUri);
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.queueReset(this);
            }
        }
    }

    void save() {
    }

    public void setCurrentIndex(int newCurrentIndex) {
        indexManager.setIndex(newCurrentIndex);
    }

    /**
     * Setting the same mode again does nothing, so no callbacks fire.
     */
    public void setMode(QueueMode mode) {
        if (queueMode == mode)
            return; //don't re-set the same mode
        queueMode = mode;
        indexManager.setShuffle(queueMode == QueueMode.SHUFFLE);
        int queueFromChangeIndex = currentMedia.getCurrentQueueIndex();
        // PlaylistManager applies or undoes the random order and returns the playing entry's new
        // index, written back into currentMedia when not negative.
        int shuffleElizeIndex = PlaylistManager.getInstance(mContext).setRandomOrderAndGiveNewIndex(queueMode == QueueMode.SHUFFELIZE_QUEUE, queueFromChangeIndex);
        if (shuffleElizeIndex >= 0) {
            currentMedia.updateCurrentQueueIndex(shuffleElizeIndex);
        }
        int newCurrentIndex = currentMedia.getCurrentQueueIndex();
        setCurrentIndex(newCurrentIndex);
        if (queueMode != QueueMode.REPEAT_ONETRACK) {
            // Points the position at the entry after the one playing; because this calls next(), a
            // newly staged shuffle flag takes effect right here.
            incIndex();
        }
        // Listeners get mediaMoved from the old playing index to the new one when a track is
        // playing, then queueModeHasChanged in every case.
        if (newCurrentIndex >= 0) {
            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.mediaMoved(this, queueFromChangeIndex, newCurrentIndex);
                }
            }
        }
        synchronized (listeners) {
            for (QueueListener queueListener : listeners) {
                queueListener.queueModeHasChanged(this, queueMode);
            }
        }
    }

}
