/*
 * Controls one download: start, stop or delete it, and report its state and byte counts.
 */
package com.lorlatia.ydw.download;

import java.io.IOException;

public interface IDownloader {
    void start() throws IOException;
    void stop() throws IOException;
    void delete() throws IOException;

    boolean isDownloading();
    boolean isStopping();
    long getDownloadSize();
    long getFileSize();
}
