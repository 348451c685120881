// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.plv.thirdpart.blankj.utilcode.util;

import android.widget.Toast;

public final class ToastUtils {
    private ToastUtils() {
    }

    public static void showLong(CharSequence text) {
        // The toast is shown on the calling thread, unlike blankj's ToastUtils, which posts it to
        // the main thread.
        Toast.makeText(Utils.getApp(), text, Toast.LENGTH_LONG).show();
    }
}
