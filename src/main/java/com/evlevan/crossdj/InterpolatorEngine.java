/*
 * Runs a linear interpolation from a start value to a target value on one background thread and
 * reports each step, then the end, to registered listeners on the main thread. start() notifies
 * the start, builds a single-thread scheduled executor and runs a task every 50 ms that computes
 * the current value from the elapsed time and posts it to the main handler. stop() cancels that
 * task, drops the executor and posts the stopped event. The executor and future fields are shared
 * by start() and stop(), so both are meant to be called from the main thread.
 */
package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.MainThread;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The InterpolatorEngine class can be used to run an interpolation between two values over time on
 * a separate task. Each cycle the notifyInterpolatorValue method will be called with the
 * interpolated value.
 * Interpolation can be stopped/aborted at anytime.
 */

public class InterpolatorEngine {
    /**
     * A HashSet, so adding the same listener twice has no effect and listeners are notified in no
     * fixed order.
     */
    private Set<Listener> interpolatorListeners = new HashSet<>();
    /**
     * Bound to the main looper, so every event reaches listeners on the main thread even when it
     * is raised by the executor thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while an interpolation is scheduled; start() uses it to tell whether a run is
     * already in progress.
     */
    private ScheduledThreadPoolExecutor crossFaderExecutor = null;
    private ScheduledFuture<?> fadingFuture = null;
    /**
     * Set by start() and cleared only by stop().
     */
    public boolean isFading = false;

    InterpolatorEngine() {
    }

    @MainThread
    private void notifyInterpolatorFinished() {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorFinished(this);
        }
    }

    @MainThread
    private void notifyInterpolatorStart() {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorStart(this);
        }
    }

    @MainThread
    private void notifyInterpolatorStopped() {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorStopped(this);
        }
    }

    @MainThread
    private void notifyInterpolatorValue(final double computedValue) {
        for (Listener listener : interpolatorListeners) {
            listener.interpolatorNewValue(this, computedValue);
        }
    }

    /**
     * add a new InterpolatorEngine listener to the set of object being notified when an event occur (start,finished,...)
     *
     * @param listener the object to add as listener
     */
    public void addInterpolatorListener(Listener listener) {
        interpolatorListeners.add(listener);
    }

    /**
     * remove a InterpolatorEngine listener from the set of object being notified when an event occur (start,finished,...)
     *
     * @param listener the object to remove as listener
     */
    public void removeInterpolatorListener(Listener listener) {
        interpolatorListeners.remove(listener);
    }

    /**
     * start a interpolation task to compute value between initial y and target y using a linear interpolation
     *
     * @param initialValue : value on y axis at interpolator begin
     * @param targetValue  : value on y axis for interpolator end
     * @param duration     : duration value in milliseconds of the interpolation
     * @return true if everything is ok false if an error occurs or duration is 0
     * note if duration is 0 it well set the interpolator value to the target value and notify interpolator's listener of that value
     */
    @MainThread
    boolean start(final double initialValue, final double targetValue, final double duration) {
        // A negative duration returns at once without notifying any listener or scheduling
        // anything.
        if (duration < 0.0) return true;
        notifyInterpolatorStart();
        // A zero duration, or a run already in progress, first jumps straight to the target and
        // stops the current executor, which also sends the stopped event.
        if (duration == 0 || crossFaderExecutor != null) {
            notifyInterpolatorValue(targetValue);
            stop(true);
            // With a zero duration the sequence is start, value at target, stopped only if an
            // executor existed, then finished, and false is returned; otherwise a new run is
            // scheduled below.
            if (duration == 0) {
                notifyInterpolatorFinished();
                return false;
            }
        }
        // Captured once, so each tick measures elapsed time from the same origin.
        final long fadeInitialTime = System.currentTimeMillis();
        Runnable task;
        isFading = true;
        try {
            crossFaderExecutor = new ScheduledThreadPoolExecutor(1);//setUp the executor with only one core thread
            final ScheduledThreadPoolExecutor executor = crossFaderExecutor;
            task = new Runnable() {
                @Override
                public void run() {
                    long actualTime = System.currentTimeMillis();
                    // calculate current fade position
                    final double fadePosFinal = Math.max(Math.min(initialValue + (targetValue - initialValue) * ((double) (actualTime - fadeInitialTime)) / duration, 1f), 0f);
                    // The value is computed on the executor thread and handed to the main thread
                    // here.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyInterpolatorValue(fadePosFinal);
                        }
                    });

                    // Exact equality ends the run; for a target of 0 or 1 the clamp makes this
                    // happen once elapsed time reaches the duration.
                    if (fadePosFinal == targetValue) {
                        if (executor != null) {
                            // Shutting down the scheduled executor also cancels its periodic task
                            // under the default policy, so no further ticks run.
                            executor.shutdown();
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyInterpolatorFinished();
                            }
                        });
                    }
                }
            };
            // här adderas tasken manuellt med en fixed rate som man bestämmer.
            fadingFuture = crossFaderExecutor.scheduleAtFixedRate(task, 0, 50, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            Log.i("crossFaderExecutor", "Fails to add task. Stack :");
            e.printStackTrace();
            // If scheduling fails, listeners still get the target value and the finished event
            // before the executor is torn down.
            notifyInterpolatorValue(targetValue);
            notifyInterpolatorFinished();
            stop(true);
            return false;
        }
        return true;
    }

    /**
     * stop the current interpolation task
     *
     * @param force if true interrupt the execution flow even if it is during the value change
     */
    @MainThread
    void stop(boolean force) {
        if (crossFaderExecutor != null) {
            // force is passed to Future.cancel as mayInterruptIfRunning, so a tick that is running
            // can be interrupted.
            fadingFuture.cancel(force);
            crossFaderExecutor.shutdown();
            try {
                // Waits up to 100 ms for the thread, on the calling thread.
                crossFaderExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            crossFaderExecutor.purge();
            // Clearing the field lets the next start() see that no run is in progress.
            crossFaderExecutor = null;
            // The stopped event is delivered at once on the main thread, or posted there from any
            // other thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyInterpolatorStopped();
                    }
                });
            } else notifyInterpolatorStopped();
        }
        isFading = false;
    }

    /**
     * All callbacks are delivered on the main thread.
     */
    public interface Listener {
        @MainThread
        void interpolatorFinished(InterpolatorEngine interpolatorEngine);

        @MainThread
        void interpolatorNewValue(InterpolatorEngine interpolatorEngine, double Value);

        @MainThread
        void interpolatorStopped(InterpolatorEngine interpolatorEngine);

        @MainThread
        void interpolatorStart(InterpolatorEngine interpolatorEngine);
    }
}
