// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyvsdk;

/** Why a download failed; the cause carries the error. */
public class PolyvDownloaderErrorReason {
    private final Throwable cause;

    public PolyvDownloaderErrorReason(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "PolyvDownloaderErrorReason{cause=" + cause + "}";
    }
}
