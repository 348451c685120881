// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    None,
    P2P,
    /**
     * Only three kinds are defined here; the SDK's enum also has kinds such as System and
     * ChatRoom, so valueOf with those names throws here.
     */
    Team
}
