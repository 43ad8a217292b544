/*
 * Runs deck track loads and sampler pad loads one at a time, in posting order, on a single loader
 * thread, so the caller's thread never waits on the engine. Each load calls the delegate three
 * times: first on the calling thread, then on the loading thread, then on the UI thread through
 * uiThreadHandler. Deck loads also tell the listeners when a load starts and when it ends. Pending
 * deck tasks are kept in pendingPlayerTasks, which the loading thread and cancelTasksForPlayer
 * share under its lock. As a result, each deck load ends with exactly one numWaiting decrement and
 * one onMediaLoaded call, whether it ran or was cancelled.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.evlevan.common.media.MediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads tracks into the engine's decks and samples into its sampler slots on a loading thread,
 * telling the delegate and the listeners before and after.
 */
public class DjMixMediaLoader extends MixMediaLoader {

    /**
     * These tokens are passed to postAtTime so that removeCallbacksAndMessages can drop queued
     * deck tasks or queued sampler tasks without touching the other kind.
     */
    private static final Object PLAYER_TASKS = new Object();
    private static final Object SAMPLER_TASKS = new Object();

    /**
     * Bound to one HandlerThread, so queued loads never overlap and start in the order they were
     * posted.
     */
    private final Handler loadingHandler;

    /**
     * Maps each deck task that has not yet started to its deck. A task that is missing from this
     * map when it runs has been cancelled and does nothing. Access only under this map's monitor.
     */
    private final Map<Runnable, Integer> pendingPlayerTasks = new HashMap<Runnable, Integer>();

    public DjMixMediaLoader(Context context) {
        super(context);
        // The thread lives until exit quits its looper.
        HandlerThread loadingThread = new HandlerThread("DJMix Loader");
        loadingThread.start();
        loadingHandler = new Handler(loadingThread.getLooper());
    }

    @Override
    public void loadMedia(final MediaInfo info, final int deck, LoadingDelegate loadingDelegate, boolean enableCueLoop) {
        // A null delegate is swapped for a plain LoadingDelegate so that every callback below can
        // run without null checks.
        final LoadingDelegate delegate = loadingDelegate != null ? loadingDelegate : new LoadingDelegate();
        delegate.onPreExecuteOnCallingThread();
        // Counts the loads in flight for this deck. Each increment is undone once, on the UI
        // thread, either after the load runs or in cancelTasksForPlayer.
        djMixDeck[deck].numWaiting++;
        for (Listener listener : listeners) {
            listener.onMediaLoading(deck, info);
        }
        loadingHandler.postAtTime(trackPlayerTask(deck, new Runnable() {
            @Override
            public void run() {
                synchronized (pendingPlayerTasks) {
                    // A null result means cancelTasksForPlayer already took this task out and will
                    // report it as failed, so running it now would load and report twice. Removing
                    // itself here also keeps a later cancel from reporting it.
                    if (pendingPlayerTasks.remove(this) == null) {
                        return;
                    }
                }
                delegate.onPreExecuteOnLoadingThread();
                // The duration is converted from ms to frames; for example, 180000 ms at 44100 Hz
                // gives 7938000 frames. A null info skips the engine and counts as a failed load.
                final boolean loaded = info != null && MixSession.getDjMixInstance().player().setPlayerTrack(deck, info.filePath,
                        info.title, info.sourceType, (long) (info.durationMs * DjMixSession.sampleRate / 1000.0), null);
                if (loaded) {
                    // The deck's media changes only on success, so after a failure getMedia(deck)
                    // still returns the earlier track.
                    djMixDeck[deck].setMedia(info);
                }
                delegate.onPostExecuteOnLoadingThread(loaded);
                // numWaiting and the listeners are touched only on the UI thread, the same thread
                // that cancelTasksForPlayer uses.
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        djMixDeck[deck].numWaiting--;
                        delegate.onPostExecuteOnUIThread(loaded);
                        for (Listener listener : listeners) {
                            listener.onMediaLoaded(deck, getMedia(deck), loaded);
                        }
                    }
                });
            }
        }), PLAYER_TASKS, SystemClock.uptimeMillis());
    }

    /**
     * The task is registered before it is posted. A cancel that falls between the two still finds
     * it in the map, and the later run then sees it gone.
     */
    private Runnable trackPlayerTask(int deck, Runnable task) {
        synchronized (pendingPlayerTasks) {
            pendingPlayerTasks.put(task, deck);
        }
        return task;
    }

    @Override
    public void loadSample(final String audioFile, final int samplerIdx, final int padIdx, boolean loop, double bpm,
                           LoadingDelegate loadingDelegate) {
        final LoadingDelegate delegate = loadingDelegate != null ? loadingDelegate : new LoadingDelegate();
        delegate.onPreExecuteOnCallingThread();
        // Sampler tasks are not tracked, so a sampler task dropped by cancelTasksForSampler gets
        // no delegate callback after onPreExecuteOnCallingThread.
        loadingHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                delegate.onPreExecuteOnLoadingThread();
                // The pad's title is the file name taken from the path.
                String title = new java.io.File(audioFile).getName();
                final boolean loaded = MixSession.getDjMixInstance().player().setPlayerTrack(
                        DjMixSamplesManager.getSampleIndex(samplerIdx, padIdx), audioFile, title, 0, 0L, null);
                delegate.onPostExecuteOnLoadingThread(loaded);
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onPostExecuteOnUIThread(loaded);
                    }
                });
            }
        }, SAMPLER_TASKS, SystemClock.uptimeMillis());
    }

    @Override
    public void cancelTasksForPlayer() {
        final List<Integer> cancelledDecks;
        synchronized (pendingPlayerTasks) {
            // Removing the queued tasks while holding the lock means a task that starts now either
            // has already taken itself out of the map or will find itself gone.
            loadingHandler.removeCallbacksAndMessages(PLAYER_TASKS);
            // The list has one entry per cancelled task, so a deck with two pending loads appears
            // twice and is decremented twice.
            cancelledDecks = new ArrayList<Integer>(pendingPlayerTasks.values());
            pendingPlayerTasks.clear();
        }
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int deck : cancelledDecks) {
                    djMixDeck[deck].numWaiting--;
                    for (Listener listener : listeners) {
                        listener.onMediaLoaded(deck, getMedia(deck), false);
                    }
                }
            }
        });
    }

    @Override
    public void cancelTasksForSampler() {
        // Only queued sampler tasks are dropped: a sample load already running still finishes and
        // reports.
        loadingHandler.removeCallbacksAndMessages(SAMPLER_TASKS);
    }

    @Override
    public void exit(MixSession session) {
        super.exit(session);
        // quitSafely still runs the tasks that are already due. Loads posted after exit are never
        // run.
        loadingHandler.getLooper().quitSafely();
    }
}
