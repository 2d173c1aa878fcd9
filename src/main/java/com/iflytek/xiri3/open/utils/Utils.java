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
        if (sApp != application) {
            sApp = application;
            application.registerActivityLifecycleCallbacks(new a_2());
        }
    }

    public static Application getApp() {
        return sApp;
    }

    /**
     * Foreground listener.
     */
    public interface b {

        /**
         * The app went to the background.
         */
        void a();

        /**
         * The app came to the foreground.
         */
        void b();
    }
}
