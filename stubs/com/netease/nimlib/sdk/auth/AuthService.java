// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.RequestCallback;

/** Signs an account in. */
public interface AuthService {
    void login(LoginInfo info, RequestCallback<LoginInfo> callback);
}
