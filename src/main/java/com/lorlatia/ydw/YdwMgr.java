/*
 * Connects the page's JavaScript actions to native Android work in a Cordova plugin. execute picks
 * a handler by action name: downloads go through the system download manager or the app's own
 * DownloadManager, downloaded lessons play through PolyvProxy, and other handlers share files,
 * copy them into the gallery or request runtime permissions. Every handler answers through the
 * CallbackContext passed with the call. Permission answers arrive later, so the waiting callback
 * is kept in a field and raised from onRequestPermissionResult or onActivityResult. Lifecycle
 * hooks bind YdwService once and keep it in the foreground only while a lesson download runs
 * behind a paused page.
 */
package com.lorlatia.ydw;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlatia.ydw.download.DownloadManager;
import com.lorlatia.ydw.download.FileHelper;
import com.lorlatia.ydw.download.HttpDownload;
import com.lorlatia.ydw.download.IDownloadListener;
import com.lorlatia.ydw.download.IDownloader;
import com.lorlatia.ydw.player.VideoPlayActivity;

import io.lorlatia.ydw.R;
import io.lorlatia.ydw.play.polyv.PolyvProxy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YdwMgr extends CordovaPlugin {

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructed the
     * plugin; onStart uses it to run bindService after onStart returns.
     */
    private Handler mHandler;
    /**
     * bindService treats a non-null value as "bind already requested", and unBindService needs the
     * same instance to unbind.
     */
    private ServiceConnection serviceConn;
    /**
     * Stays null until onServiceConnected runs, so the lifecycle hooks skip the service whenever
     * it has not connected yet.
     */
    private YdwService.YdwServiceBinder ydwServiceBinder;

    public YdwMgr() {
        mHandler = new Handler();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("download")) {
            startDownload(args.getString(0), args.getString(1), args.getString(2), callbackContext);
            return true;
        } else if (action.equals("downloadImage")) {
            downloadImage(args.getString(0), args.getString(1), args.getString(2), callbackContext);
            return true;
        } else if (action.equals("downloadLesson")) {
            // optJSONObject gives null for a missing or non-object argument, and the null is
            // passed on to DownloadManager unchanged.
            downloadLesson(args.optJSONObject(0), args.optJSONObject(1), callbackContext);
            return true;
        } else if (action.equals("updateCourseDetail")) {
            JSONObject courseDetail = args.optJSONObject(0);
            // With no object at index 0 nothing is updated and no callback is sent, though the
            // action still counts as handled.
            if (courseDetail != null) {
                DownloadManager.getInstance().updateCourseDetail(courseDetail);
                callbackContext.success();
            }
            return true;
        } else if (action.equals("stopDownloadLesson")) {
            try {
                int courseId = args.getInt(0);
                int resId = args.getInt(1);
                DownloadManager.getInstance().stopDownload(courseId, resId);
                callbackContext.success();
                return true;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return false;
        } else if (action.equals("playDownloadLesson")) {
            try {
                // The video SDK is initialised before any lesson playback or deletion, and again
                // on every such call.
                YDWApplication.getInstance().requireInitPolyvApp();

                JSONObject lesson = args.optJSONObject(1);
                JSONObject options = args.optJSONObject(0);
                playDownloadLesson(lesson, options);
                callbackContext.success();
                return true;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return false;
        } else if (action.equals("deleteLesson")) {
            try {
                int courseId = args.getInt(0);
                int lessonId = args.getInt(1);
                deleteLesson(courseId, lessonId, callbackContext);
                // deleteLesson itself sends nothing, so this is the only callback for the action.
                callbackContext.success();
                return true;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return false;
        } else if (action.equals("deleteCourses")) {
            try {
                YDWApplication.getInstance().requireInitPolyvApp();

                JSONArray courseIdsJson = args.optJSONArray(0);
                if (courseIdsJson != null) {
                    int courseIdsCount = courseIdsJson.length();
                    for (int i = 0; i < courseIdsCount; i++) {
                        // optInt gives 0 for an entry that is not a number, and that entry is
                        // passed on as course id 0.
                        int courseId = courseIdsJson.optInt(i);
                        DownloadManager.getInstance().deleteCourse(courseId);
                    }
                    callbackContext.success();
                    return true;
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }

        } else if (action.equals("deleteLessons")) {
            YDWApplication.getInstance().requireInitPolyvApp();

            try {
                JSONArray lessonsJson = args.optJSONArray(0);
                if (lessonsJson != null) {
                    int lessonsCount = lessonsJson.length();
                    for (int i = 0; i < lessonsCount; i++) {
                        // getJSONObject throws for an entry that is not an object; the loop stops
                        // there, lessons already deleted stay deleted, and the catch reports the
                        // error.
                        JSONObject lesson = lessonsJson.getJSONObject(i);
                        int courseId = lesson.getInt("course_id");
                        int resId = lesson.getInt("res_id");
                        deleteLesson(courseId, resId, callbackContext);
                    }
                    callbackContext.success();
                    return true;
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else if (action.equals("getDownloadCourses")) {
            getDownloadCourses(callbackContext);
            return true;
        } else if (action.equals("getDownloadLessons")) {
            // getInt sits outside the try, so a bad course id leaves execute as a JSONException
            // instead of reaching the error callback below.
            int courseId = args.getInt(0);
            try {
                getDownloadLessons(courseId, callbackContext);
                return true;
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return false;
        } else if (action.equals("shareFile")) {
            String filePath = args.getString(0);
            shareFile(cordova.getContext(), filePath, callbackContext);
            return true;
        } else if (action.equalsIgnoreCase("addMedia")) {
            JSONObject fileEntry = args.optJSONObject(0);
            // optString gives an empty string when the entry has no nativeURL.
            String fileNativeUrl = fileEntry.optString("nativeURL");
            try {
                addMedia(fileNativeUrl, callbackContext);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equalsIgnoreCase("addCompletedDownload")) {
            try {
                String fileUrl = args.getString(0);
                Uri fileUri = Uri.parse(fileUrl);
                File file = new File(fileUri.getPath());
                addCompletedDownload(file);
                callbackContext.success();
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equalsIgnoreCase("getDeviceToken")) {
            // Always answers with empty strings for both keys.
            JSONObject tokens = new JSONObject();
            tokens.put("registrationId", "");
            tokens.put("udid", "");
            callbackContext.success(tokens);
            return true;
        } else if (action.equalsIgnoreCase("getVersion")) {
            getVersion(callbackContext);
            return true;
        } else if (ACTION_REQUEST_PERMISSION.equals(action) || ACTION_REQUEST_PERMISSIONS.equals(action)) {
            // Runs on Cordova's thread pool, off the bridge thread. If it throws, the kept
            // callback is cleared so a late permission answer cannot raise it a second time.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        requestPermissionAction(callbackContext, args);
                    } catch (Exception e) {
                        e.printStackTrace();

                        JSONObject errorObject = new JSONObject();
                        addProperty(errorObject, KEY_ERROR, ACTION_REQUEST_PERMISSION);
                        addProperty(errorObject, KEY_MESSAGE, "Request permission has been denied.");
                        callbackContext.error(errorObject);

                        permissionsCallback = null;
                    }
                }
            });
            return true;
        } else if (action.equalsIgnoreCase("getExternalFilesDir")) {
            String dir = args.optString(0);
            getExternalFilesDir(dir, callbackContext);
            return true;
        } else if (action.equalsIgnoreCase("getExternalStorageDirectory")) {
            getExternalStorageDirectory(callbackContext);
            return true;
        } else if (action.equalsIgnoreCase("play")) {
            String rtmpUrl = args.getString(0);
            play(rtmpUrl, callbackContext);
            return true;
        } else if (action.equalsIgnoreCase("login")) {
            JSONObject loginInfo = args.getJSONObject(0);
            login(loginInfo, callbackContext);
        } else if (action.equalsIgnoreCase("logout")) {
            logout(callbackContext);
        }
        return false;
    }

    /**
     * Success is sent as soon as the player activity is started, not when playback ends.
     */
    private void play(String rtmpUrl, CallbackContext callbackContext) {
        YDWApplication.getInstance().requireInitPolyvApp();
        VideoPlayActivity.play(getActivity(), rtmpUrl);
        callbackContext.success();
    }

    /**
     * Queues the URL with the system download manager, saving into the app's external Downloads
     * folder. Success returns the source URL right after the download is queued, before it
     * completes.
     */
    private void startDownload(String source, String filename, String description, CallbackContext callbackContext) {

        if (source == null || source.length() <= 0) {
            callbackContext.error("Expected one non-empty string argument.");
            return;
        }

        try {
            // The page sends the name URL-encoded, so "a%20b.pdf" becomes "a b.pdf" before it is
            // checked and used.
            filename = URLDecoder.decode(filename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            callbackContext.error("Error in converting filename");
        }

        File downloadsDir = cordova.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Rejects names that leave the folder, such as "../x". When external storage is
        // unavailable, downloadsDir is null and the check is skipped.
        if (downloadsDir != null && !isInsideDir(downloadsDir, new File(downloadsDir, filename))) {
            callbackContext.error("Invalid filename");
            return;
        }

        android.app.DownloadManager dm = (android.app.DownloadManager) cordova.getActivity().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(source);

        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(downloadUri);

        // The download may use Wi-Fi or mobile data, but not mobile data while roaming.
        request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI | android.app.DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(filename)
                .setDescription(description);

        request.setDestinationInExternalFilesDir(cordova.getActivity().getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, filename);
        // The system notification stays visible after the download finishes.
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        dm.enqueue(request);

        callbackContext.success(source);
    }

    /**
     * The payload is serialised with toJson and parsed back into a JSONObject, so it reaches the
     * page as an object rather than a string.
     */
    public void getDownloadLessons(int courseId, CallbackContext callbackContext) throws JSONException, IOException {
        YDWApplication.getInstance().requireInitPolyvApp();
        DownloadManager.CourseLessonPayload payload = DownloadManager.getInstance().getDownloadLessons(courseId);
        JSONObject payloadJson = new JSONObject(toJson(payload));
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, payloadJson));
    }

    /**
     * Creates a new Gson for each call. Fields that are final, transient or static are left out,
     * so final fields on a payload class never reach the page. Pretty printing changes whitespace
     * only.
     */
    public static String toJson(Object object) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        return gson.toJson(object);
    }

    public void getDownloadCourses(CallbackContext callbackContext) throws JSONException {
        YDWApplication.getInstance().requireInitPolyvApp();
        DownloadManager.CoursesPayload payload = DownloadManager.getInstance().getDownloadCourses();
        JSONObject payloadJson = new JSONObject(toJson(payload));
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, payloadJson));
    }

    /**
     * DownloadManager reports the outcome through the listener, which sends exactly one success or
     * error. An IOException thrown while starting the download is reported here instead.
     */
    public void downloadLesson(JSONObject course, JSONObject lesson, final CallbackContext callbackContext) throws JSONException {
        YDWApplication.getInstance().requireInitPolyvApp();
        try {
            DownloadManager.getInstance().download(course, lesson, new IDownloadListener() {
                @Override
                public void onSuccess(IDownloader downloader) {
                    callbackContext.success();
                }

                @Override
                public void onFail(IDownloader downloader, Exception e) {
                    callbackContext.error(e.getMessage());
                }
            });
        } catch (IOException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void bindService() {
        // Bound once, though onStart runs on every return to the page; onDestroy unbinds it.
        if (serviceConn != null) {
            return;
        }
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(webView.getContext(), YdwService.class);
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service's onBind must return a YdwServiceBinder, or this cast fails.
                ydwServiceBinder = (YdwService.YdwServiceBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // BIND_AUTO_CREATE starts the service if it is not already running.
        webView.getContext().bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    private void unBindService() {
        if (serviceConn != null) {
            webView.getContext().unbindService(serviceConn);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted instead of called directly, so the bind runs on the handler's looper after
        // onStart returns.
        mHandler.post(() -> bindService());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // The page is visible again, so the foreground notification raised in onPause is removed.
        if (ydwServiceBinder != null) {
            ydwServiceBinder.stopForeground();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leaves the foreground before unbinding, so the service does not keep its notification
        // once the plugin is gone.
        if (ydwServiceBinder != null) {
            ydwServiceBinder.stopForeground();
        }
        unBindService();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // Raises the foreground notification, with a fixed title, text and app logo, only while a
        // lesson download runs. Nothing happens if the service has not connected yet.
        if (DownloadManager.getInstance().isDownloading()) {
            if (ydwServiceBinder != null) {
                ydwServiceBinder.startForeground("课件下载中", "点击进入一等文", R.drawable.ydw_logo);
            }
        }
    }

    /**
     * Fills a PolyvProxy from the lesson and then plays the local copy. video_id is required
     * because getString throws without it. channel_id, name and teacher_name fall back to empty
     * strings. Viewer id and name use fixed defaults unless options overrides them.
     */
    public void playDownloadLesson(JSONObject lesson, JSONObject options) throws JSONException {
        YDWApplication.getInstance().requireInitPolyvApp();
        String vid = lesson.getString("video_id");
        String channelId = lesson.optString("channel_id");
        PolyvProxy polyvProxy = new PolyvProxy(cordova.getActivity());
        polyvProxy.vid = vid;
        polyvProxy.isPlayback = true;
        polyvProxy.channelId = channelId;
        polyvProxy.viewerId = "student";
        polyvProxy.viewerName = "学生";
        if (options != null) {
            if (options.has("viewer_id")) {
                polyvProxy.viewerId = options.getString("viewer_id");
            }
            if (options.has("viewer_name")) {
                polyvProxy.viewerName = options.getString("viewer_name");
            }
            if (options.has("marquee_name")) {
                // marqueeName is static, so it stays set for every later proxy until some later
                // call replaces it.
                PolyvProxy.marqueeName = options.getString("marquee_name");
            }
        }

        polyvProxy.lessonName = lesson.optString("name");
        polyvProxy.teacherName = lesson.optString("teacher_name");

        polyvProxy.isParticipant = true;

        // A lesson with no channel id is played as video on demand.
        if (channelId.isEmpty()) {
            polyvProxy.setVideoListTypeVOD();
        }
        polyvProxy.playLocal();
    }

    public void deleteLesson(int courseId, int resId, CallbackContext callbackContext) throws IOException {
        DownloadManager.getInstance().deleteLesson(courseId, resId);
    }

    /**
     * First maps a Cordova URL to a file path. If the mapping throws, the string is used as a path
     * unchanged.
     */
    public void shareFile(Context context, String fileUrl, CallbackContext callbackContext) {
        try {
            fileUrl = webView.getResourceApi().remapUri(Uri.parse(fileUrl)).getPath();
        } catch (Exception e) {
        }

        File file = new File(fileUrl);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context, "io.lorlatia.ydw.fileprovider", file);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // 临时添加读的权限。
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            intent.setType("application/octet-stream");
            // setFlags replaces all earlier flags, including the read grant added above, so the
            // next line adds the grant again.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "分享文件"));
            callbackContext.success();
        } else {
            // A missing file gets both a toast for the user and an error callback for the page.
            Toast.makeText(context, "分享文件不存在", Toast.LENGTH_SHORT).show();
            callbackContext.error("分享文件不存在");
        }
    }

    /**
     * Holds the page's callback from the moment a permission request goes out until its answer
     * arrives. Only one is kept, so a second request replaces the first.
     */
    private CallbackContext permissionsCallback;

    private static final String ACTION_REQUEST_PERMISSION = "requestPermission";
    private static final String ACTION_REQUEST_PERMISSIONS = "requestPermissions";
    private static final String ACTION_CHECK_PERMISSION = "checkPermission";
    private static final String KEY_RESULT_PERMISSION = "hasPermission";
    private static final String KEY_ERROR = "error";
    private static final String KEY_MESSAGE = "message";
    /**
     * The two request codes let onRequestPermissionResult tell a general permission request apart
     * from the storage request made by downloadImage.
     */
    private static final int REQUEST_CODE_ENABLE_PERMISSION = 55433;
    private static final int REQUEST_CODE_DOWNLOAD_IMAGE = 55434;

    private static String TAG = "Permissions";
    /**
     * onActivityResult matches this code to recognise the return from the overlay settings screen.
     */
    private static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    private Activity getActivity() {
        return this.cordova.getActivity();
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key is still present in the result. A
     * JSONException is swallowed and the key is left out.
     */
    private void addProperty(JSONObject obj, String key, Object value) {
        try {
            if (value == null) {
                obj.put(key, JSONObject.NULL);
            } else {
                obj.put(key, value);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * args holds permission names. Below Android M, permissions are granted at install, so the
     * answer is true straight away. If every permission is already held, the request is skipped.
     */
    private void requestPermissionAction(CallbackContext callbackContext, JSONArray args) throws Exception {

        // Soft fail for no argument
        if (args == null || args.length() == 0) {
            JSONObject errorObject = new JSONObject();
            addProperty(errorObject, KEY_ERROR, ACTION_REQUEST_PERMISSION);
            addProperty(errorObject, KEY_MESSAGE, "At least one permission.");
            callbackContext.error(errorObject);
            return;
        }

        // Check SDK version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            JSONObject callbackResult = new JSONObject();
            addProperty(callbackResult, KEY_RESULT_PERMISSION, true);
            callbackContext.success(callbackResult);
            return;
        }

        // Check has all permission
        if (hasAllPermissions(args)) {
            JSONObject callbackResult = new JSONObject();
            addProperty(callbackResult, KEY_RESULT_PERMISSION, true);
            callbackContext.success(callbackResult);
            return;
        }

        // Keep callback to raise it later
        this.permissionsCallback = callbackContext;

        // JSON Array to String Array
        String[] permissions = getPermissions(args);

        // Special handling for SYSTEM_ALERT_WINDOW
        if (permissions.length == 1 && "android.permission.SYSTEM_ALERT_WINDOW".equals(permissions[0])) {

            // SYSTEM_ALERT_WINDOW cannot be granted through the runtime dialog, so the user is
            // sent to the overlay settings screen. Settings.canDrawOverlays is safe to call here
            // because the M check above has already passed.
            Log.i(TAG, "Request permission SYSTEM_ALERT_WINDOW");

            Activity currentActivity = cordova.getActivity();
            if (!Settings.canDrawOverlays(cordova.getActivity().getApplicationContext())) {
                Log.w(TAG, "Request permission SYSTEM_ALERT_WINDOW start intent because canDrawOverlays=false");
                // Started through Cordova, so the settings screen's result comes back to onActivityResult.
                cordova.startActivityForResult(this,
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + currentActivity.getPackageName())),
                        ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                return;
            }
        }

        // Request Android common permission
        cordova.requestPermissions(this, REQUEST_CODE_ENABLE_PERMISSION, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        boolean granted = grantResults.length > 0 && hasAllPermissions(permissions);
        if (requestCode == REQUEST_CODE_ENABLE_PERMISSION) {
            answerPermission(granted);
        } else if (requestCode == REQUEST_CODE_DOWNLOAD_IMAGE && pendingImageDownload != null) {
            pendingImageDownload.accept(granted);
            pendingImageDownload = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            // resultCode is ignored. The current overlay state decides the answer, whatever way
            // the user left the settings screen.
            answerPermission(Settings.canDrawOverlays(cordova.getActivity().getApplicationContext()));
        }
    }

    // Raises the kept callback once; downloadImage keeps its own in pendingImageDownload.
    private void answerPermission(boolean granted) {
        if (permissionsCallback != null) {
            JSONObject callbackResult = new JSONObject();
            addProperty(callbackResult, KEY_RESULT_PERMISSION, granted);
            permissionsCallback.success(callbackResult);
            permissionsCallback = null;
        }
    }

    /**
     * Builds one slot for each entry; an entry that getString cannot read stays null.
     */
    private String[] getPermissions(JSONArray args) {
        String[] permissions = new String[args.length()];

        for (int i = 0; i < args.length(); i++) {
            try {
                permissions[i] = args.getString(i);
            } catch (JSONException e) {
            }
        }
        return permissions;
    }

    // Check has all permission
    private boolean hasAllPermissions(JSONArray args) throws JSONException {
        String[] permissions = getPermissions(args);
        return hasAllPermissions(permissions);
    }

    /**
     * An empty array counts as having all permissions.
     */
    private boolean hasAllPermissions(String[] permissions) throws JSONException {
        for (String permission : permissions) {
            if (!cordova.hasPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A single slot: a second downloadImage made before the first is answered replaces the first's
     * continuation.
     */
    private Consumer<Boolean> pendingImageDownload;

    private void downloadImage(String source, String filename, String description, CallbackContext callbackContext) {

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean hasPermission = cordova.hasPermission(permissions[0]);
        if (!hasPermission) {
            // The download starts once the user grants storage, and is refused if not.
            pendingImageDownload = granted -> {
                if (granted) {
                    doDownloadImage(source, filename, description, callbackContext);
                } else {
                    callbackContext.error("Request permission has been denied.");
                }
            };
            cordova.requestPermissions(this, REQUEST_CODE_DOWNLOAD_IMAGE, permissions);
        } else {
            doDownloadImage(source, filename, description, callbackContext);
        }
    }

    private void doDownloadImage(String source, String filename, String description, CallbackContext callbackContext) {
        HttpDownload httpDownload = new HttpDownload();
        httpDownload.setUrl(source);

        // The target path is the user download folder plus the filename. Adding "." to the folder
        // makes its canonical path the folder itself, so isInsideDir rejects a name such as
        // "../x".
        File picturePath = new File(YdwUserClient.getShareInstance().getDownloadDir(), filename);
        File downloadDir = new File(YdwUserClient.getShareInstance().getDownloadDir(), ".");
        if (!isInsideDir(downloadDir, picturePath)) {
            callbackContext.error("Invalid filename");
            return;
        }
        httpDownload.setSavePath(picturePath.getAbsolutePath());
        // The task's return value is never read. The callback is sent from inside the task.
        FutureTask task = new FutureTask(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    httpDownload.execute();
                    // After the download, a copy goes into the gallery folder, and the page
                    // receives the copy's path.
                    String savePath = addMedia(picturePath, true);
                    callbackContext.success(savePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
                return null;
            }
        });

        // Off the bridge's thread, so the page's other calls go on during the download.
        cordova.getThreadPool().execute(task);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops "/a/dl" from accepting "/a/dl2/x". The folder itself does not count as
     * inside it. For example, folder /d/dl with file /d/dl/../x resolves to /d/x, which fails the
     * test. An I/O error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the name if it is free; otherwise it tries the current millisecond count plus "-" and
     * the name, such as "<millis>-a.jpg". After 9999 tries it returns the last candidate even if
     * that file exists.
     */
    private File obtainPicturePath(File picturesDir, String filename) {
        File destFile = new File(picturesDir, filename);
        if (!destFile.exists()) {
            return destFile;
        }

        for (int i = 1; i < 10000; i++) {
            String newFilename = String.format("%d-%s", System.currentTimeMillis(), filename);
            destFile = new File(picturesDir, newFilename);
            if (!destFile.exists()) {
                return destFile;
            }
        }

        return destFile;
    }

    /**
     * A fixed app folder under the Pictures folder, created if missing.
     */
    private File getPictureDir(File sdcardDir) {
        File picturesDir = new File(sdcardDir, Environment.DIRECTORY_PICTURES + "/一等文");
        FileHelper.ensureDir(picturesDir);
        return picturesDir;
    }

    public void addMedia(String fileNativeUrl, CallbackContext callbackContext) throws Exception {
        try {
            URL fileUrl = new URL(fileNativeUrl);
            String fileUrlPath = fileUrl.getFile();
            fileNativeUrl = URLDecoder.decode(fileUrlPath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        File file = new File(fileNativeUrl);
        addMedia(file, true);
        callbackContext.success();
    }

    /**
     * Uses /sdcard when it exists, and otherwise the external storage root. The file is copied
     * under a free name in the gallery folder and then scanned, so gallery apps list it. A failed
     * copy throws, and no scan is made.
     */
    public String addMedia(File srcFile, boolean searchForDups) throws Exception {
        File sdcard = new File("/sdcard");
        if (!sdcard.exists()) {
            sdcard = Environment.getExternalStorageDirectory();
        }
        File picturesDir = getPictureDir(sdcard);
        File destFile = obtainPicturePath(picturesDir, srcFile.getName());
        if (FileHelper.copyFile(srcFile, destFile, searchForDups)) {
            scanMedia(destFile);
        } else {
            throw new Exception("无法写入文件");
        }
        return destFile.getAbsolutePath();
    }

    /**
     * Returns the app-specific external folder for the given type; an empty type gives the
     * folder's root.
     */
    public void getExternalFilesDir(String dir, CallbackContext callbackContext) {
        File filesDir = getActivity().getExternalFilesDir(dir);
        callbackContext.success(filesDir.getAbsolutePath());
    }

    /**
     * Creates the Download folder under external storage if needed, but returns the storage root,
     * not the Download folder.
     */
    public void getExternalStorageDirectory(CallbackContext callbackContext) {
        File externalStore = Environment.getExternalStorageDirectory();
        File downloadDir = new File(externalStore, "Download");
        if (!downloadDir.exists()) {
            try {
                downloadDir.mkdir();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        callbackContext.success(externalStore.getAbsolutePath());
    }

    public void scanMedia(File srcFile) {
        Uri srcFileUri = Uri.fromFile(srcFile);
        scanMedia(srcFileUri);
    }

    /**
     * The extension is the text after the last dot, so "/x/report.pdf" gives "pdf" and the MIME
     * type "application/pdf". Registers the existing file with the system download manager as
     * scannable by the media scanner and with a visible notification.
     */
    public void addCompletedDownload(File srcFile) {
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        String pathToFile = srcFile.getPath();
        String extension = "";
        int i = pathToFile.lastIndexOf(".");
        if (i > 0) {
            extension = pathToFile.substring(i + 1);
        }
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String mimeType = map.getMimeTypeFromExtension(extension);
        downloadManager.addCompletedDownload(srcFile.getName(), srcFile.getName(), true, mimeType, srcFile.getAbsolutePath(), srcFile.length(), true);
    }

    /**
     * Broadcasts a request for the media scanner to index this URI.
     */
    public void scanMedia(Uri contentUri) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(contentUri);
        webView.getContext().sendBroadcast(scanIntent);
    }

    /**
     * Reads the version code and name from AppHelper using the WebView's context.
     */
    private void getVersion(CallbackContext callbackContext) throws JSONException {
        JSONObject versionInfo = new JSONObject();
        versionInfo.put("versionCode", AppHelper.getAppVersionCode(webView.getContext()));
        versionInfo.put("versionName", AppHelper.getAppVersionName(webView.getContext()));
        callbackContext.success(versionInfo);
    }

    private void login(JSONObject loginInfo, CallbackContext callbackContext) {

    }

    private void logout(CallbackContext callbackContext) {

    }

}
