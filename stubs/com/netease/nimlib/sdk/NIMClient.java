// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the served 3.2.0 lacks members the app calls and
// talks only to NetEase's IM cloud, so this plays the service on the device.
package com.netease.nimlib.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's entry: its services, and status-bar notifications of incoming messages. */
public final class NIMClient {
    static final String CHANNEL_ID = "nim_message";
    static final String EXTRA_NOTIFY_CONTENT = "com.netease.nim.EXTRA.NOTIFY_CONTENT";
    /** The code a refused sign-in fails with. */
    static final int CODE_LOGIN_REFUSED = 400;

    private static Context sContext;
    private static Handler sHandler;
    private static final Services SERVICES = new Services();
    private static volatile boolean sNotification = false;
    private static int sNotifyId = 0;

    private NIMClient() {
    }

    /** Starts the SDK in this process: signed out, notifications off, no session open. */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sHandler = new Handler(Looper.getMainLooper());
        sNotification = false;
        SERVICES.chattingAccount = MsgService.MSG_CHATTING_ACCOUNT_NONE;
    }

    public static <T> T getService(Class<T> type) {
        // Only AuthService, MsgService and MsgServiceObserve are implemented, so asking for any
        // other service throws ClassCastException here, unlike the NetEase SDK, which serves all
        // its services.
        return type.cast(SERVICES);
    }

    public static void toggleNotification(boolean on) {
        sNotification = on;
    }

    /** The stand-in's notifications carry the session id whatever the extra type, so nothing changes. */
    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
    }

    /** Hands a message the cloud pushed to the observers, and to the status bar when allowed. */
    static void receive(final IMMessage message) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Observer<List<IMMessage>> observer : SERVICES.observers) {
                    observer.onEvent(Collections.singletonList(message));
                }
                // Only the ALL setting silences notifications here. The NetEase SDK also silences
                // messages from the account set as chatting, which this stub stores but never
                // compares.
                if (sNotification && !MsgService.MSG_CHATTING_ACCOUNT_ALL.equals(SERVICES.chattingAccount)) {
                    showNotification(message);
                }
            }
        });
    }

    private static void showNotification(IMMessage message) {
        NotificationManager manager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = sContext.getPackageManager().getLaunchIntentForPackage(sContext.getPackageName());
        if (intent != null) {
            intent.putExtra(EXTRA_NOTIFY_CONTENT, message.getSessionId());
        }
        String title = TextUtils.isEmpty(message.getFromNick()) ? message.getFromAccount() : message.getFromNick();
        Notification.Builder builder = new Notification.Builder(sContext, CHANNEL_ID)
                .setSmallIcon(sContext.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message.getContent())
                .setAutoCancel(true);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(sContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(++sNotifyId, builder.build());
    }

    private static final class Services implements AuthService, MsgService, MsgServiceObserve {
        final CopyOnWriteArrayList<Observer<List<IMMessage>>> observers = new CopyOnWriteArrayList<>();
        volatile String chattingAccount = MSG_CHATTING_ACCOUNT_NONE;

        @Override
        public void login(final LoginInfo info, final RequestCallback<LoginInfo> callback) {
            // Any non-empty account, token and app key are accepted without a server check,
            // whereas the NetEase SDK verifies them with its server.
            final boolean accepted = !TextUtils.isEmpty(info.getAccount()) && !TextUtils.isEmpty(info.getToken())
                    && !TextUtils.isEmpty(info.getAppKey());
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (accepted) {
                        callback.onSuccess(info);
                    } else {
                        callback.onFailed(CODE_LOGIN_REFUSED);
                    }
                }
            });
        }

        @Override
        public void setChattingAccount(String account, SessionTypeEnum sessionType) {
            chattingAccount = account;
        }

        @Override
        public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
            if (register) {
                observers.addIfAbsent(observer);
            } else {
                observers.remove(observer);
            }
        }
    }
}
