/*
 * Static helpers over the ActiveAndroid lesson and course tables. check runs at startup and turns
 * interrupted downloads back into paused ones. For each lesson marked downloaded, it then records
 * a found local file, or resets the lesson when its file is gone and recounts that course's
 * totals. Background work goes through one single-thread executor, so check and later syncCourse
 * calls run one at a time in submission order. The save methods are synchronized on the class, so
 * writes from different threads run one at a time.
 */
package com.lorlatia.ydw.download;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.activeandroid.util.Log;
import com.activeandroid.util.SQLiteUtils;
import com.lorlatia.ydw.YdwUserClient;
import com.lorlatia.ydw.model.CourseEntity;
import com.lorlatia.ydw.model.LessonEntity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DatabaseHelper {
    public static final String TAG = "DatabaseHelper";

    private static final Executor SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * When set, this resolver decides where every lesson file lives; otherwise resolveFilePath
     * builds a name inside the download directory.
     */
    public static ILessonEntityResolver lessonEntityResolver;

    /**
     * 定位课程视频下载保存地址
     */
    public static File resolveFilePath(LessonEntity lessonEntity) {
        if (lessonEntityResolver != null) {
            return lessonEntityResolver.getPath(lessonEntity);
        }
        // For course_id 12 and res_id 7 this gives lesson_12_7; the directory comes from
        // YdwUserClient, so its init should have run first.
        String fileName = String.format("lesson_%d_%d", lessonEntity.course_id, lessonEntity.res_id);
        return new File(YdwUserClient.getShareInstance().getDownloadDir(), fileName);
    }

    /**
     * 检查下载的视频文件是否丢失，或更新下载地址
     */
    private static void checkLessonItem(LessonEntity lessonEntity) {
        // Lessons with v_type 1 are skipped; only other types are checked against a file path.
        if (lessonEntity.v_type == 1) {
            return;
        }

        boolean lost = false;
        // A downloaded lesson without a recorded path is matched to its default file; if none is
        // found, the row stays downloaded with no path.
        if (lessonEntity.native_url == null) {
            File localFile = resolveFilePath(lessonEntity);
            if (localFile != null && localFile.exists()) {
                lessonEntity.native_url = localFile.getAbsolutePath();
                save(lessonEntity);
            }
        } else {
            File localFile = new File(lessonEntity.native_url);
            // A missing file sends the lesson back to paused with zero downloaded bytes so it can
            // be fetched again, and marks the course for a recount.
            if (!localFile.exists()) {
                lessonEntity.status = DownloadStatus.PAUSED.getOrigin();
                lessonEntity.download_size = 0;
                save(lessonEntity);
                lost = true;
            }
        }

        // 文件丢失后重新统计课程的下载数量与大小
        if (lost) {
            // Calls doSyncCourse directly because this already runs on the single executor;
            // syncCourse would only queue the recount behind the current task.
            doSyncCourse(lessonEntity.course_id);
        }
    }

    /**
     * 启动后检测，下载中断，或者下载完成本地文件丢失等
     */
    public static void check() {
        SINGLE_EXECUTOR.execute(() -> {
            // 检测下载中断
            try {
                // Statuses 1 to 3 (paused, waited, downloading) all become paused, since no
                // downloader survives a restart; none (0) and downloaded (4) are left alone.
                new Update(LessonEntity.class).set("status=?", DownloadStatus.PAUSED.getOrigin())
                        .where("status>0 and status<?", DownloadStatus.DOWNLOADED.getOrigin()).execute();
            } catch (Exception e) {
                // Each step has its own try block, so a failed update still lets the file check
                // run, and one bad lesson does not stop the rest.
                Log.e(TAG, e.getMessage());
            }

            try {
                List<LessonEntity> lessonEntities = new Select().from(LessonEntity.class).where("status=?",
                        DownloadStatus.DOWNLOADED.getOrigin()).execute();
                if (lessonEntities.size() > 0) {
                    for (LessonEntity lessonEntity : lessonEntities) {
                        try {
                            checkLessonItem(lessonEntity);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        });
    }

    /**
     * 调整课程下载的数量与大小
     */
    private static void doSyncCourse(int courseId) {
        try {
            // Counts the course's downloaded lessons and sums their file_size; for example,
            // lessons of 100 and 250 bytes write 2 and 350 into the courses row.
            Cursor cursor = Cache.openDatabase()
                    .rawQuery("SELECT count(*),sum(file_size) from lessons where course_id=? and status=?", new String[]{Integer.toString(courseId), Integer.toString(DownloadStatus.DOWNLOADED.getOrigin())});
            cursor.moveToFirst();
            int downloadCount = cursor.getInt(0);
            long downloadSize = cursor.getLong(1);
            cursor.close();

            SQLiteUtils.execSql("Update courses  set  download_count=?, download_size=? where course_id=?", new Object[]{downloadCount, downloadSize, courseId});
        } catch (Exception e) {
            Log.e("SyncCourse error", e);
        }

    }

    public static void syncCourse(int courseId) {
        // Queued on the single executor, so the recount runs after any pending check or earlier
        // recount.
        SINGLE_EXECUTOR.execute(() -> doSyncCourse(courseId));
    }

    public static synchronized void save(LessonEntity lessonEntity) {
        lessonEntity.save();
    }

    public static synchronized void save(CourseEntity courseEntity) {
        courseEntity.save();
    }

    public static CourseEntity findCourse(int courseId) {
        return new Select("*").from(CourseEntity.class).where("course_id=?", courseId).executeSingle();
    }

    public static List<LessonEntity> findLessons(int course_id) throws IOException {
        return new Select("*").from(LessonEntity.class).where("course_id=?", course_id).execute();
    }

    public static LessonEntity findLesson(int course_id, int res_id) throws IOException {
        return new Select().from(LessonEntity.class).where("course_id=?", course_id).and("res_id=?", res_id).executeSingle();
    }
}
