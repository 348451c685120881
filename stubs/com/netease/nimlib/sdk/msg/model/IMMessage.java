// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/** One message as the service delivers it. */
public interface IMMessage {
    String getSessionId();

    SessionTypeEnum getSessionType();

    String getFromAccount();

    String getFromNick();

    int getFromClientType();

    long getServerId();

    /**
     * This returns a String here, unlike the SDK's IMMessage, which returns a MsgTypeEnum.
     */
    String getMsgType();

    String getContent();
}
