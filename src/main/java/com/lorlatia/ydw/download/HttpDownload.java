/*
 * Downloads one URL to a file, with optional resume. execute runs doExecute on the calling thread.
 * doExecute uses the continute flag and the temporary file (the save path plus ".downloaded") to
 * decide whether to ask for a byte range. download then streams the body through saveToFile, which
 * appends to the temp file and reports progress after each buffer. Only a download that reaches
 * the end of the stream without an abort is renamed to the save path, so a stopped download leaves
 * its partial temp file for a later resume. The total and downloaded counters are shared by these
 * steps for progress reporting.
 */
package com.lorlatia.ydw.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownload {
    /**
     * Size of the read buffer allocated for each transfer; a change affects only later downloads.
     */
    public int downloadBufferSize = 1024 * 4;
    ProgressListener progressListener;
    private long total, downloaded;
    /**
     * continute selects resuming from an existing temp file; aborted is set by abort and checked
     * after each read.
     */
    private boolean continute, aborted = false;
    private String url, savePath;

    public int getDownloadBufferSize() {
        return downloadBufferSize;
    }

    public void setDownloadBufferSize(int downloadBufferSize) {
        this.downloadBufferSize = downloadBufferSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String path) {
        this.savePath = path;
    }

    public void abort() {
        this.aborted = true;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }
    private void onProgress(long total, long downloaded) {
        if (progressListener != null) {
            progressListener.onProgress(total, downloaded);
        }
    }

    private void doExecute() throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)u.openConnection();
        conn.setRequestProperty("User-Agent", "Ydw App Client");
        int rc = 0;

        File file = new File(savePath);
        File tempFile = new File(file.getAbsolutePath() + ".downloaded");

        // With resume on, the temp file's length becomes the starting count and the Range header
        // asks only for the rest: a 1000-byte temp file sends "bytes=1000-".
        if (continute) {
            if (tempFile.exists()) {
                downloaded = tempFile.length();
                conn.setRequestProperty("RANGE", String.format("bytes=%d-", downloaded));
            }
        } else {
            downloaded = 0;
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        rc = conn.getResponseCode();
        if (rc == HttpURLConnection.HTTP_PARTIAL) {
            // A partial reply's length covers only the remaining bytes, so the total adds what is
            // already on disk: 4000 more plus 1000 gives 5000.
            total = conn.getContentLength() + downloaded;
            download(conn, tempFile, file);
        } else if (rc == HttpURLConnection.HTTP_OK) {
            // The server sent the whole file, so a partial temp file must not be appended to
            downloaded = 0;
            if (tempFile.exists()) {
                tempFile.delete();
            }
            total = conn.getContentLength();
            download(conn, tempFile, file);
        }  else {
            // Any other answer, a redirect that was not followed among them, brings no file.
            String msg = conn.getResponseMessage();
            throw new IOException(msg);
        }
    }

    private void download(HttpURLConnection conn, File tempFile, File saveFile) throws IOException {
        InputStream in = conn.getInputStream();
        try {
            if (!tempFile.exists()) {
                if (!tempFile.createNewFile()) {
                    Log.e("DOWNLOAD","can not create temp file" + tempFile.getAbsolutePath());
                }
            }

            saveToFile(in, tempFile);
            // The rename happens only after a run without an abort; if the temp file is still
            // there afterwards, it is deleted.
            if (!aborted) {
                tempFile.renameTo(saveFile);

                if(tempFile.exists()) tempFile.delete();
            }
        } finally {
            in.close();
        }
    }

    private void saveToFile(InputStream in, File saveFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(saveFile, true);

        try {
            onProgress(total, downloaded);
            byte[] buffer = new byte[this.downloadBufferSize];
            int r = 0;

            // Stops at the end of the stream or once aborted; after an abort, the bytes just read
            // are not written.
            while ((r = in.read(buffer)) > 0 && !aborted ) {
                fos.write(buffer, 0, r);
                downloaded += r;
                onProgress(total, downloaded);
            }
        } finally {
            in.close();
            fos.close();
        }
    }

    public boolean isContinute() {
        return continute;
    }

    public void setContinute(boolean continute) {
        this.continute = continute;
    }

    /**
     * Clears a previous abort so the same instance can be run again.
     */
    public void execute() throws IOException {
        aborted = false;
        doExecute();
    }

}
