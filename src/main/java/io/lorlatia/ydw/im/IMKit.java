/*
 * Wraps the IM SDK in one process-wide instance. init must run first: it initialises the SDK and
 * registers a single observer for received messages. At each event the observer reads whatever
 * listener is current and hands it the batch; while no listener is set, the batch is dropped.
 * login packs the uid, token and appkey into the SDK's login info and passes each outcome to the
 * caller's Callback unchanged. The pause and resume hooks keep no state.
 */
package io.lorlatia.ydw.im;

import android.content.Context;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

/**
 * The app's entry to the IM SDK: sets it up, signs in and hands incoming messages to one listener.
 */
public class IMKit {
    private static final IMKit instance = new IMKit();

    public static IMKit getInstance() {
        return instance;
    }

    private IMListener listener;

    private final Observer<List<IMMessage>> incomingMessageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // The field is copied into a local, so the null check and the call use the same
            // listener even if setListener runs in between.
            IMListener listener = IMKit.this.listener;
            if (listener != null) {
                listener.onMessages(messages);
            }
        }
    };

    public void init(Context context) {
        NIMClient.init(context);
        // The true flag registers incomingMessageObserver; nothing here unregisters it.
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
    }

    public void setListener(IMListener listener) {
        this.listener = listener;
    }

    /**
     * callback must not be null, because every SDK outcome calls it without a check.
     */
    public void login(String uid, String token, String appkey, final Callback<Object> callback) {
        NIMClient.getService(AuthService.class).login(new LoginInfo(uid, token, appkey), new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                callback.onSuccess(loginInfo);
            }

            @Override
            public void onFailed(int code) {
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable throwable) {
                callback.onException(throwable);
            }
        });
    }

    /**
     * The page's pause and resume; IMMgr itself tells the SDK which session is open, so nothing
     * else changes here.
     */
    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }
}
