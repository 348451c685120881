/*
 * Downloads one lesson's video for offline use through the Polyv SDK and maps the SDK's callbacks
 * onto the LessonDownloader hooks. The constructor makes sure the SDK is set up and fetches a
 * downloader for the lesson's video id at the automatic bitrate. doStart attaches the start, stop
 * and progress listeners before starting that downloader. Deletion removes the SDK's record, then
 * clears the lesson's folder on a shared background thread. Failure messages that begin with a
 * known network-related prefix are replaced by one generic message.
 */
package io.lorlatia.ydw.play.polyv;

import android.content.Context;

import com.activeandroid.app.Application;
import com.activeandroid.util.Log;
import com.easefun.polyvsdk.PolyvBitRate;
import com.easefun.polyvsdk.PolyvDownloader;
import com.easefun.polyvsdk.PolyvDownloaderErrorReason;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderProgressListener2;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderStartListener2;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderStopListener;
import com.lorlatia.ydw.download.FileHelper;
import com.lorlatia.ydw.download.LessonDownloader;
import com.lorlatia.ydw.model.LessonEntity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LessonPolyvDownloader extends LessonDownloader {

    /**
     * Bitrate number of PolyvBitRate.ziDong; the same value is used when clearing and fetching the
     * downloader, and PolyvProxy.playLocal plays at it too.
     */
    int bitrate = PolyvBitRate.ziDong.getNum();
    PolyvDownloader downloader;

    /**
     * Static, so every instance queues its folder deletions on one thread and they run one after
     * another.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    boolean deleteOnStop = false;

    public LessonPolyvDownloader(Context context, LessonEntity lessonEntity) {
        super(context, lessonEntity);

        Context ctx = context.getApplicationContext();
        // SDK setup runs only when the application context is this Application type; otherwise the
        // constructor goes on without it.
        if (ctx instanceof Application) {
            PolyvCloudApp.mustInit((Application) ctx);
        }
        // The manager entry for this video id and bitrate is cleared before the downloader for the
        // same pair is fetched.
        PolyvDownloaderManager.clearPolyvDownload(lessonEntity.video_id, bitrate);

        downloader = PolyvDownloaderManager.getPolyvDownloader(lessonEntity.video_id, bitrate);
    }

    @Override
    protected void doStart() throws IOException {
        // Reset on each start, so a later stop removes files only if the flag is set again after
        // this point.
        deleteOnStop = false;
        downloader.setPolyvDownloadStartListener2(new IPolyvDownloaderStartListener2() {
            @Override
            public void onStart() {
                onDownloadStart();
            }
        });
        downloader.setPolyvDownloadStopListener(new IPolyvDownloaderStopListener() {
            @Override
            public void onStop() {
                onDownloadStop();
                // The stop is reported first; the files are removed only when a deletion was
                // requested for this stop.
                if (deleteOnStop) {
                    handleDelete();
                }
            }
        });

        downloader.setPolyvDownloadProressListener2(new IPolyvDownloaderProgressListener2() {
            @Override
            public void onDownload(long total, long loaded) {
                // The SDK and the base class both take (total, loaded).
                onDownloadProgress(total, loaded);
            }

            @Override
            public void onDownloadSuccess(int bitrate) {
                LessonPolyvDownloader.this.onDownloadSuccess();
            }

            @Override
            public void onDownloadFail(PolyvDownloaderErrorReason errorReason) {
                String msg = errorReason.toString();
                if (errorReason.getCause() != null && errorReason.getCause().getMessage() != null) {
                    msg = errorReason.getCause().getMessage();
                }

                // Known network-related failures get a generic retry message
                for (String p : errorMessagePatterns) {
                    // The prefix must sit at the very start: "Read error: timeout" becomes the
                    // generic message, while "Socket Read error" is passed on unchanged.
                    if (msg.indexOf(p) == 0) {
                        msg = "网络错误请重新下载";
                        break;
                    }
                }

                LessonPolyvDownloader.this.onDownloadFail(new Exception(msg));
            }
        });

        downloader.start(context);
    }

    private void handleDelete() {
        // The SDK's delete result is only logged; the folder clean-up and the success report below
        // run either way.
        boolean rs = downloader.delete();
        Log.i("Delete:" + (rs ? "true" : "false"));

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteDir();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        });

        // Reported right after queueing, so the folder may still exist when success is heard.
        onDeleteSuccess();
    }

    private void deleteDir() {
        PolyvSDKClient client = PolyvSDKClient.getInstance();
        File dir = client.getDownloadDir();
        dir = new File(dir, lesson.video_id);
        if (dir.exists()) {
            boolean rs = FileHelper.deleteDir(dir);
            Log.i(dir.getAbsolutePath() + "Delete:" + (rs ? "true" : "false"));
        } else {
            // Fall back to the /sdcard alias of the same path
            String dirPath = dir.getAbsolutePath();
            // For example ".../emulated/0/Android/data/x/polyv/abc" becomes
            // "/sdcard/Android/data/x/polyv/abc"; a path without "/Android" is left alone.
            int index = dirPath.indexOf("/Android");
            if (index >= 0) {
                dirPath = "/sdcard" + dirPath.substring(index);
                dir = new File(dirPath);
                if (dir.exists()) {
                    FileHelper.deleteDir(dir);
                }
            }
        }
    }

    @Override
    protected void doDelete() throws IOException {
        // A running download is stopped first, then the files are removed here directly rather
        // than through the stop listener.
        if (isDownloading()) {
            stop();
        }
        handleDelete();
    }

    @Override
    protected void doStop() throws IOException {
        downloader.stop();
    }

    static final String[] errorMessagePatterns = new String[]{"get video info ", "zip file download error", "Read error"};
}
