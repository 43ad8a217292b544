/*
 * Loads tracks into the decks of the Android-player session by calling the player on the calling
 * thread. Only the final delegate call and the listener calls are posted to the UI thread. The
 * hooks meant for the loading thread run inline on the calling thread, between the start and end
 * notices.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;

import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

/**
 * Loads tracks into the Android-player session's decks, telling the delegate and the listeners
 * before and after. The Android player prepares its track itself, so the load runs at once.
 */
public class APMixMediaLoader extends MixMediaLoader {

    public APMixMediaLoader(Context context) {
        super(context);
    }

    @Override
    public void loadMedia(final MediaInfo info, final int deck, LoadingDelegate loadingDelegate, boolean enableCueLoop) {
        // A null delegate is swapped for a plain LoadingDelegate so the callbacks need no null
        // checks.
        final LoadingDelegate delegate = loadingDelegate != null ? loadingDelegate : new LoadingDelegate();
        delegate.onPreExecuteOnCallingThread();
        for (Listener listener : listeners) {
            listener.onMediaLoading(deck, info);
        }
        // There is no loading thread here, so this hook and onPostExecuteOnLoadingThread run on
        // the caller's thread.
        delegate.onPreExecuteOnLoadingThread();
        // A frame count of 0 is passed because the duration is not converted here; a null info
        // counts as a failed load.
        final boolean loaded = info != null
                && MixSession.getAPInstance().player().setPlayerTrack(deck, info.filePath, info.title, info.sourceType, 0L, null);
        if (loaded) {
            // The deck's media changes only on success, so getMedia(deck) keeps the earlier track
            // after a failure.
            djMixDeck[deck].setMedia(info);
        }
        delegate.onPostExecuteOnLoadingThread(loaded);
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onPostExecuteOnUIThread(loaded);
                for (Listener listener : listeners) {
                    listener.onMediaLoaded(deck, getMedia(deck), false);
                }
            }
        });
    }
}
