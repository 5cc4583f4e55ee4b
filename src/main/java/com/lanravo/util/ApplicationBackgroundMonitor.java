package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Watches the application's activities to tell when the app came back from the background: all
 * activities it saw start were stopped, and one started again. Activities started before it was
 * registered are not counted, so their stop does not look like leaving the app.
 */
public class ApplicationBackgroundMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Weak keys keep a destroyed activity that never reported a stop from being held here.
     */
    private final Set<Activity> startedActivities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private boolean inBackground;
    private boolean returnedToForeground;

    public ApplicationBackgroundMonitor() {
    }

    /**
     * @return true once after the app has returned to the foreground, then false until it leaves
     * and returns again
     */
    public synchronized boolean didApplicationReturnToForeground() {
        // The flag is read and cleared under the lock, so only one caller sees true for each
        // return.
        boolean returned = returnedToForeground;
        returnedToForeground = false;
        return returned;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // The first start after registration finds inBackground false, so only a real
        // background-to-foreground change sets the flag.
        if (startedActivities.isEmpty() && inBackground) {
            returnedToForeground = true;
        }
        inBackground = false;
        startedActivities.add(activity);
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // remove() is false for activities started before registration, so their stop is ignored.
        // A stop during a configuration change is not leaving the app.
        if (startedActivities.remove(activity) && startedActivities.isEmpty()
                && !activity.isChangingConfigurations()) {
            inBackground = true;
        }
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        startedActivities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
