/*
 * Application subclass that stores itself as a static singleton. At construction it installs a
 * crash handler that posts a JSON report of the stack trace and device details, then hands over to
 * the previous handler. onCreate initializes the user client and starts YdwService only in the
 * main process. It initializes IMKit in every process. It also makes Polyv initialization one call
 * at a time for the plugins that ask for it.
 */
package com.lorlatia.ydw;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.activeandroid.util.Log;

import io.lorlatia.ydw.im.IMKit;
import io.lorlatia.ydw.play.polyv.PolyvCloudApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class YDWApplication extends Application {
    private static YDWApplication _instance;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String PROCESS_NAME = "io.lorlatia.ydw";

    /**
     * Set in the constructor, so getInstance works before onCreate, as isAppMainProcess relies on.
     */
    public YDWApplication() {
        _instance = this;
        // The previous default handler is kept and called after the report, so the process ends.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in every process, before the main-process check.
        YdwUserClient.getShareInstance().init(this);
        Log.setEnabled(true);
        Log.i("YDWApplication onCreate");
        boolean isMainProcess = isAppMainProcess();
        if (isMainProcess) {
            Log.i("isAppMainProcess: " + true);
            this.init();
        } else {
            Log.i("isAppMainProcess: " + false);
        }

        try {
            // IMKit is set up in all processes, not only the main one; a failure is printed and
            // startup goes on.
            IMKit.getInstance().init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void requestPermission(final Activity activity) {
    }

    /**
     * An unknown name or a lookup error counts as main. Colon-suffixed child processes of the
     * package are not main.
     */
    public static boolean isAppMainProcess() {
        try {
            int pid = android.os.Process.myPid();
            String process = getAppNameByPID(getInstance(), pid);
            if (TextUtils.isEmpty(process)) {
                return true;
            } else if (process.equals(PROCESS_NAME) || process.startsWith(PROCESS_NAME + "test")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 根据Pid得到进程名
     */
    public static String getAppNameByPID(Context context, int pid) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the name of the first process whose pid matches, or an empty string, which
        // isAppMainProcess treats as main.
        for (ActivityManager.RunningAppProcessInfo processInfo : mActivityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    private void init() {
        Intent intent = new Intent(this, YdwService.class);
        this.startService(intent);
    }

    /**
     * The handler installed before this one; when it is null, only the report runs.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * constructor installs it.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
            reportException("uncaughtException", e);
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    };

    public void reportException(final String method, final Throwable e) {
        try {
            OkHttpClient httpClient = new OkHttpClient();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The full stack trace text becomes the error field.
            e.printStackTrace(new PrintStream(baos));

            JSONObject json = new JSONObject();
            json.put("platform", "android");
            json.put("error", baos.toString());
            json.put("systemVersion", SystemUtil.getSystemVersion());
            json.put("systemModel", SystemUtil.getSystemModel());
            json.put("deviceBrand", SystemUtil.getDeviceBrand());
            // The user fields hold whatever viewer PolyvMgr last stored in PolyvCloudApp.
            json.put("userId", PolyvCloudApp.viewerId);
            json.put("username", PolyvCloudApp.viewerName);
            RequestBody body = RequestBody.create(JSON, json.toString());
            // The address is read at report time, so a setting can point it elsewhere.
            String url = System.getProperty("ydw.report.url", "https://reports.example/report/crash");
            Request request = new Request.Builder().url(url).post(body).build();
            // Sent in the background, so the crashing thread is not held up.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    ex.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response frees its connection; the reply itself is not read.
                    response.close();
                }
            });
        } catch (Exception ex) {
            // A failure while building the report is only printed, so it does not replace the
            // original crash.
            ex.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static YDWApplication getInstance() {
        return _instance;
    }

    public synchronized void requireInitPolyvApp() {
        // Synchronized so that plugin calls made at the same time reach mustInit one by one; every
        // PolyvMgr action passes through here.
        PolyvCloudApp.mustInit(this);
    }
}
