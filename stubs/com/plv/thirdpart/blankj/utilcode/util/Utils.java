// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.plv.thirdpart.blankj.utilcode.util;

import android.app.Application;

/** Holds the application the utilities work in. */
public final class Utils {
    private static Application app;

    private Utils() {
    }

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        // This stays null until init is called, unlike blankj's Utils, which looks up the
        // application by reflection.
        return app;
    }
}
