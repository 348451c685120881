// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.json.JSONObject;

/** The cloud's side of the stand-in: pushes one message to this device. */
public final class NimServer {
    private NimServer() {
    }

    /** fields: sessionId, sessionType, fromAccount, fromNick, fromClientType, serverId, msgType, content. */
    public static void deliver(final JSONObject fields) {
        NIMClient.receive(new IMMessage() {
            public String getSessionId() {
                return fields.optString("sessionId");
            }

            public SessionTypeEnum getSessionType() {
                return SessionTypeEnum.valueOf(fields.optString("sessionType", "P2P"));
            }

            public String getFromAccount() {
                return fields.optString("fromAccount");
            }

            public String getFromNick() {
                return fields.optString("fromNick");
            }

            public int getFromClientType() {
                return fields.optInt("fromClientType");
            }

            public long getServerId() {
                return fields.optLong("serverId");
            }

            public String getMsgType() {
                return fields.optString("msgType", "text");
            }

            public String getContent() {
                return fields.optString("content");
            }
        });
    }
}
