/*
 * Sets up the Polyv live, video-on-demand and download SDKs once per process, using the account
 * values held in its static fields. mustInit is the guarded entry point used by the downloader and
 * by PolyvProxy. create runs live, video and download setup in that order and only then marks the
 * state as initialised.
 */
package io.lorlatia.ydw.play.polyv;

import android.app.Application;
import android.content.Context;

import com.easefun.polyv.livecommon.module.config.PLVLiveSDKConfig;
import com.easefun.polyvsdk.PolyvDownloaderManager;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.lorlatia.ydw.YdwUserClient;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class PolyvCloudApp {

    private static final String TAG = "PolyvCloudClassApp";

    private static AtomicBoolean inited = new AtomicBoolean(false);

    public static boolean isInited() {
        return inited.get();
    }

    public static synchronized void mustInit(Application app) {
        // The check runs under the class lock, so two threads cannot both run create; if create
        // throws, the flag stays false and the next call tries again.
        if (!isInited()) {
            create(app);
        }
    }

    /**
     * Has no guard of its own, so calling it directly repeats the whole setup.
     */
    public static synchronized void create(Application app) {
        initLive(app);
        initVideo(app);
        initDownload(app, YdwUserClient.getShareInstance().getDownloadDir());
        inited.set(true);
    }

    /* 初始化直播sdk */
    protected static void initLive(Application app) {
        PLVLiveSDKConfig.init(new PLVLiveSDKConfig.Parameter(app)
                .isOpenDebugLog(true) // 是否允许相应SDK的Log构建
                .isEnableHttpDns(false) // 是否开启HttpDns服务
        );
    }

    /* 设置用户信息*/
    public static String appId = "YOUR_APP_ID"; // 保利威后台的用户id，直播场景与点播场景的用户id都是这个
    private static String aeskey = "YOUR_AES_KEY"; // 自定义的用户秘钥码
    public static String appSecret = "YOUR_APP_SECRET"; // 观看私有加密频道需要AppSecret

    private static String config = ""; // 拉流方式相关配置
    public static String userId = "YOUR_USER_ID"; // 保利威后台的账号id
    public static String vodSecretKey = "YOUR_VOD_SECRET_KEY"; // 点播的访问秘钥
    public static String viewerId = ""; // 观看者自定义id
    public static String viewerName = ""; // 观看者自定义昵称
    public static String readToken = "YOUR_READ_TOKEN",
            writeToken = "YOUR_WRITE_TOKEN";
    private static String iv = "YOUR_AES_IV";

    /// 设置上述的点播信息
    protected static void initVideo(Application app) {
        PolyvSDKClient client = PolyvSDKClient.getInstance();
        client.initSetting(app); // 进行必要配置，必须
        // Hands the user id, secret key and read/write tokens declared above to the on-demand
        // client.
        client.settingsWithUserid(userId, vodSecretKey, readToken, writeToken); // 点播用户信息设置
    }

    public static void initDownload(Context context, File path) {
        /*设置同时下载个数*/
        PolyvDownloaderManager.setDownloadQueueCount(2);

        /*设置缓存地址*/
        File polyv = new File(path, "polyv");
        if(!polyv.exists()){
            polyv.mkdir();
        }
        // LessonPolyvDownloader looks under this directory for the per-video folder it deletes.
        PolyvSDKClient.getInstance().setDownloadDir(polyv);
    }
}
