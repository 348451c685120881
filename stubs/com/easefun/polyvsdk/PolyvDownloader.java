// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyvsdk;

import android.content.Context;

import com.easefun.polyvsdk.download.listener.IPolyvDownloaderProgressListener2;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderStartListener2;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderStopListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one video from the address in the system property polyv.vod.url, followed by the video
 * id, into its own folder of the client's download folder, on a background thread.
 */
public class PolyvDownloader {
    private final String vid;
    private final int bitrate;
    private IPolyvDownloaderStartListener2 startListener;
    private IPolyvDownloaderStopListener stopListener;
    private IPolyvDownloaderProgressListener2 progressListener;
    private volatile boolean stopped;

    PolyvDownloader(String vid, int bitrate) {
        this.vid = vid;
        this.bitrate = bitrate;
    }

    public void setPolyvDownloadStartListener2(IPolyvDownloaderStartListener2 listener) {
        startListener = listener;
    }

    public void setPolyvDownloadStopListener(IPolyvDownloaderStopListener listener) {
        stopListener = listener;
    }

    public void setPolyvDownloadProressListener2(IPolyvDownloaderProgressListener2 listener) {
        progressListener = listener;
    }

    public void start(Context context) {
        stopped = false;
        PolyvDownloaderManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    public void stop() {
        stopped = true;
    }

    public boolean delete() {
        stopped = true;
        File dir = getDir();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        return !dir.exists() || dir.delete();
    }

    private File getDir() {
        return new File(PolyvSDKClient.getInstance().getDownloadDir(), vid);
    }

    private void download() {
        if (stopped) {
            if (stopListener != null) {
                stopListener.onStop();
            }
            return;
        }
        if (startListener != null) {
            startListener.onStart();
        }
        try {
            String address = System.getProperty("polyv.vod.url");
            if (address == null) {
                throw new IOException("polyv.vod.url is not set");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address + "/" + vid).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            File dir = getDir();
            dir.mkdirs();
            long loaded = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, vid + ".mp4"))) {
                byte[] buffer = new byte[8192];
                int read;
                while (!stopped && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    loaded += read;
                    if (progressListener != null) {
                        progressListener.onDownload(total, loaded);
                    }
                }
            }
            if (stopped) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
            } else if (progressListener != null) {
                progressListener.onDownloadSuccess(bitrate);
            }
        } catch (IOException e) {
            if (progressListener != null) {
                progressListener.onDownloadFail(new PolyvDownloaderErrorReason(e));
            }
        }
    }
}
