// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a small ORM over Android's SQLite.
package com.activeandroid.util;

/** Logs through android.util.Log under the tag "ActiveAndroid" once enabled. */
public final class Log {
    private static final String TAG = "ActiveAndroid";
    private static boolean sEnabled = false;

    private Log() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static int i(String msg) {
        return sEnabled ? android.util.Log.i(TAG, String.valueOf(msg)) : 0;
    }

    public static int e(String tag, String msg) {
        return sEnabled ? android.util.Log.e(tag, String.valueOf(msg)) : 0;
    }

    public static int e(String msg, Throwable tr) {
        return sEnabled ? android.util.Log.e(TAG, msg, tr) : 0;
    }
}
