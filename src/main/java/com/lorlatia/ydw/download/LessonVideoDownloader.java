/*
 * Downloads a lesson's video with HttpDownload on the DownloadManager executor. doStart queues
 * startDownload. startDownload marks the lesson downloading, runs the transfer with resume enabled
 * and then picks exactly one of the stop, success or fail callbacks. doStop aborts the running
 * HttpDownload, and doDelete stops it, removes the saved file and deletes the lesson.
 */
package com.lorlatia.ydw.download;

import android.content.Context;

import com.lorlatia.ydw.model.LessonEntity;

import java.io.File;
import java.io.IOException;

public class LessonVideoDownloader extends LessonDownloader {

    public LessonVideoDownloader(Context context, LessonEntity lesson) {
        super(context, lesson);
    }

    HttpDownload downloader;

    protected void doStart() throws IOException {
        DownloadManager.getInstance().getExecutor().execute(
                new Runnable (){
                    @Override
                    public void run() {
                        startDownload();
                    }
                });
    }

    protected void startDownload() {
        Exception error = null;

        try {
            this.error = null;
            onDownloadStart();
            httpDownload();
        } catch (Exception e) {
            error = e;
            this.error = e;
        } finally {
            downloader = null;

            // An aborted HttpDownload returns without an exception, so a stop is told apart from
            // success only through isStopping.
            if(error==null) {
                if (isStopping()) {
                    onDownloadStop();
                } else {
                    onDownloadSuccess();
                }
            } else {

                onDownloadFail(error);
            }
        }
    }

    protected void httpDownload() throws  IOException{
        downloader = new HttpDownload();
        downloader.setContinute(true);
        downloader.setUrl(lesson.video_url);

        File saveTo = getSavePath();
        downloader.setSavePath(saveTo.getAbsolutePath());
        downloader.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(long total, long downloaded) {
                onDownloadProgress(total, downloaded);
            }
        });
        downloader.execute();

        // Set only after execute returns normally, which also happens after an abort.
        lesson.native_url = saveTo.getAbsolutePath();
    }

    protected void doStop() throws IOException {
        // Read into a local because the worker thread sets the field to null when it finishes.
        HttpDownload downloader = this.downloader;
        if(downloader!=null) {
            downloader.abort();
        }
    }

    protected void doDelete() throws IOException {
        doStop();
        File savePath = getSavePath();

        if (savePath.exists()) {
            savePath.delete();
        }

        onDeleteSuccess();
    }

    public File getSavePath() {
        return DatabaseHelper.resolveFilePath(lesson);
    }
}
