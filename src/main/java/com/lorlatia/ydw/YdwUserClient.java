/*
 * Holds the app's storage directories in one shared instance. init moves a lesson folder from the
 * external cache directory into the external files directory, makes sure that folder exists with a
 * .nomedia marker, and creates a data folder in the internal cache. Both getters return null until
 * init has run.
 */
package com.lorlatia.ydw;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class YdwUserClient {
    private static YdwUserClient shareInstance = new YdwUserClient();

    public static YdwUserClient getShareInstance() {
        return shareInstance;
    }

    private File downloadDir;

    private File fileDir;

    private File dataPath;

    public void init(Context context) {
        // 兼容旧的数据存储路径
        downloadDir = new File(context.getExternalFilesDir(null), "lesson_cache");
        File oldDownloadDir = new File(context.getExternalCacheDir(), "lesson_cache");
        if (oldDownloadDir.exists()) {
            // Runs before the mkdir below so that the old folder, with the lessons already in it,
            // becomes the new one instead of an empty directory being made first.
            oldDownloadDir.renameTo(downloadDir);
        }
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        // 增加 .nomedia 文件
        File nomediaFile = new File(downloadDir, ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        dataPath = new File(context.getCacheDir(), "data");
        if (!dataPath.exists()) {
            dataPath.mkdir();
        }
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public File getDataPath() {
        return dataPath;
    }
}
