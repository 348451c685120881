/*
 * Cordova plugin that starts live and recorded video through PolyvProxy. Credentials from init and
 * the viewer id and name from setViewer or setViewer2 go into static PolyvCloudApp fields. The
 * viewer id, name and marquee text are also kept on this instance and copied onto each new proxy,
 * so they must be set before playLive or playVideo. Each execute call first makes sure the Polyv
 * app is initialized, even for actions it then rejects.
 */
package com.lorlatia.ydw;

import io.lorlatia.ydw.play.polyv.PolyvCloudApp;
import io.lorlatia.ydw.play.polyv.PolyvProxy;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class PolyvMgr extends CordovaPlugin {
    private String viewerId;
    private String viewerName;
    private String viewerAvatar;
    private String marqueeName;

    public PolyvMgr() {
    }

    public void init() {
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        YDWApplication.getInstance().requireInitPolyvApp();
        if (action.equalsIgnoreCase("init")) {
            String userId = args.getString(0);
            String appId = args.getString(1);
            String appSecret = args.getString(2);
            // The arguments arrive in the order userId, appId, appSecret; getString throws a
            // JSONException if any of them is missing.
            this.init(userId, appId, appSecret);
        } else if (action.equalsIgnoreCase("setViewer")) {
            String viewerId = args.optString(0);
            String viewerName = args.optString(1);
            // This plain variant uses the viewer name as the marquee text and leaves the avatar
            // empty.
            this.setViewer(viewerId, viewerName, viewerName, "");
        } else if (action.equalsIgnoreCase("setViewer2")) {
            JSONObject options = args.optJSONObject(0);
            this.setViewer(options.optString("viewerId"), options.optString("viewerName"), options.optString("marqueeName"), options.optString("viewerAvatar"));
        } else if (action.equalsIgnoreCase("playLive")) {
            String channelId = args.getString(0);
            this.playLive(channelId, args.optJSONObject(1));
        } else if (action.equalsIgnoreCase("playVideo")) {
            String vid = args.getString(0);
            // A null second argument means there is no room id, and the proxy then gets a null
            // channelId.
            String roomId = args.isNull(1) ? null : args.getString(1);
            this.playback(vid, roomId, args.optJSONObject(2));
        } else {
            return false;
        }
        return true;
    }

    public void init(String userId, String appId, String appSecret) {
        PolyvCloudApp.appId = appId;
        PolyvCloudApp.userId = userId;
        PolyvCloudApp.appSecret = appSecret;
    }

    @Override
    protected void pluginInitialize() {
        // The statics outlive any one plugin instance, so viewers left from earlier use are
        // cleared here.
        PolyvCloudApp.viewerId = "";
        PolyvCloudApp.viewerName = "";
    }

    public void playLive(String channelId, JSONObject options) {
        PolyvProxy proxy = new PolyvProxy(this.cordova.getActivity());
        proxy.channelId = channelId;
        proxy.isPlayback = false;
        proxy.viewerId = this.viewerId;
        proxy.viewerName = this.viewerName;
        // marqueeName is static on PolyvProxy, so the value set here applies to every proxy, not
        // just this one.
        PolyvProxy.marqueeName = this.marqueeName;
        if (options != null) {
            // The key teacher fills teacherName, title fills courseName and subtitle fills
            // lessonName; absent keys become empty strings.
            JSONObject lesson = options.optJSONObject("lesson");
            if (lesson != null) {
                proxy.teacherName = lesson.optString("teacher");
                proxy.courseName = lesson.optString("title");
                proxy.lessonName = lesson.optString("subtitle");
            }
        }
        proxy.isParticipant = true;
        proxy.playLive();
    }

    /**
     * The instance copies feed new proxies. Only the id and name go to PolyvCloudApp, where the
     * crash report in YDWApplication reads them.
     */
    public void setViewer(String viewerId, String viewerName, String marqueeName, String avatar) {
        this.viewerId = viewerId;
        this.viewerName = viewerName;
        this.marqueeName = marqueeName;
        this.viewerAvatar = avatar;
        PolyvCloudApp.viewerId = viewerId;
        PolyvCloudApp.viewerName = viewerName;
    }

    public void playback(String vid, String roomId, JSONObject options) {
        PolyvProxy proxy = new PolyvProxy(this.cordova.getActivity());
        proxy.vid = vid;
        // For a replay, the room id is passed as the channel id alongside the video id.
        proxy.channelId = roomId;
        proxy.isPlayback = true;
        proxy.viewerId = this.viewerId;
        proxy.viewerName = this.viewerName;
        PolyvProxy.marqueeName = this.marqueeName;
        if (options != null) {
            JSONObject lesson = options.optJSONObject("lesson");
            if (lesson != null) {
                proxy.teacherName = lesson.optString("teacher");
                proxy.courseName = lesson.optString("title");
                proxy.lessonName = lesson.optString("subtitle");
            }
        }
        proxy.isParticipant = true;
        proxy.playback();
    }
}
