/*
 * Keeps a LessonEntity in step with a download run by the Downloader base class. Each hook sets
 * the lesson's status and error, saves the lesson through DatabaseHelper and then calls the base
 * hook. Before the download the status becomes WAITED, on start DOWNLOADING, on stop or failure
 * PAUSED, and on success DOWNLOADED. Sizes are read from the lesson, so they reflect the last
 * values written by progress updates.
 */
package com.lorlatia.ydw.download;

import android.content.Context;

import com.lorlatia.ydw.model.LessonEntity;

public class LessonDownloader extends Downloader {
    protected LessonEntity lesson;

    public LessonDownloader(Context context, LessonEntity lesson) {
        super(context);
        this.lesson = lesson;
    }

    public LessonEntity getLesson() {
        return lesson;
    }

    public long getFileSize() {
        return lesson.file_size;
    }

    public long getDownloadSize() {
        return lesson.download_size;
    }

    @Override
    protected void handleBeforeDownload() {
        lesson.status = DownloadStatus.WAITED.getOrigin();
        lesson.error = "";
        DatabaseHelper.save(lesson);
        // Starts the save-throttling clock, so the first progress save needs a size change or more
        // than SAVE_INTERVAL milliseconds.
        lastUpdatedAt = System.currentTimeMillis();
    }

    private long lastUpdatedAt = 0;
    private int SAVE_INTERVAL = 3000;

    /**
     * A size change is saved at once; otherwise progress is written at most every 3000 ms: after a
     * save at 10000, a call at 12000 only updates memory and a call at 13001 saves.
     */
    protected void onDownloadProgress(long file_size, long download_size) {
        boolean needSave = false;

        if(lesson.file_size!=file_size) {
            // update for the first time;
            lesson.file_size = file_size;
            needSave = true;
        }

        lesson.download_size = download_size;
        long now = System.currentTimeMillis();
        if (!needSave) {
            if (now - lastUpdatedAt > this.SAVE_INTERVAL) {
                needSave = true;
            }
        }

        if (needSave) {
            DatabaseHelper.save(lesson);
            lastUpdatedAt = now;
        }

        super.onDownloadProgress(file_size, download_size);
    }

    protected void onDownloadStart() {
        lesson.status = DownloadStatus.DOWNLOADING.getOrigin();
        lesson.error = "";
        DatabaseHelper.save(lesson);
        super.onDownloadStart();
    }

    protected void onDownloadStop() {
        lesson.status = DownloadStatus.PAUSED.getOrigin();
        DatabaseHelper.save(lesson);
        super.onDownloadStop();
    }

    protected void onDownloadFail(Exception error) {
        lesson.status = DownloadStatus.PAUSED.getOrigin();

        String message = error.getMessage();
        // Interruption and executor shutdown leave lesson.error empty instead of storing their
        // message.
        if (error instanceof InterruptedException || (message != null && message.indexOf("isShutdown") >= 0)) {
            message = "";
        }
        lesson.error = message;
        DatabaseHelper.save(lesson);
        super.onDownloadFail(error);
    }

    protected void onDownloadSuccess() {
        lesson.status = DownloadStatus.DOWNLOADED.getOrigin();
        DatabaseHelper.save(lesson);

        super.onDownloadSuccess();
    }

    protected void onDeleteSuccess() {
        // The null check lets deletion proceed for a downloader built without a lesson.
        if (lesson != null) lesson.delete();
    }
}
