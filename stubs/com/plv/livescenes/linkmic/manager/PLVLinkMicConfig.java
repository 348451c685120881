// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.plv.livescenes.linkmic.manager;

import com.plv.livescenes.config.PLVLiveChannelType;

/** The channel kind the scenes are set up for. */
public class PLVLinkMicConfig {
    private static final PLVLinkMicConfig instance = new PLVLinkMicConfig();
    private volatile PLVLiveChannelType liveChannelType = PLVLiveChannelType.PPT;

    public static PLVLinkMicConfig getInstance() {
        return instance;
    }

    public void setLiveChannelType(PLVLiveChannelType liveChannelType) {
        this.liveChannelType = liveChannelType;
    }

    public PLVLiveChannelType getLiveChannelType() {
        return liveChannelType;
    }
}
