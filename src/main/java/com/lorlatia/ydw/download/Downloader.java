/*
 * Base class for one download. start, stop and delete call the doStart, doStop and doDelete hooks,
 * which do nothing here and are meant to be overridden. Subclasses report back through the
 * onDownload methods, which pass events to a single listener. downloading becomes true only in
 * onDownloadStart and false only in onDownloadStop, so start ignores repeat calls between those
 * two.
 */
package com.lorlatia.ydw.download;

import android.content.Context;

import java.io.IOException;

public class Downloader implements IDownloader {
    private boolean downloading = false;
    private boolean stopping = false;
    protected Context context;
    protected Exception error;
    protected IDownloadListener downloadListener;

    public Downloader(Context context) {
        this.context = context;
    }

    public void setDownloadListener(IDownloadListener listener) {
        downloadListener = listener;
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public long getDownloadSize() {
        // The base class reports zero for both sizes; subclasses supply real values.
        return 0;
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public void start() throws IOException {
        // The guard holds only after a subclass has called onDownloadStart; until then a second
        // start also reaches doStart.
        if (isDownloading()) {
            return;
        }
        // A new attempt is not stopping, even after an earlier stop.
        stopping = false;
        handleBeforeDownload();
        doStart();
    }

    protected void handleBeforeDownload() {

    }

    protected void handleDownload() throws IOException {

    }

    protected void doStart() throws IOException {

    }

    protected void onDownloadStart() {
        downloading = true;
        if (downloadListener != null) {
            downloadListener.onStart(this);
        }
    }

    protected void onDownloadProgress(long size, long progress) {
        if (downloadListener != null) {
            downloadListener.onProgress(this, size, progress);
        }
    }

    /**
     * Neither success nor failure clears the downloading flag; only onDownloadStop does.
     */
    protected void onDownloadSuccess() {
        if (downloadListener != null) {
            downloadListener.onSuccess(this);
        }
    }

    protected void onDownloadFail(Exception e) {
        if (downloadListener != null) {
            downloadListener.onFail(this, e);
        }
    }

    protected void onDownloadStop() {
        downloading = false;
        if (downloadListener != null) {
            downloadListener.onStop(this);
        }
    }

    @Override
    public void stop() throws IOException {
        // Set before doStop so subclass code can check isStopping while the stop is in progress.
        stopping = true;
        doStop();
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    protected void doStop() throws IOException {

    }

    @Override
    public void delete() throws IOException {
        doDelete();
    }

    protected void doDelete() throws IOException {

    }
}
