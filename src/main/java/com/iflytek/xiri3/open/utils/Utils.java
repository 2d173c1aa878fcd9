/*
 * Keeps the application statically and registers one ForegroundTracker per application.
 * ForegroundListener is the interface the tracker calls on the 0 and 1 transitions of its count.
 */
package com.iflytek.xiri3.open.utils;

import android.app.Application;

/**
 * The application the library runs in.
 */
public final class Utils {

    private static Application sApp;

    private Utils() {
    }

    /**
     * Keeps the application and starts tracking its activities, once for each application.
     */
    public static void init(Application application) {
        // A reference comparison, so calling init again with the same application registers
        // nothing more; registering twice would count each start twice. A different application
        // replaces the kept one.
        if (sApp != application) {
            sApp = application;
            application.registerActivityLifecycleCallbacks(new ForegroundTracker());
        }
    }

    public static Application getApp() {
        return sApp;
    }

    /**
     * Foreground listener.
     */
    public interface ForegroundListener {

        /**
         * The app went to the background.
         */
        void onBackground();

        /**
         * The app came to the foreground.
         */
        void onForeground();
    }
}
