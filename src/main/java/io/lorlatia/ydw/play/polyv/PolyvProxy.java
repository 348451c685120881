/*
 * Opens Polyv live, playback or offline video screens for a lesson from a given Activity. The
 * caller fills the public fields (channel, video id, names, viewer details) and then calls one
 * entry point. Live and playback first log in asynchronously with the account values from
 * PolyvCloudApp; only on success do they record the channel type and start the cloud-class
 * activity. Each launch copies the course, lesson, teacher and marquee names plus a status label
 * into PlayScene's static fields before opening the screen. Login failures are shown as a long
 * toast.
 */
package io.lorlatia.ydw.play.polyv;

import android.app.Activity;

import com.easefun.polyv.livecloudclass.scenes.PLVLCCloudClassActivity;
import com.easefun.polyv.livecommon.module.config.PLVLiveChannelConfigFiller;
import com.easefun.polyv.livescenes.config.PolyvLiveChannelType;
import com.easefun.polyv.livescenes.feature.login.PolyvLiveLoginResult;
import com.easefun.polyv.livescenes.feature.login.PolyvPlaybackLoginResult;
import com.easefun.polyvsdk.PolyvBitRate;
import com.easefun.polyvsdk.activity.PolyvPlayerActivity;
import com.lorlatia.ydw.PlayScene;
import com.plv.livescenes.config.PLVLiveChannelType;
import com.plv.livescenes.feature.login.IPLVSceneLoginManager;
import com.plv.livescenes.feature.login.PLVSceneLoginManager;
import com.plv.livescenes.linkmic.manager.PLVLinkMicConfig;
import com.plv.thirdpart.blankj.utilcode.util.ToastUtils;

public class PolyvProxy {

    private Activity activity;

    public PolyvProxy(Activity activity) {
        this.activity = activity;
    }

    public String channelId, vid;
    public String courseName, lessonName, teacherName;
    /**
     * Default channel type; after a successful login it is replaced by the type the login result
     * reports.
     */
    public PolyvLiveChannelType liveChannelType = PolyvLiveChannelType.PPT;
    /**
     * Passed to the playback screen; stays PLAYBACK unless setVideoListTypeVOD is called before
     * playback.
     */
    public int videoListType = PolyvPlaybackListType.PLAYBACK;
    /**
     * Static, so one value is shared by every proxy and copied into PlayScene by each launch.
     */
    public static String marqueeName;

    public boolean isPlayback, isParticipant;
    public String viewerId, viewerName, viewerAvatar;

    public interface PolyvPlaybackListType {
        int PLAYBACK = 0;
        int VOD = 1;
    }

    /**
     * 将点播方式设置为，使用点播回放方式
     */
    public void setVideoListTypeVOD() {
        videoListType = PolyvPlaybackListType.VOD;
    }

    public void playLive() {
        PolyvCloudApp.mustInit(activity.getApplication());
        new PLVSceneLoginManager().loginLive(
                PolyvCloudApp.appId,
                PolyvCloudApp.appSecret,
                PolyvCloudApp.userId,
                channelId,
                new IPLVSceneLoginManager.OnLoginListener<PolyvLiveLoginResult>() {
                    @Override
                    public void onLoginSuccess(PolyvLiveLoginResult polyvLiveLoginResult) {
                        // The account is handed to the channel config only after login succeeds,
                        // just before the screen is launched.
                        PLVLiveChannelConfigFiller.setupAccount(PolyvCloudApp.userId, PolyvCloudApp.appId, PolyvCloudApp.appSecret);
                        liveChannelType = polyvLiveLoginResult.getChannelType();
                        launchLive();
                    }

                    @Override
                    public void onLoginFailed(String errorMessage, Throwable throwable) {
                        handleFail(errorMessage, throwable);
                    }
                });
    }

    /**
     * 回放
     */
    public void playback() {
        PolyvCloudApp.mustInit(activity.getApplication());
        // Playback sets the link-mic channel type to ALONE before logging in.
        PLVLinkMicConfig.getInstance().setLiveChannelType(PLVLiveChannelType.ALONE);
        new PLVSceneLoginManager().loginPlayback(
                PolyvCloudApp.appId,
                PolyvCloudApp.appSecret,
                PolyvCloudApp.userId,
                channelId,
                vid,
                new IPLVSceneLoginManager.OnLoginListener<PolyvPlaybackLoginResult>() {
                    @Override
                    public void onLoginSuccess(PolyvPlaybackLoginResult polyvPlaybackLoginResult) {
                        PLVLiveChannelConfigFiller.setupAccount(PolyvCloudApp.userId, PolyvCloudApp.appId, PolyvCloudApp.appSecret);
                        liveChannelType = polyvPlaybackLoginResult.getChannelType();
                        launchPlayback();
                    }

                    @Override
                    public void onLoginFailed(String errorMessage, Throwable throwable) {
                        handleFail(errorMessage, throwable);
                    }
                });
    }

    private void initScene(String status) {
        PlayScene.courseName = courseName;
        PlayScene.lessonName = lessonName;
        PlayScene.teacherName = teacherName;
        PlayScene.marqueeName = marqueeName;
        // PlayScene fields are static, so the latest launch decides what every reader of them
        // sees.
        PlayScene.status = status;
    }

    // 直播
    private void launchLive() {
        PolyvCloudApp.mustInit(activity.getApplication());
        initScene("直播中");
        PLVLCCloudClassActivity.launchLive(activity, channelId, liveChannelType, viewerId, viewerName, viewerAvatar);
    }

    // 回放
    private void launchPlayback() {
        PolyvCloudApp.mustInit(activity.getApplication());
        initScene("回放中");
        PLVLCCloudClassActivity.launchPlayback(activity, channelId, liveChannelType, vid, viewerId, viewerName, viewerAvatar, videoListType);
    }

    public void handleFail(String msg, Throwable throwable) {
        // Only the message is shown; the throwable is not used.
        ToastUtils.showLong(msg);
    }

    /**
     * 离线播放接口
     */
    public void playLocal() {
        PolyvCloudApp.mustInit(activity.getApplication());
        initScene("离线播放");
        // Matches the bitrate LessonPolyvDownloader downloads with.
        int bitrate = PolyvBitRate.ziDong.getNum(); // 清晰度
        boolean nativeMediaPlayer = true;
        PolyvPlayerActivity.intentTo(activity, PolyvPlayerActivity.PlayMode.portrait, vid, bitrate, true, nativeMediaPlayer);
    }

    public void errorStatus(Throwable throwable) { }
}
