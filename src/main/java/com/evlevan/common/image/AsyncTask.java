/*
 * Runs doInBackground on a shared pool thread and then posts one result callback to the main
 * looper. That callback is onPostExecute, or onCancelled if the task was cancelled or
 * doInBackground threw a RuntimeException. onPreExecute runs on the thread that calls execute. The
 * mCancelled flag is shared between the caller, the pool thread and the main thread.
 */
package com.evlevan.common.image;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A background task for image and tag lookups: doInBackground runs on a pool thread, then
 * onPostExecute (or onCancelled once cancelled) runs on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * All tasks share this pool, so at most three run at once and the rest wait in its queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * volatile because it is written on the caller's or the pool's thread and read on the main
     * thread.
     */
    private volatile boolean mCancelled;
    private Future<?> mFuture;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        mFuture = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                Result value;
                try {
                    value = doInBackground(params);
                } catch (RuntimeException e) {
                    mCancelled = true;
                    value = null;
                }
                final Result result = value;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the callback is delivered, so a cancel made after
                        // doInBackground ends but before this runs still leads to onCancelled.
                        if (mCancelled) {
                            onCancelled(result);
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        // The flag is set even before execute, when there is no Future yet. If the Future is
        // cancelled before the task starts, neither result callback is ever called.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }
}
