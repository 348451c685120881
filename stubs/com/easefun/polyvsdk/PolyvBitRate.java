// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyvsdk;

/** A video's definition; ziDong lets the player choose. */
public enum PolyvBitRate {
    /**
     * Only the automatic level exists in this stub. The Polyv SDK's enum also has fixed
     * definitions.
     */
    ziDong(0);

    private final int num;

    PolyvBitRate(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
