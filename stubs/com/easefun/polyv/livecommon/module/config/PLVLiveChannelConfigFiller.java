// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyv.livecommon.module.config;

/** The account the scenes open channels with. */
public class PLVLiveChannelConfigFiller {
    private static String userId, appId, appSecret;

    public static void setupAccount(String userId, String appId, String appSecret) {
        PLVLiveChannelConfigFiller.userId = userId;
        PLVLiveChannelConfigFiller.appId = appId;
        PLVLiveChannelConfigFiller.appSecret = appSecret;
    }
}
