/*
 * Keeps downloaded courses and lessons in the database and runs their downloads through one shared
 * instance. updateCourseDetail and download insert or update course and lesson rows from JSON.
 * download then builds a Downloader for the lesson's v_type, registers it under a
 * "course_id:res_id" key and starts it. When a downloader stops, fails or succeeds, its entry is
 * removed and the course totals are recounted. Once no entry remains, YdwService leaves the
 * foreground. stopDownload, deleteCourse and deleteLesson use the registered downloader when one
 * exists, or else a new one made from the lesson row.
 */
package com.lorlatia.ydw.download;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.lorlatia.ydw.YdwService;
import com.lorlatia.ydw.model.CourseEntity;
import com.lorlatia.ydw.model.LessonEntity;

import io.lorlatia.ydw.play.polyv.LessonPolyvDownloader;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /**
     * An entry exists from the moment download registers it until that downloader's stop, fail or
     * success callback; isDownloading reports whether any entry is present.
     */
    private final Map<String, Downloader> downloaderMap = new ConcurrentHashMap<>();
    /**
     * Handed out through getExecutor; nothing in this class submits work to it.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    private static DownloadManager downloadManager;

    public static synchronized DownloadManager getInstance() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    public ExecutorService getExecutor() {
        return downloadExecutor;
    }

    private Context context;

    private String makeKey(LessonEntity lessonEntity) {
        return makeKey(lessonEntity.course_id, lessonEntity.res_id);
    }

    private String makeKey(int course_id, int res_id) {
        // Course 12 with lesson 7 gives "12:7"; the separator keeps pairs such as 1 and 23 apart
        // from 12 and 3.
        return String.format("%d:%d", course_id, res_id);
    }

    public boolean isDownloading() {
        return downloaderMap.size() > 0;
    }

    /**
     * The stored context is what makeDownloader passes to every downloader, so this must run
     * before any download; the database check it starts is queued and returns at once.
     */
    public void init(Context context) {
        this.context = context;
        DatabaseHelper.check();
    }

    /**
     * 更新课程详情
     */
    public void updateCourseDetail(JSONObject courseLessons) throws JSONException {
        // NONE applies only to rows not yet stored; existing courses and lessons keep their status
        // and just get their title and JSON content refreshed.
        replaceCourse(courseLessons.optJSONObject("course"), DownloadStatus.NONE.getOrigin(), true);
        JSONArray lessonArray = courseLessons.optJSONArray("lessons");
        if (lessonArray != null) {
            int length = lessonArray.length();
            for (int i = 0; i < length; i++) {
                replaceLesson(lessonArray.optJSONObject(i), DownloadStatus.NONE.getOrigin(), true);
            }
        }
    }

    /**
     * Looks up the course by id and creates a new row with the given status only when none exists;
     * title and raw JSON are always overwritten. The row is saved only when syncContent is true. A
     * null course returns null, and a missing id or title throws JSONException.
     */
    public CourseEntity replaceCourse(JSONObject course, Integer downloadStatus, boolean syncContent) throws JSONException {
        CourseEntity courseEntity = null;
        if (course != null) {
            Integer id = course.getInt("id");
            courseEntity = new Select().from(CourseEntity.class).where("course_id=?", id).executeSingle();
            if (courseEntity == null) {
                courseEntity = new CourseEntity();
                courseEntity.course_id = id;
                if (downloadStatus != null) {
                    courseEntity.status = downloadStatus;
                }
            }
            courseEntity.title = course.getString("title");
            courseEntity.content = course.toString();
            if (syncContent) {
                DatabaseHelper.save(courseEntity);
            }
        }
        return courseEntity;
    }

    /**
     * Works like replaceCourse, but keys the lookup on both course_id and res_id, and copies name,
     * v_type, video_id and video_url from the JSON each time.
     */
    public LessonEntity replaceLesson(JSONObject lesson, Integer downloadStatus, boolean syncContent) throws JSONException {
        LessonEntity lessonEntity = null;
        if (lesson != null) {
            Integer course_id = lesson.getInt("course_id");
            Integer res_id = lesson.getInt("res_id");
            lessonEntity = new Select().from(LessonEntity.class).where("course_id=?", course_id).and("res_id=?", res_id).executeSingle();
            if (lessonEntity == null) {
                lessonEntity = new LessonEntity();
                lessonEntity.course_id = course_id;
                lessonEntity.res_id = res_id;
                if (downloadStatus != null) {
                    lessonEntity.status = downloadStatus;
                }
            }
            lessonEntity.name = lesson.getString("name");
            lessonEntity.v_type = lesson.getInt("v_type");
            lessonEntity.video_id = lesson.getString("video_id");
            lessonEntity.video_url = lesson.getString("video_url");
            lessonEntity.content = lesson.toString();
            if (syncContent) {
                DatabaseHelper.save(lessonEntity);
            }
        }
        return lessonEntity;
    }

    /**
     * 获取当前下载视频对象，不支持会抛出异常
     */
    public Downloader makeDownloader(LessonEntity lessonEntity) throws IOException {
        Downloader downloader = null;
        // The v_type chosen here is the one stored by replaceLesson: 1 builds a
        // LessonPolyvDownloader, 2 a LessonVideoDownloader.
        switch (lessonEntity.v_type) {
            case 1:
                downloader = new LessonPolyvDownloader(context, lessonEntity);
                break;
            case 2:
                downloader = new LessonVideoDownloader(context, lessonEntity);
                break;
            default:
                // deleteCourse catches this per lesson and goes on; download and deleteLesson pass
                // it to their caller.
                throw new IOException("当前视频类型无法下载");
        }
        return downloader;
    }

    /**
     * 开始下载视频
     *
     * @param course   课程详情
     * @param lesson   要下载的目录
     */
    public void download(JSONObject course, JSONObject lesson, IDownloadListener listener) throws IOException, JSONException {
        // syncContent is false so the row is written only once below, after its status is forced
        // to WAITED even when the course already existed.
        CourseEntity courseEntity = replaceCourse(course, DownloadStatus.WAITED.getOrigin(), false);
        if (courseEntity != null) {
            courseEntity.status = DownloadStatus.WAITED.getOrigin();
            DatabaseHelper.save(courseEntity);
        }

        LessonEntity lessonEntity = replaceLesson(lesson, DownloadStatus.WAITED.getOrigin(), false);
        // Only none (0) and paused (1) are raised to waited (2); downloading (3) and downloaded
        // (4) keep their status, so a repeat request does not downgrade a lesson.
        if (lessonEntity.status < DownloadStatus.WAITED.getOrigin()
                || lessonEntity.status == DownloadStatus.WAITED.getOrigin()) {
            lessonEntity.status = DownloadStatus.WAITED.getOrigin();
        }
        DatabaseHelper.save(lessonEntity);
        // A downloaded lesson whose file still exists needs no work; one whose file is gone falls
        // through and is downloaded again.
        if (lessonEntity.status == DownloadStatus.DOWNLOADED.getOrigin()
                && FileHelper.exists(lessonEntity.native_url)) {
            // 已下载过
            return;
        }

        // 检测下载
        if (findDownloader(lessonEntity) != null) {
            // A lesson that already has a running downloader keeps it, and the caller's listener
            // is not attached to it.
            return;
        }

        // 加入下载列表
        Downloader downloader = makeDownloader(lessonEntity);
        // Registered before start, so a second download call sees it and returns, and any terminal
        // callback finds the key to remove.
        final String key = makeKey(lessonEntity);
        downloaderMap.put(key, downloader);
        // onStart and onProgress are not passed to the caller's listener. The three end callbacks
        // clean up first and only then forward, so the caller sees the map without this lesson.
        downloader.setDownloadListener(new IDownloadListener() {
            @Override
            public void onStart(IDownloader downloader) {

            }

            @Override
            public void onProgress(IDownloader downloader, long size, long progress) {

            }

            @Override
            public void onStop(IDownloader downloader) {
                handleDownloadCompleted(lessonEntity, downloader);
                if (listener != null) {
                    listener.onStop(downloader);
                }
            }

            @Override
            public void onFail(IDownloader downloader, Exception e) {
                handleDownloadCompleted(lessonEntity, downloader);
                if (listener != null) {
                    listener.onFail(downloader, e);
                }
            }

            @Override
            public void onSuccess(IDownloader downloader) {
                handleDownloadCompleted(lessonEntity, downloader);
                if (listener != null) {
                    listener.onSuccess(downloader);
                }
            }
        });
        downloader.start();
    }

    /**
     * Shared by stop, fail and success: drops the map entry, queues a recount of the course totals
     * and may take the service out of the foreground.
     */
    private void handleDownloadCompleted(LessonEntity lessonEntity, IDownloader downloader) {
        final String key = makeKey(lessonEntity);
        downloaderMap.remove(key);
        DatabaseHelper.syncCourse(lessonEntity.course_id);
        updateDownloadQueue(lessonEntity.course_id, lessonEntity.res_id);
    }

    private void updateDownloadQueue(int currentCourseId, int currentLessonId) {
        YdwService service = YdwService.getInstance();
        // The foreground notification is dropped only when no downloader remains registered.
        if (downloaderMap.size() == 0) {
            service.stopForeground(true);
        }
    }

    public Downloader findDownloader(LessonEntity lessonEntity) {
        final String key = makeKey(lessonEntity);
        return downloaderMap.get(key);
    }

    public Downloader findDownloader(int course_id, int res_id) {
        final String key = makeKey(course_id, res_id);
        return downloaderMap.get(key);
    }

    /**
     * 停止下载
     */
    public void stopDownload(int courseId, int lessonId) throws IOException {
        // The downloader's own onStop callback, if it fires, also runs the cleanup in
        // handleDownloadCompleted.
        Downloader downloader = findDownloader(courseId, lessonId);
        if (downloader != null) {
            downloader.stop();
        }
        LessonEntity lessonEntity = DatabaseHelper.findLesson(courseId, lessonId);
        // A finished lesson stays downloaded; any lower status becomes paused, including lessons
        // that were never started.
        if (lessonEntity != null && lessonEntity.status < DownloadStatus.DOWNLOADED.getOrigin()) {
            lessonEntity.status = DownloadStatus.PAUSED.getOrigin();
            DatabaseHelper.save(lessonEntity);
        }
        // Called here as well, so the foreground ends even when no downloader was registered for
        // this lesson.
        updateDownloadQueue(courseId, lessonId);
    }

    /**
     * 删除课程
     */
    public void deleteCourse(int courseId) throws IOException {
        // The database writes made inside commit together only after setTransactionSuccessful; an
        // escaping exception ends the transaction without it, so they roll back.
        ActiveAndroid.beginTransaction();
        try {
            // 删除视频
            List<LessonEntity> lessonEntities = new Select().from(LessonEntity.class).where("course_id=?", courseId).execute();
            if (lessonEntities != null) {
                for (LessonEntity lessonEntity : lessonEntities) {
                    try {
                        // A running downloader is stopped before deleting; otherwise one is made
                        // only to delete the lesson's data. Failures are logged and the loop moves
                        // to the next lesson.
                        Downloader downloader = findDownloader(lessonEntity);
                        if (downloader != null) {
                            downloader.stop();
                        } else {
                            downloader = makeDownloader(lessonEntity);
                        }
                        downloader.delete();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }

            CourseEntity courseEntity = new Select().from(CourseEntity.class).where("course_id=?", courseId).executeSingle();
            if (courseEntity != null) {
                courseEntity.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * 删除指定的课程视频
     */
    public void deleteLesson(int courseId, int lessonId) throws IOException {
        // A lesson with neither a running downloader nor a row is skipped, but the course totals
        // are still recounted.
        Downloader downloader = findDownloader(courseId, lessonId);
        if (downloader == null) {
            LessonEntity lessonEntity = DatabaseHelper.findLesson(courseId, lessonId);
            if (lessonEntity != null) {
                downloader = makeDownloader(lessonEntity);
            }
        }
        if (downloader != null) {
            downloader.delete();
        }
        DatabaseHelper.syncCourse(courseId);
    }

    public static class CourseLessonPayload {
        public CourseEntity course;
        public List<LessonEntity> lessons;
    }

    public static class CoursesPayload {
        public List<CourseEntity> courses;
    }

    /**
     * Returns the course row and all its lessons. A v_type 2 lesson marked downloaded whose file
     * is missing is reset to paused with zero bytes and saved. Any error is stored in that
     * lesson's error field instead of being thrown.
     */
    public CourseLessonPayload getDownloadLessons(int courseId) throws IOException {
        CourseLessonPayload payload = new CourseLessonPayload();
        payload.course = DatabaseHelper.findCourse(courseId);
        payload.lessons = DatabaseHelper.findLessons(courseId);
        if (payload.lessons != null) {
            for (LessonEntity lessonEntity : payload.lessons) {
                try {
                    if (lessonEntity.status == DownloadStatus.DOWNLOADED.getOrigin()) {
                        if (lessonEntity.v_type == 2 && !FileHelper.exists(lessonEntity.native_url)) {
                            lessonEntity.download_size = 0;
                            lessonEntity.status = DownloadStatus.PAUSED.getOrigin();
                            DatabaseHelper.save(lessonEntity);
                        }
                    }
                } catch (Exception e) {
                    lessonEntity.error = e.getMessage();
                }
            }
        }
        return payload;
    }

    public CoursesPayload getDownloadCourses() {
        CoursesPayload payload = new CoursesPayload();
        // status>0 keeps courses that were queued at least once; rows stored only through
        // updateCourseDetail have status NONE and are left out.
        payload.courses = new Select().from(CourseEntity.class).where("status>0").execute();
        return payload;
    }
}
