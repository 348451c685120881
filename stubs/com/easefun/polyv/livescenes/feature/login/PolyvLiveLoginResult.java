// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyv.livescenes.feature.login;

import com.easefun.polyv.livescenes.config.PolyvLiveChannelType;

/** A signed-in scene's channel kind. */
public class PolyvLiveLoginResult {
    private final PolyvLiveChannelType channelType;

    public PolyvLiveLoginResult(PolyvLiveChannelType channelType) {
        this.channelType = channelType;
    }

    public PolyvLiveChannelType getChannelType() {
        return channelType;
    }
}
