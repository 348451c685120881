// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyvsdk;

import android.content.Context;

import java.io.File;

/** The VOD client: the folder videos are downloaded to. */
public class PolyvSDKClient {
    private static final PolyvSDKClient instance = new PolyvSDKClient();

    private File downloadDir;

    public static PolyvSDKClient getInstance() {
        return instance;
    }

    /** Nothing to set up: the stand-in keeps no cloud session. */
    public void initSetting(Context context) {
    }

    /** The account is the cloud's business; the stand-in downloads from polyv.vod.url alone. */
    public void settingsWithUserid(String userId, String secretKey, String readToken, String writeToken) {
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public File getDownloadDir() {
        return downloadDir;
    }
}
