/*
 * Callbacks for a downloader's lifecycle; every method has an empty default, so listeners override
 * only the events they need.
 */
package com.lorlatia.ydw.download;

public interface IDownloadListener {
    default void onStart(IDownloader downloader) {}
    default void onStop(IDownloader downloader) {}
    default void onProgress(IDownloader downloader, long file_size, long download_size) {}
    default void onSuccess(IDownloader downloader) {}
    default void onFail(IDownloader downloader, Exception e) {}
}
