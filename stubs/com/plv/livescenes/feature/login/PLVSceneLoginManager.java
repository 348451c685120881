// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.plv.livescenes.feature.login;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easefun.polyv.livescenes.config.PolyvLiveChannelType;
import com.easefun.polyv.livescenes.feature.login.PolyvLiveLoginResult;
import com.easefun.polyv.livescenes.feature.login.PolyvPlaybackLoginResult;
import com.plv.livescenes.linkmic.manager.PLVLinkMicConfig;

/**
 * Signs in to a live or playback scene: it succeeds when the app id, secret, user id and channel
 * id are all given, on the main thread, with the channel kind the scenes are set up for.
 */
public class PLVSceneLoginManager implements IPLVSceneLoginManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void loginLive(String appId, String appSecret, String userId, String channelId,
                          OnLoginListener<PolyvLiveLoginResult> listener) {
        answer(check(appId, appSecret, userId, channelId), listener, new PolyvLiveLoginResult(channelType()));
    }

    public void loginPlayback(String appId, String appSecret, String userId, String channelId, String vid,
                              OnLoginListener<PolyvPlaybackLoginResult> listener) {
        // The vid argument is ignored and no request is made; only empty fields fail. The Polyv
        // SDK instead checks the account and channel with its cloud, and the channel kind here
        // comes from PLVLinkMicConfig.
        answer(check(appId, appSecret, userId, channelId), listener, new PolyvPlaybackLoginResult(channelType()));
    }

    private <T> void answer(final String error, final OnLoginListener<T> listener, final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onLoginFailed(error, new IllegalArgumentException(error));
                } else {
                    listener.onLoginSuccess(result);
                }
            }
        });
    }

    private static String check(String appId, String appSecret, String userId, String channelId) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(userId)) {
            return "登录失败：账号信息不完整";
        }
        return TextUtils.isEmpty(channelId) ? "登录失败：频道号为空" : null;
    }

    private static PolyvLiveChannelType channelType() {
        return PolyvLiveChannelType.valueOf(PLVLinkMicConfig.getInstance().getLiveChannelType().name());
    }
}
