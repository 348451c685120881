/*
 * Checks the Polyv paths of the YdwMgr and PolyvMgr plugins. Each test starts a MockWebServer,
 * points the polyv.vod.url property at its /vod path before booting a fresh host, and afterwards
 * clears the property and stops the server. Download tests follow the lesson row through
 * DatabaseHelper and the files under the SDK's download folder. Play tests read the host's printed
 * lines and static fields.
 */
package io.lorlatia.ydw.play.polyv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.lorlatia.ydw.download.DatabaseHelper;
import com.lorlatia.ydw.download.DownloadStatus;
import com.lorlatia.ydw.model.LessonEntity;

import io.lorlatia.ydw.AppHost;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolyvTest {
    /**
     * Bytes served. Throttled at 10000 bytes per 200 ms, the body takes about two seconds over ten
     * chunks.
     */
    private static final int SIZE = 100000;
    private final MockWebServer server = new MockWebServer();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("polyv.vod.url", server.url("/vod").toString());
        host = AppHost.boot();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("polyv.vod.url");
        server.shutdown();
    }

    private void downloadSlowly() {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[SIZE])).throttleBody(10000, 200, TimeUnit.MILLISECONDS));
        // Arguments: the course with id 8, then lesson res_id 2 of course 8 with video vid77 and
        // an empty video_url; findLesson(8, 2) reads back its row.
        host.call("YdwMgr", "downloadLesson", "[{\"id\":8,\"title\":\"Geo\"},{\"course_id\":8,\"res_id\":2,\"name\":\"L2\",\"v_type\":1,\"video_id\":\"vid77\",\"video_url\":\"\"}]");
    }

    private File videoDir() {
        return new File(PolyvSDKClient.getInstance().getDownloadDir(), "vid77");
    }

    @Test
    public void cloudLessonDownloadRecordsItsSizesAndEndsDownloaded() throws Exception {
        downloadSlowly();
        // 500 ms in, only a few of the ten chunks have arrived, so the row is still downloading
        // yet already holds the full size.
        host.settle(500);
        LessonEntity lesson = DatabaseHelper.findLesson(8, 2);
        assertEquals(DownloadStatus.DOWNLOADING.getOrigin(), lesson.status);
        assertEquals(SIZE, lesson.file_size);
        assertTrue(lesson.download_size < SIZE);

        // Waits up to ten seconds for the final answer, well past the two-second body.
        host.await("YdwMgr.downloadLesson -> OK");
        lesson = DatabaseHelper.findLesson(8, 2);
        assertEquals(DownloadStatus.DOWNLOADED.getOrigin(), lesson.status);
        assertEquals(SIZE, lesson.file_size);
        assertEquals(SIZE, lesson.download_size);
        // The video is fetched from the property's URL plus / and the video id.
        assertEquals("/vod/vid77", server.takeRequest().getPath());
        assertEquals(SIZE, new File(videoDir(), "vid77.mp4").length());
    }

    @Test
    public void cloudLessonStopsAndIsDeletedWithItsFolder() throws Exception {
        downloadSlowly();
        // Stopped 400 ms in, well before the body ends; the row pauses, but the partial folder
        // stays until deleteLesson removes both.
        host.settle(400);
        host.call("YdwMgr", "stopDownloadLesson", "[8,2]");
        host.settle(500);
        assertEquals(DownloadStatus.PAUSED.getOrigin(), DatabaseHelper.findLesson(8, 2).status);
        assertTrue(videoDir().exists());

        host.call("YdwMgr", "deleteLesson", "[8,2]");
        host.settle(300);
        assertNull(DatabaseHelper.findLesson(8, 2));
        assertFalse(videoDir().exists());
    }

    @Test
    public void playDownloadLessonOpensTheOfflinePlayerOnTheVideo() {
        host.call("YdwMgr", "playDownloadLesson", "[{\"viewer_id\":\"s1\"},{\"video_id\":\"vid77\",\"name\":\"L2\"}]");
        assertTrue(host.lines.contains("YdwMgr.playDownloadLesson -> OK \"OK\""));
        // The answer comes first. The player start is awaited, and its extras carry vid=vid77.
        assertTrue(host.await("started com.easefun.polyvsdk.activity.PolyvPlayerActivity").contains("vid=vid77"));
    }

    @Test
    public void initAndSetViewerKeepTheCredentialsAndTheViewer() {
        host.call("PolyvMgr", "init", "[\"u1\",\"app1\",\"sec1\"]");
        assertEquals("u1", PolyvCloudApp.userId);
        assertEquals("app1", PolyvCloudApp.appId);
        assertEquals("sec1", PolyvCloudApp.appSecret);
        host.call("PolyvMgr", "setViewer", "[\"v9\",\"Bob\"]");
        assertEquals("v9", PolyvCloudApp.viewerId);
        assertEquals("Bob", PolyvCloudApp.viewerName);
        host.call("PolyvMgr", "setViewer2", "[{\"viewerId\":\"v10\",\"viewerName\":\"Ann\",\"marqueeName\":\"A\"}]");
        assertEquals("v10", PolyvCloudApp.viewerId);
        assertEquals("Ann", PolyvCloudApp.viewerName);
        // Nothing has been printed since boot, so these three actions answer nothing to the page.
        assertTrue(host.lines.toString(), host.lines.isEmpty());
    }

    @Test
    public void playLiveAndPlayVideoSignInThenOpenTheSceneAndAFailedSignInShowsItsMessage() {
        host.call("PolyvMgr", "init", "[\"u1\",\"app1\",\"sec1\"]");
        host.call("PolyvMgr", "setViewer", "[\"v9\",\"Bob\"]");
        host.call("PolyvMgr", "playLive", "[\"ch1\",{\"lesson\":{\"teacher\":\"T\",\"title\":\"C\",\"subtitle\":\"S\"}}]");
        String live = host.await("started com.easefun.polyv.livecloudclass.scenes.PLVLCCloudClassActivity");
        assertTrue(live, live.contains("isLive=true") && live.contains("channelId=ch1") && live.contains("viewerId=v9"));
        // Besides starting the live scene, the call sets the shared PlayScene.status.
        assertEquals("直播中", com.lorlatia.ydw.PlayScene.status);
        host.back();

        // await returns the oldest match, so the live line is cleared for it to find the playback
        // one.
        host.lines.clear();
        host.call("PolyvMgr", "playVideo", "[\"vid77\",\"ch1\",{}]");
        String playback = host.await("started com.easefun.polyv.livecloudclass.scenes.PLVLCCloudClassActivity");
        assertTrue(playback, playback.contains("isLive=false") && playback.contains("vid=vid77") && playback.contains("channelType=ALONE"));
        host.back();

        // With a null channel the sign-in fails, and its message is shown as a toast rather than a
        // started scene.
        host.call("PolyvMgr", "playVideo", "[\"vid77\",null,{}]");
        assertTrue(host.await("toast ").startsWith("toast 登录失败"));
    }
}
