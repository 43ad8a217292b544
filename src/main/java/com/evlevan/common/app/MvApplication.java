package com.evlevan.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base application class that monitors whether the app is in the foreground or in the background.
 * @see MvApplication#instantiateSingletons()
 */
public abstract class MvApplication extends Application implements DefaultLifecycleObserver {

    /**
     * Interface used in the monitoring of the "in background" status of the app.
     * Implement this interface and register the resulting object (see {@link MvApplication#registerAppBackgroundListener(AppBackgroundListener)})
     * to be notified when the app switches between visible <-> in background.
     */
    public interface AppBackgroundListener {
        /**
         * Called when the app comes to the foreground.
         * @param currentActivity the activity visible to user
         */
        void appComeToForeground(Activity currentActivity);

        /**
         * Called when the app goes to the background.
         * @param currentActivity the previously visible activity
         */
        void appGoToBackground(Activity currentActivity);
    }

    private Set<AppBackgroundListener> appBgListeners = Collections.synchronizedSet(new HashSet<>());

    protected static int totalActivitiesNum = 0;
    protected static boolean isInBackground = false;

    /**
     * Check if the app is in background.
     * @return true if the app is in background.
     */
    public static boolean isInBackground() {
        return isInBackground;
    }

    /**
     * The last started or resumed activity, passed to the background listeners
     */
    protected Activity currentActivity;

    /**
     * The last stopped activity, kept until the background listeners have been notified
     */
    private Activity lastStoppedActivity;

    public void logException(Throwable t) {

    }

    /**
     * Method where, in inheriting classes, you can add singletons/anything else that should be initialized
     * right when the actual app is considered created by android.
     */
    protected abstract void instantiateSingletons();

    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Register the ActivityLifecycleCallbacks to keep track of the activity currently
         * visible in the app
         */
        registerActivityLifecycleCallbacks(
                new ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // unused
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        currentActivity = activity;
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        currentActivity = activity;
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        // unused
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        if (activity == currentActivity) {
                            lastStoppedActivity = activity;
                            currentActivity = null;
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        // unused
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // unused
                    }
                }
        );

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        instantiateSingletons();
    }

    // Observer methods of the ProcessLifecycleOwner

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        isInBackground = false;

        for (AppBackgroundListener appBackgroundListener : appBgListeners) {
            appBackgroundListener.appComeToForeground(currentActivity);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        isInBackground = true;

        Activity previousActivity = currentActivity != null ? currentActivity : lastStoppedActivity;
        for (AppBackgroundListener appBackgroundListener : appBgListeners) {
            appBackgroundListener.appGoToBackground(previousActivity);
        }
        lastStoppedActivity = null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Counts an activity becoming visible.
     *
     * @param activity the activity showing
     */
    protected void activityShown(Activity activity) {
        totalActivitiesNum++;
    }

    /**
     * Counts an activity becoming hidden.
     *
     * @param activity the activity hiding
     */
    protected void activityHidden(Activity activity) {
        totalActivitiesNum--;
    }

    /**
     *
     * @param listener the listener to notify when app goes to foreground/background
     */
    public void registerAppBackgroundListener(AppBackgroundListener listener) {
        appBgListeners.add(listener);
    }

    /**
     *
     * @param listener the registered listener
     */
    public void unRegisterAppBackgroundListener(AppBackgroundListener listener) {
        appBgListeners.remove(listener);
    }

}
