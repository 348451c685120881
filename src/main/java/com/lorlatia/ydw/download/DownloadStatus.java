/*
 * Download states with the ints stored in the database; code compares these numbers with < and >,
 * so their order matters.
 */
package com.lorlatia.ydw.download;

public enum DownloadStatus {
    NONE(0),
    PAUSED(1),
    WAITED(2),
    DOWNLOADING(3),
    DOWNLOADED(4)
    ;

    private int origin;

    DownloadStatus(int origin) {
        this.origin = origin;
    }

    public int getOrigin() {
        return origin;
    }
}
