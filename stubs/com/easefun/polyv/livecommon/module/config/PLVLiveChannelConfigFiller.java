// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyv.livecommon.module.config;

/** Fills the scenes' channel config with the account. */
public class PLVLiveChannelConfigFiller {

    /** The stand-in's scene screens show what they are opened with and need no account. */
    public static void setupAccount(String userId, String appId, String appSecret) {
    }
}
