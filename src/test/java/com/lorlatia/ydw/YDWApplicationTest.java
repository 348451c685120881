/*
 * Robolectric tests of what application start sets up, and of the crash reporter. Booting AppHost
 * is expected to create: the lesson download folder under external files with a .nomedia marker, a
 * data folder in the cache dir, the service's notification channel, the ydw-V2.db database with
 * its course, lesson and handout tables, and the three plugins. Running init again moves lessons
 * left in the old external-cache folder. The other tests follow the download service into and out
 * of the foreground as the page pauses and resumes, and check that an uncaught exception is posted
 * as JSON and still passed to the handler installed before.
 */
package com.lorlatia.ydw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Build;

import com.activeandroid.Cache;
import com.lorlatia.ydw.download.FileHelper;

import io.lorlatia.ydw.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YDWApplicationTest {

    @Test
    public void startPreparesStorageTheServiceItsDatabaseAndThePlugins() {
        AppHost host = AppHost.boot();
        Application app = RuntimeEnvironment.getApplication();
        File lessons = new File(app.getExternalFilesDir(null), "lesson_cache");
        // The download dir must be exactly lesson_cache under the app's external files dir, not
        // under the external cache.
        assertEquals(lessons, YdwUserClient.getShareInstance().getDownloadDir());
        assertTrue(new File(lessons, ".nomedia").isFile());
        assertTrue(new File(app.getCacheDir(), "data").isDirectory());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(YdwService.CHANNEL_ID));

        // The database opened through Cache.openDatabase must be the file ydw-V2.db in the app's
        // database folder.
        assertEquals(app.getDatabasePath("ydw-V2.db").getPath(), Cache.openDatabase().getPath());
        List<String> tables = new ArrayList<>();
        // Lists the table names from sqlite_master; try-with-resources closes the cursor even when
        // an assertion fails.
        try (Cursor cursor = Cache.openDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // containsAll allows extra tables; the message prints the names actually found.
        assertTrue(tables.toString(), tables.containsAll(List.of("courses", "lessons", "handouts")));

        assertTrue(host.plugin("YdwMgr") instanceof YdwMgr);
        assertTrue(host.plugin("IMMgr") instanceof IMMgr);
        assertTrue(host.plugin("PolyvMgr") instanceof PolyvMgr);
    }

    @Test
    public void lessonsLeftInTheOldCacheAreMovedOnStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The current download dir is deleted first, so the .nomedia check below proves that init
        // recreated it.
        FileHelper.deleteDir(YdwUserClient.getShareInstance().getDownloadDir());
        File old = new File(app.getExternalCacheDir(), "lesson_cache");
        // mkdirs returns true only when it created the folder, so this also proves the old folder
        // was absent before.
        assertTrue(new File(old, "lesson_1_2").mkdirs());

        // init runs again on the shared instance, and the lesson folder left in the old cache must
        // end up in getDownloadDir.
        YdwUserClient.getShareInstance().init(app);
        assertTrue(new File(YdwUserClient.getShareInstance().getDownloadDir(), "lesson_1_2").exists());
        assertTrue(new File(YdwUserClient.getShareInstance().getDownloadDir(), ".nomedia").exists());
    }

    @Test
    public void pausingThePageDuringADownloadPutsTheServiceInTheForeground() throws Exception {
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 2; i++) {
            // Each answer is 60000 bytes sent 10000 every 200 ms, so six chunks take about 1.2 s.
            // Two answers are queued, one for each download.
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[60000])).throttleBody(10000, 200, TimeUnit.MILLISECONDS));
        }
        AppHost host = AppHost.boot();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // %d takes the res_id, so the same lesson JSON serves both downloads, 1 and 2.
        String lesson = "[{\"id\":7,\"title\":\"Algebra\"},{\"course_id\":7,\"res_id\":%d,\"name\":\"L\",\"v_type\":2,\"video_id\":\"v\",\"video_url\":\"" + server.url("/v") + "\"}]";
        host.call("YdwMgr", "downloadLesson", String.format(lesson, 1));

        // Pausing during a download must show the download notification, and it must be the only
        // notification.
        host.run("pause");
        assertTrue(host.lines.contains("notification 课件下载中: 点击进入一等文"));
        assertEquals(1, shadowOf(manager).size());
        // Resume stops the foreground state and removes the notification.
        host.run("resume");
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // The service stays bound after resume.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(0, shadowOf(manager).size());

        // The first transfer must have answered before the second starts, so the second pause
        // happens with only one download running.
        host.await("YdwMgr.downloadLesson -> OK");
        host.call("YdwMgr", "downloadLesson", String.format(lesson, 2));
        host.run("pause");
        assertEquals(1, shadowOf(manager).size());
        // Lets the second transfer finish while the page is still paused; its completion alone
        // must clear the notification.
        host.run("wait 3");
        assertEquals(2, host.lines.stream().filter(line -> line.startsWith("YdwMgr.downloadLesson -> OK")).count());
        assertEquals(0, shadowOf(manager).size());
        server.shutdown();
    }

    @Test
    public void anUncaughtExceptionIsPostedAsJsonToTheReportAddress() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        // The test points the report at the mock server through the ydw.report.url property;
        // finally clears the property again.
        System.setProperty("ydw.report.url", server.url("/report").toString());
        try {
            AppHost host = AppHost.boot();
            // setViewer supplies the user id and name that the report is expected to carry.
            host.call("PolyvMgr", "setViewer", "[\"v9\",\"Bob\"]");
            List<Throwable> passedOn = new ArrayList<>();
            // The handler is installed before YDWApplication is constructed, and the crash must
            // still reach it. This means the app's constructor is expected to keep whatever
            // default handler exists and pass exceptions on to it.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
            new YDWApplication();
            host.run("crash boom");
            assertEquals("boom", passedOn.get(0).getMessage());
            // takeRequest returns null after 5 seconds without a request, which then fails at
            // getMethod.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            JSONObject report = new JSONObject(request.getBody().readUtf8());
            assertEquals("android", report.getString("platform"));
            // Only the start is pinned: the error field begins with the exception's toString, and
            // anything after it is not checked.
            assertTrue(report.getString("error").startsWith("java.lang.RuntimeException: boom"));
            assertEquals(Build.VERSION.RELEASE, report.getString("systemVersion"));
            assertEquals(Build.MODEL, report.getString("systemModel"));
            assertEquals(Build.BRAND, report.getString("deviceBrand"));
            assertEquals("v9", report.getString("userId"));
            assertEquals("Bob", report.getString("username"));
        } finally {
            // The property, the default handler and the server are reset even when an assertion
            // fails, so later tests see neither a report address nor this handler.
            System.clearProperty("ydw.report.url");
            Thread.setDefaultUncaughtExceptionHandler(null);
            server.shutdown();
        }
    }
}
