// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk.auth;

/** An account's sign-in: its id, token and the app key. */
public class LoginInfo {
    private final String account;
    private final String token;
    private final String appKey;

    public LoginInfo(String account, String token, String appKey) {
        this.account = account;
        this.token = token;
        this.appKey = appKey;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public String getAppKey() {
        return appKey;
    }
}
