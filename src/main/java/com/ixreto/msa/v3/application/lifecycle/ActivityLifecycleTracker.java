/*
 * Keeps a static counter that goes up on each activity start and down on each stop; isInForeground
 * reports whether it is above zero. register creates and registers a single instance for the
 * process, so repeat calls add no second callback. Every read and write of the counter locks the
 * class.
 */
package com.ixreto.msa.v3.application.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so the app is in the foreground while at least one of
 * them is started. Registered once with the application by the first SecureActivity.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifecycleTracker instance;
    /**
     * Static, so isInForeground works without a reference to the instance.
     */
    private static int startedActivities;

    public static synchronized void register(Application application) {
        if (instance == null) {
            instance = new ActivityLifecycleTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static synchronized boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (ActivityLifecycleTracker.class) {
            // When one activity opens another, the new one starts before the old one stops, so the
            // count briefly reaches 2 and never touches zero between screens.
            startedActivities++;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (ActivityLifecycleTracker.class) {
            // The count never drops below zero, for example for the stop of an activity that
            // started before registration.
            if (startedActivities > 0) {
                startedActivities--;
            }
        }
    }

    /**
     * The remaining callbacks play no part in the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
