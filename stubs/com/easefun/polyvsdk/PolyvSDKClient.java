// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyvsdk;

import android.content.Context;

import java.io.File;

/** The VOD client: the account's settings and the folder videos are downloaded to. */
public class PolyvSDKClient {
    private static final PolyvSDKClient instance = new PolyvSDKClient();

    private Context context;
    private String userId, secretKey, readToken, writeToken;
    private File downloadDir;

    public static PolyvSDKClient getInstance() {
        return instance;
    }

    public void initSetting(Context context) {
        this.context = context.getApplicationContext();
    }

    public void settingsWithUserid(String userId, String secretKey, String readToken, String writeToken) {
        this.userId = userId;
        this.secretKey = secretKey;
        this.readToken = readToken;
        this.writeToken = writeToken;
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public File getDownloadDir() {
        return downloadDir;
    }
}
