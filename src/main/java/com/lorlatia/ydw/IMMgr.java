/*
 * Cordova plugin that links the NIM messaging SDK to JavaScript. execute handles login, a
 * long-lived message channel and app-icon badge updates. Incoming messages reach the IMListener
 * that onStart registers with IMKit. Each batch is turned into JSON and pushed to the stored
 * channel callback, which is kept open so every batch goes to the same JavaScript handler. Badge
 * counts go either to a launcher content provider or to a numbered notification, depending on the
 * device brand.
 */
package com.lorlatia.ydw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.NotificationExtraTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import io.lorlatia.ydw.R;
import io.lorlatia.ydw.im.Callback;
import io.lorlatia.ydw.im.IMKit;
import io.lorlatia.ydw.im.IMListener;

import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMMgr extends CordovaPlugin {
    /**
     * Set only by the messageChannel action; until then, incoming messages are dropped.
     */
    private CallbackContext messageChannel;
    /**
     * Receives message batches from IMKit once initIMKit has registered it.
     */
    private IMListener mListener = new IMListener() {
        @Override
        public void onMessages(List<IMMessage> messages) {
            if (messageChannel != null) {
                JSONArray array = new JSONArray();
                try {
                    // Each message becomes an object of eight fields; a JSONException ends the
                    // loop early, and the objects built so far are still sent below.
                    for (IMMessage message : messages) {
                        JSONObject json = new JSONObject();
                        json.put("sessionId", message.getSessionId());
                        json.put("sessionType", message.getSessionType());
                        json.put("fromAccount", message.getFromAccount());
                        json.put("fromNick", message.getFromNick());
                        json.put("fromClientType", message.getFromClientType());
                        json.put("serverId", message.getServerId());
                        json.put("msgType", message.getMsgType());
                        json.put("content", message.getContent());
                        array.put(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, array);
                // Keeping the callback lets this channel deliver later batches; without it Cordova
                // would release the callback after the first send.
                result.setKeepCallback(true);
                messageChannel.sendPluginResult(result);
            }
        }
    };

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Expects data[0] to be an object holding an "im" object with uid, token and appkey;
        // without "im" no login runs and the callback gets no reply, though the action still
        // counts as handled.
        if (action.equalsIgnoreCase("login")) {
            JSONObject json = data.getJSONObject(0);
            if (json.has("im")) {
                this.login(json.optJSONObject("im"), callbackContext);
            }
            return true;
        } else if (action.equalsIgnoreCase("messageChannel")) {
            this.messageChannel = callbackContext;
            return true;
        } else if(action.equalsIgnoreCase("setBadgeNumber")) {
            // A missing or non-numeric first argument gives optInt's default of 0.
            this.setBadgeNumber(data.optInt(0));
            return true;
        }
        // Returning false makes Cordova report the action as unknown.
        return false;
    }

    /**
     * Builds a new Gson on every call, skips final, transient and static fields, and pretty-prints
     * the output.
     */
    public static String toJson(Object obj) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
        Gson gson = builder.setPrettyPrinting().create();
        return gson.toJson(obj);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the listener and status-bar config are applied again each time
        // the activity returns.
        initIMKit();
    }

    protected void initIMKit() {
        IMKit.getInstance().setListener(mListener);
        // 设置状态栏消息提醒
        StatusBarNotificationConfig config = new StatusBarNotificationConfig();
        config.notificationExtraType = NotificationExtraTypeEnum.MESSAGE;
        NIMClient.updateStatusBarNotificationConfig(config);
    }

    /**
     * 登录
     *
     * @param json
     * @param callbackContext
     */
    public void login(JSONObject json, final CallbackContext callbackContext) {
        // The uid is passed to IMKit as the account; missing keys become empty strings through
        // optString.
        String channel = json.optString("uid");
        String token = json.optString("token");
        String appkey = json.optString("appkey");
        IMKit.getInstance().login(channel, token, appkey, new Callback<Object>() {
            @Override
            public void onSuccess(Object o) {
                // Status-bar notifications are switched on only after a successful login.
                NIMClient.toggleNotification(true);
                callbackContext.success();
            }

            @Override
            public void onFailed(int i) {
                // Failures reach JavaScript as the numeric code, exceptions as their message text.
                callbackContext.error(i);
            }

            @Override
            public void onException(Throwable throwable) {
                callbackContext.error(throwable.getMessage());
            }
        });
    }

    public void logout(CallbackContext callbackContext) {
    }
    public void setHuaweiBadgeNumber(int badgenumber) {
        String packageName = webView.getContext().getPackageName();
        Bundle bundle = new Bundle();
        bundle.putString("package", packageName); //包名
        bundle.putString("class", webView.getContext().getClass().getName()); //包名+启动页
        bundle.putInt("badgenumber", badgenumber); //角标
        // Asks a launcher content provider to set the count for this package; where no such
        // provider exists the call throws, and setBadgeNumber ignores that.
        webView.getContext().getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
    }

    private Context getContext() {
        return this.webView.getContext();
    }

    public void setXiaomiBadgeNumber(int badgenumber) {
        // Below Android 8.0 nothing is done, because notification channels do not exist there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("badge_channel", "未读消息", NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = new Notification.Builder(
                    getContext(), "badge_channel")
                    .setSmallIcon(R.drawable.ydw_logo)
                    .setContentTitle("您有未读消息")
                    .setContentText("您有未读消息")
                    .setNumber(badgenumber)
                    .build();
            pushNotification(notification);
        }
    }

    /**
     * Counter mixed into notification ids; it starts at 1 and is incremented before each use.
     */
    int notifyId = 1;

    int getNextId() {
        notifyId++;
        // Milliseconds modulo Integer.MAX_VALUE, then divided down to seconds, stay under about
        // 2.15 million and fit an int; e.g. 1,500,000,000 ms gives 1,500,000, and adding notifyId
        // 2 on the first call gives id 1,500,002.
        long time = new Date().getTime() % Integer.MAX_VALUE / 1000;
        return (int) time + notifyId;
    }

    private NotificationManager manager;
    private void pushNotification(Notification notification) {
        manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A distinct id means the earlier notifications are kept rather than replaced.
        manager.notify(getNextId(), notification);
    }

    /**
     * 设置角标数字
     *
     * @param badgenumber
     */
    public void setBadgeNumber(int badgenumber) {
        try {
            // The brand checks run in order; on other brands nothing happens, and an exception
            // from either path is ignored.
            if (AppHelper.isHuaWei()) {
                setHuaweiBadgeNumber(badgenumber);
            } else if (AppHelper.isXiaomi()) {
                setXiaomiBadgeNumber(badgenumber);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        IMKit.getInstance().onPause(multitasking);
        // Clearing the chatting account while paused lets the SDK post message notifications in
        // the background.
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        IMKit.getInstance().onResume(multitasking);
        // Setting "all" as the chatting account while resumed stops the SDK's status-bar alerts
        // for every session.
        NIMClient.getService(MsgService.class).setChattingAccount("all", SessionTypeEnum.None);
    }
}
