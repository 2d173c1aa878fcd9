/*
 * Counts started activities in one static counter fed by the activity lifecycle callbacks. A
 * listener hears onForeground only when the count goes from 0 to 1, and onBackground only when it
 * goes from 1 to 0. The other lifecycle callbacks do nothing. Listeners are kept statically, so
 * they can register before or after a tracker is made, and they are notified through weakly
 * consistent iteration over the map's values.
 */
package com.iflytek.xiri3.open.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground tracking: counts the app's started activities and tells the listeners when the count
 * leaves or reaches 0.
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Keyed by class, so adding a second listener under the same key replaces the first, and
     * removing a key leaves the other listeners alone.
     */
    private static final Map<Class<?>, Utils.ForegroundListener> sListeners = new ConcurrentHashMap<>();

    private static int sStarted;

    ForegroundTracker() {
        // A newly tracked application has no started activity.
        sStarted = 0;
    }

    public static void addListener(Class<?> key, Utils.ForegroundListener listener) {
        sListeners.put(key, listener);
    }

    public static void removeListener(Class<?> key) {
        sListeners.remove(key);
    }

    /**
     * Whether an activity of the app is started.
     */
    public static boolean isForeground() {
        return sStarted > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // With two activities: starting A gives a count of 1 and notifies, while starting B gives
        // 2 and stays silent. Stopping A brings it back to 1, and only stopping B (count 0) sends
        // onBackground.
        if (++sStarted == 1) {
            for (Utils.ForegroundListener listener : sListeners.values()) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--sStarted == 0) {
            for (Utils.ForegroundListener listener : sListeners.values()) {
                listener.onBackground();
            }
        }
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

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
