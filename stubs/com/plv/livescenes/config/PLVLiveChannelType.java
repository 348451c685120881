// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.plv.livescenes.config;

/** A live channel's kind: with slides (PPT) or the video alone. */
public enum PLVLiveChannelType {
    PPT,
    ALONE
}
