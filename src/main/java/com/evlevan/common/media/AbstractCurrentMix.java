/*
 * Tracks the mix built from the media queue and reports its elapsed time to registered
 * MixListeners. As a CurrentMedia listener, it records each new track's start offset within the
 * mix. On each position update it adds that offset to the track position and posts the total to
 * the main thread for every listener. The mix URI is held in MEDIA_QUEUE_URI, mPlaylistUri and
 * mCurrentMixUri. loadMixUriForExportOnly changes only the first two, and exportHasFinished copies
 * mCurrentMixUri back before resetting the index manager.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractCurrentMix extends MediaQueue implements CurrentMedia.Listener {
    private static final String TAG = "AbstractCurrentMix";

    private Handler mMainThreadHandler;
    protected Set<MixListener> currentMixListeners = new HashSet<>();
    private double mOffsetMixPosition = 0;
    private double mCurrentMixDuration = 0;
    protected MixInfo mCurrentMixInfo = null;
    protected volatile boolean mDirty = false;
    private Uri mCurrentMixUri = MEDIA_QUEUE_URI;

    /**
     * loadMix is abstract and is called from here, so a subclass's loadMix runs before that
     * subclass's own field initializers and constructor body.
     */
    protected AbstractCurrentMix(Context context) {
        super(context);
        setMode(QueueMode.NORMAL);
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        currentMedia.registerListener(this);
        loadMix(MEDIA_QUEUE_URI);


    }

    /**
     * The cast throws ClassCastException if the MediaQueue instance is not an AbstractCurrentMix.
     */
    public static AbstractCurrentMix getInstance(Context context) {
        return (AbstractCurrentMix) MediaQueue.getInstance(context.getApplicationContext());
    }

    @SuppressWarnings("WeakerAccess")
    public void exportHasFinished() {
        MEDIA_QUEUE_URI = mCurrentMixUri;
        mixUriChanged();
    }

    public MixInfo getCurrentMixInfo() {
        return mCurrentMixInfo;
    }

    public abstract void loadMix(Uri mixUri);

    /**
     * Load uri before export is launched,
     * without changing the current mix uri
     */
    public void loadMixUriForExportOnly(Uri mixUri) {
        MEDIA_QUEUE_URI = mixUri;
        mPlaylistUri = mixUri;
    }

    /**
     * Call it to reset data and update URI
     */
    protected void mixUriChanged() {
        mCurrentMixUri = mPlaylistUri = MEDIA_QUEUE_URI;
        indexManager.reset();
    }

    @Override
    public void onCurrentMediaChanged(MediaInfo mediaInfo, int oldIndex) {
        // Looks up the new track's start time within the mix by its tmpQueueIndex; with no track
        // or no mix info, the previous offset is kept.
        if(mediaInfo != null && mCurrentMixInfo != null)
            mOffsetMixPosition = mCurrentMixInfo.positionInfos.get(mediaInfo.tmpQueueIndex).positionOffsetMs;
    }

    @Override
    public void onCurrentMediaPositionChanged(double position) {
        // While mDirty is set, updates are dropped and the last mix time is left unchanged.
        if (mDirty)
            return;

        // A track starting at 180000 in the mix and now at position 5000 gives 185000; listeners
        // receive it on the main thread through the handler.
        mCurrentMixDuration = position + mOffsetMixPosition;
        mMainThreadHandler.post(new PositionChangedMixRunnable(mCurrentMixDuration));
    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {
        // do nothing
    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo item, int queuePosition) {

    }

    @MainThread
    public boolean registerCurrentMixListener(MixListener listener, boolean callImmediately) {
        // Adding a listener already in the set returns false and skips the immediate callbacks;
        // otherwise callImmediately sends the current mix info and elapsed time at once.
        if (currentMixListeners.add(listener)) {
            if (callImmediately) {
                listener.onCurrentMixChanged(mCurrentMixInfo);
                listener.elapsedTimeChanged((long) mCurrentMixDuration);
            }
            return true;
        }
        return false;
    }

    protected abstract MixInfo retrieveMixInfoFromQuery(Cursor cursor);

    @MainThread
    public boolean unRegisterCurrentMixListener(MixListener listener) {
        return currentMixListeners.remove(listener);
    }

    private class PositionChangedMixRunnable implements Runnable {
        private long currentMixPosition = 0;

        public PositionChangedMixRunnable(double position) {
            // The position is cut to a long once, when the update is posted.
            currentMixPosition = (long) position;
        }

        @Override
        public void run() {
            for (MixListener listener : currentMixListeners) {
                listener.elapsedTimeChanged(currentMixPosition);
            }
        }
    }

    /**
     * Base listener interface for services implementing mix info listening
     */
    public interface MixListener {

        /**
         * Place to update current mix info
         */
        @MainThread
        void onCurrentMixChanged(MixInfo newMixInfos);

        /**
         * Called when current mix elapsed time changed
         */
        @MainThread
        void elapsedTimeChanged(long mixTime);
    }


}
