/*
 * Robolectric tests of lesson downloads from end to end. YdwMgr actions receive a course JSON and
 * a lesson JSON. DownloadManager and LessonVideoDownloader fetch the video from a MockWebServer
 * into lesson_7_<res_id> under the download dir. DatabaseHelper is then read to check lesson
 * status, sizes and course totals. Results arrive asynchronously, so tests use await for an answer
 * line and settle to give database writes time. A partial file carries a .downloaded suffix: a
 * Range request resumes it, it is kept when a download is stopped, and the complete file appears
 * under the final name. Startup and list reads put lessons whose stored state no longer matches
 * their files back to PAUSED.
 */
package com.lorlatia.ydw.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlatia.ydw.YdwUserClient;
import com.lorlatia.ydw.model.CourseEntity;
import com.lorlatia.ydw.model.LessonEntity;

import io.lorlatia.ydw.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LessonDownloadTest {
    /**
     * 200000 bytes, filled once by the static block below.
     */
    private static final byte[] VIDEO = new byte[200000];
    private final MockWebServer server = new MockWebServer();
    private AppHost host;

    static {
        // Seed 1 makes the bytes the same on every run.
        new Random(1).nextBytes(VIDEO);
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        host = AppHost.boot();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds one lesson JSON for course 7 with name L<resId>, video id v<resId> and a URL on the
     * mock server. The tests download with vType 2, store 1 only as a second lesson and expect 9
     * to be refused.
     */
    private String lesson(int resId, int vType) {
        return "{\"course_id\":7,\"res_id\":" + resId + ",\"name\":\"L" + resId + "\",\"v_type\":" + vType
                + ",\"video_id\":\"v" + resId + "\",\"video_url\":\"" + server.url("/v" + resId) + "\"}";
    }

    /**
     * Queues one full video answer, throttled when slow to 20000 bytes every 200 ms, which is ten
     * chunks or about 2 s. It then asks YdwMgr to download the lesson.
     */
    private void download(int resId, boolean slow) {
        MockResponse response = new MockResponse().setBody(new Buffer().write(VIDEO));
        server.enqueue(slow ? response.throttleBody(20000, 200, TimeUnit.MILLISECONDS) : response);
        host.call("YdwMgr", "downloadLesson", "[{\"id\":7,\"title\":\"Algebra\"}," + lesson(resId, 2) + "]");
    }

    /**
     * Expected final path: lesson_<course_id>_<res_id> in the download dir.
     */
    private File file(int resId) {
        return new File(YdwUserClient.getShareInstance().getDownloadDir(), "lesson_7_" + resId);
    }

    @Test
    public void updateCourseDetailUpsertsTheCourseAndItsLessons() throws Exception {
        // The second call renames the course and adds lesson 2. Lesson 1 is updated rather than
        // duplicated, so two rows remain, and the second answer is the line checked.
        host.call("YdwMgr", "updateCourseDetail", "[{\"course\":{\"id\":7,\"title\":\"Algebra\"},\"lessons\":[" + lesson(1, 2) + "]}]");
        host.call("YdwMgr", "updateCourseDetail", "[{\"course\":{\"id\":7,\"title\":\"Algebra II\"},\"lessons\":[" + lesson(1, 2) + "," + lesson(2, 1) + "]}]");
        assertEquals("YdwMgr.updateCourseDetail -> OK \"OK\"", host.lines.get(1));
        assertEquals("Algebra II", DatabaseHelper.findCourse(7).title);
        assertEquals(2, DatabaseHelper.findLessons(7).size());
        // A lesson only registered by updateCourseDetail has status NONE.
        assertEquals(DownloadStatus.NONE.getOrigin(), DatabaseHelper.findLesson(7, 2).status);
    }

    @Test
    public void downloadLessonSavesTheVideoAndRecountsTheCourse() throws Exception {
        // 300 ms into a transfer of about 2 s, the lesson must read DOWNLOADING and the manager
        // must report a download running.
        download(1, true);
        host.settle(300);
        assertEquals(DownloadStatus.DOWNLOADING.getOrigin(), DatabaseHelper.findLesson(7, 1).status);
        assertTrue(DownloadManager.getInstance().isDownloading());

        host.await("YdwMgr.downloadLesson -> OK");
        host.settle(200);
        LessonEntity lesson = DatabaseHelper.findLesson(7, 1);
        assertEquals(DownloadStatus.DOWNLOADED.getOrigin(), lesson.status);
        assertEquals(VIDEO.length, lesson.file_size);
        assertEquals(VIDEO.length, lesson.download_size);
        assertEquals(file(1).getAbsolutePath(), lesson.native_url);
        assertArrayEquals(VIDEO, Files.readAllBytes(file(1).toPath()));
        CourseEntity course = DatabaseHelper.findCourse(7);
        // The course totals are recounted from its downloaded lessons: one lesson of 200000 bytes.
        assertEquals(1, course.download_count);
        assertEquals(VIDEO.length, course.download_size);
        assertFalse(DownloadManager.getInstance().isDownloading());
    }

    @Test
    public void downloadResumesAPartialFileWithARangeRequest() throws Exception {
        // A 1000-byte partial file at the .downloaded path makes the downloader ask only for the
        // rest.
        Files.write(new File(file(1) + ".downloaded").toPath(), Arrays.copyOf(VIDEO, 1000));
        // The answer is a 206 carrying bytes 1000 onward. The final file must equal the whole
        // video, so the 1000 bytes already on disk are kept and the rest is appended.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(VIDEO, 1000, VIDEO.length - 1000)));
        host.call("YdwMgr", "downloadLesson", "[{\"id\":7,\"title\":\"Algebra\"}," + lesson(1, 2) + "]");
        host.await("YdwMgr.downloadLesson -> OK");

        // "bytes=1000-" asks for everything from offset 1000 to the end.
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(VIDEO, Files.readAllBytes(file(1).toPath()));
        // file_size is the full 200000 bytes, not the 199000 bytes of this response.
        assertEquals(VIDEO.length, DatabaseHelper.findLesson(7, 1).file_size);
    }

    @Test
    public void anUnknownVideoTypeIsRefused() {
        host.call("YdwMgr", "downloadLesson", "[{\"id\":7,\"title\":\"Algebra\"}," + lesson(3, 9) + "]");
        assertEquals("YdwMgr.downloadLesson -> ERROR \"当前视频类型无法下载\"", host.lines.get(0));
    }

    @Test
    public void anAnswerWithoutTheFileFailsTheDownload() throws Exception {
        // The only answer is a 302. The download answers the error "Redirection" and leaves the
        // lesson PAUSED.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://127.0.0.1:1/v1"));
        host.call("YdwMgr", "downloadLesson", "[{\"id\":7,\"title\":\"Algebra\"}," + lesson(1, 2) + "]");
        assertEquals("YdwMgr.downloadLesson -> ERROR \"Redirection\"", host.await("YdwMgr.downloadLesson"));
        assertEquals(DownloadStatus.PAUSED.getOrigin(), DatabaseHelper.findLesson(7, 1).status);
    }

    @Test
    public void aStoppedDownloaderStartedAgainDownloadsToTheEnd() throws Exception {
        // Stores lesson 1 as WAITED and drives its downloader directly, without going through
        // YdwMgr.
        LessonEntity lesson = DownloadManager.getInstance().replaceLesson(new JSONObject(lesson(1, 2)), DownloadStatus.WAITED.getOrigin(), true);
        LessonVideoDownloader downloader = new LessonVideoDownloader(RuntimeEnvironment.getApplication(), lesson);
        server.enqueue(new MockResponse().setBody(new Buffer().write(VIDEO)).throttleBody(20000, 200, TimeUnit.MILLISECONDS));
        downloader.start();
        host.settle(300);
        // stop takes effect asynchronously, so this polls isDownloading up to 100 times at 50 ms
        // each, about 5 s, before starting again.
        downloader.stop();
        for (int i = 0; i < 100 && downloader.isDownloading(); i++) {
            host.settle(50);
        }
        // The second answer is full and unthrottled; the same downloader started again must reach
        // DOWNLOADED with the whole video.
        server.enqueue(new MockResponse().setBody(new Buffer().write(VIDEO)));
        downloader.start();
        host.settle(500);
        assertEquals(DownloadStatus.DOWNLOADED.getOrigin(), DatabaseHelper.findLesson(7, 1).status);
        assertArrayEquals(VIDEO, Files.readAllBytes(file(1).toPath()));
    }

    @Test
    public void stopDownloadLessonAbortsTheTransferAndPausesTheLesson() throws Exception {
        download(1, true);
        host.settle(300);
        // The arguments are course id 7 and res id 1.
        host.call("YdwMgr", "stopDownloadLesson", "[7,1]");
        host.settle(500);

        assertEquals("YdwMgr.stopDownloadLesson -> OK \"OK\"", host.lines.get(0));
        // Only the stop answer is recorded; the aborted download sends no answer of its own.
        assertEquals(1, host.lines.size());
        assertEquals(DownloadStatus.PAUSED.getOrigin(), DatabaseHelper.findLesson(7, 1).status);
        // The final file is never created, and the partial file is shorter than the video.
        assertFalse(file(1).exists());
        assertTrue(new File(file(1) + ".downloaded").length() < VIDEO.length);
        assertFalse(DownloadManager.getInstance().isDownloading());
    }

    @Test
    public void deleteLessonAndDeleteLessonsRemoveFilesAndRowsAndRecount() throws Exception {
        // Two fast downloads. await returns on the first answer, and settle gives the second one
        // time to finish.
        download(1, false);
        download(2, false);
        host.await("YdwMgr.downloadLesson -> OK");
        host.settle(300);

        // Deleting lesson 1 removes its file and its row, and the course count drops to one.
        host.call("YdwMgr", "deleteLesson", "[7,1]");
        host.settle(200);
        assertFalse(file(1).exists());
        assertNull(DatabaseHelper.findLesson(7, 1));
        assertEquals(1, DatabaseHelper.findCourse(7).download_count);

        // deleteLessons takes an array of {course_id, res_id} objects.
        host.call("YdwMgr", "deleteLessons", "[[{\"course_id\":7,\"res_id\":2}]]");
        host.settle(200);
        assertFalse(file(2).exists());
        assertEquals(0, DatabaseHelper.findLessons(7).size());
        // With no lessons left, the course row still exists, and its count is 0.
        assertEquals(0, DatabaseHelper.findCourse(7).download_count);
    }

    @Test
    public void deleteCoursesRemovesTheLessonFilesAndTheCourse() throws Exception {
        download(1, false);
        host.await("YdwMgr.downloadLesson -> OK");
        // deleteCourses takes an array of course ids and removes the lesson files, the lesson rows
        // and the course row.
        host.call("YdwMgr", "deleteCourses", "[[7]]");

        assertTrue(host.lines.contains("YdwMgr.deleteCourses -> OK \"OK\""));
        assertFalse(file(1).exists());
        assertNull(DatabaseHelper.findCourse(7));
        assertEquals(0, DatabaseHelper.findLessons(7).size());
    }

    @Test
    public void downloadListsReadBackWhatWasWrittenAndAMissingFileComesBackPaused() throws Exception {
        // Course 8 is stored with no lessons. The regex below pins that the courses array begins
        // with Algebra and carries download_count 1.
        host.call("YdwMgr", "updateCourseDetail", "[{\"course\":{\"id\":8,\"title\":\"Never queued\"}}]");
        download(1, false);
        host.await("YdwMgr.downloadLesson -> OK");
        host.settle(200);
        host.call("YdwMgr", "getDownloadCourses", "[]");
        assertTrue(host.await("YdwMgr.getDownloadCourses -> OK").matches(".*\"courses\":\\[\\{\"title\":\"Algebra\".*\"download_count\":1.*\\}\\]\\}"));

        // The finished file is deleted without the database knowing. Reading the lessons must then
        // answer status 1 and download_size 0, and store PAUSED for lesson 1.
        assertTrue(file(1).delete());
        host.call("YdwMgr", "getDownloadLessons", "[7]");
        String lessons = host.await("YdwMgr.getDownloadLessons -> OK");
        assertTrue(lessons, lessons.contains("\"res_id\":1,\"name\":\"L1\""));
        assertTrue(lessons, lessons.contains("\"status\":1,"));
        assertTrue(lessons, lessons.contains("\"download_size\":0,"));
        assertEquals(DownloadStatus.PAUSED.getOrigin(), DatabaseHelper.findLesson(7, 1).status);
    }

    @Test
    public void startupCheckPausesInterruptedAndLostLessonsAndRecordsFoundFiles() throws Exception {
        download(1, false);
        host.await("YdwMgr.downloadLesson -> OK");
        host.settle(200);
        assertTrue(file(1).delete());
        // Three cases: lesson 1 was downloaded but its file deleted, lesson 2 was left
        // DOWNLOADING, and lesson 3 is DOWNLOADED with a file written by hand.
        DownloadManager.getInstance().replaceLesson(new org.json.JSONObject(lesson(2, 2)), DownloadStatus.DOWNLOADING.getOrigin(), true);
        DownloadManager.getInstance().replaceLesson(new org.json.JSONObject(lesson(3, 2)), DownloadStatus.DOWNLOADED.getOrigin(), true);
        Files.write(file(3).toPath(), VIDEO);

        // Starting the service runs the startup check over the stored lessons.
        host.startService();
        assertEquals(DownloadStatus.PAUSED.getOrigin(), DatabaseHelper.findLesson(7, 2).status);
        LessonEntity lost = DatabaseHelper.findLesson(7, 1);
        assertEquals(DownloadStatus.PAUSED.getOrigin(), lost.status);
        assertEquals(0, lost.download_size);
        // recounted without the lost lesson: only lesson 3, which has no size yet
        assertEquals(0, DatabaseHelper.findCourse(7).download_size);
        // Lesson 3's file is found, so its path is recorded as native_url and it stays DOWNLOADED.
        assertEquals(file(3).getAbsolutePath(), DatabaseHelper.findLesson(7, 3).native_url);
        assertEquals(DownloadStatus.DOWNLOADED.getOrigin(), DatabaseHelper.findLesson(7, 3).status);
    }
}
