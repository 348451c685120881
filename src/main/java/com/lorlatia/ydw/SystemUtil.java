/*
 * Returns three android.os.Build fields unchanged: the release string, the model and the brand.
 */
package com.lorlatia.ydw;

import android.os.Build;

/**
 * The device's system version, model and brand, as crash reports carry them.
 */
public class SystemUtil {

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
