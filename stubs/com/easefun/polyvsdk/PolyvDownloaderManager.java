// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyvsdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One downloader per video and bitrate; at most the queue count of them download at once. */
public class PolyvDownloaderManager {
    private static final Map<String, PolyvDownloader> downloaders = new HashMap<>();
    private static int queueCount = 1;
    private static ExecutorService executor;

    public static synchronized void setDownloadQueueCount(int count) {
        queueCount = count;
        executor = null;
    }

    static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(queueCount);
        }
        return executor;
    }

    public static synchronized void clearPolyvDownload(String vid, int bitrate) {
        downloaders.remove(vid + "_" + bitrate);
    }

    public static synchronized PolyvDownloader getPolyvDownloader(String vid, int bitrate) {
        PolyvDownloader downloader = downloaders.get(vid + "_" + bitrate);
        if (downloader == null) {
            downloader = new PolyvDownloader(vid, bitrate);
            downloaders.put(vid + "_" + bitrate, downloader);
        }
        return downloader;
    }
}
