// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/** Message settings: which session the user has open. */
public interface MsgService {
    /** Every session counts as open: no message shows in the status bar. */
    String MSG_CHATTING_ACCOUNT_ALL = "all";
    /** No session is open: every message may show in the status bar. */
    String MSG_CHATTING_ACCOUNT_NONE = null;

    void setChattingAccount(String account, SessionTypeEnum sessionType);
}
