/*
 * Receives the expected total and the bytes received so far during a transfer.
 */
package com.lorlatia.ydw.download;

public interface ProgressListener {
    void onProgress(long total, long downloaded);
}
