/*
 * Robolectric tests of the YdwMgr plugin's file, sharing, device-info and permission actions. Each
 * action is called through AppHost with a JSON argument array and judged by the recorded answer
 * lines, the intents the host started and Robolectric shadows of the system services. Permission
 * prompts are answered by running allow, deny or grant, and leaving a settings screen by back. A
 * fresh host is booted before every test, so line indexes start at 0 in each.
 */
package com.lorlatia.ydw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import io.lorlatia.ydw.AppHost;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class YdwMgrTest {
    /**
     * A small fixed payload; the tests compare saved and moved files against it byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private AppHost host;
    private Application app;

    @Before
    public void setUp() {
        host = AppHost.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The public Pictures subfolder where saved and moved images are expected to land.
     */
    private File pictures() {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/一等文");
    }

    private boolean scanned(File file) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                && Uri.fromFile(file).equals(intent.getData()));
    }

    @Test
    public void downloadAsksTheSystemDownloadManagerAndRefusesBadArguments() {
        // The URL and name arrive percent-encoded. The answer echoes the URL as given, while the
        // title and destination must use the decoded name "a b.pdf".
        host.call("YdwMgr", "download", "[\"http://127.0.0.1:9/a%20b.pdf\",\"a%20b.pdf\",\"notes\"]");
        // JSON escapes each slash as \/, which is why the echoed URL looks escaped.
        assertEquals("YdwMgr.download -> OK \"http:\\/\\/127.0.0.1:9\\/a%20b.pdf\"", host.lines.get(0));
        android.app.DownloadManager manager = app.getSystemService(android.app.DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("a b.pdf", request.getTitle());
        // The destination is the app's own Downloads folder under external files, not public
        // storage.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a b.pdf").getPath(), request.getDestination().getPath());

        // An empty URL is refused with the generic argument message.
        host.call("YdwMgr", "download", "[\"\",\"a.pdf\",\"notes\"]");
        assertEquals("YdwMgr.download -> ERROR \"Expected one non-empty string argument.\"", host.lines.get(1));
        // "..%2F..%2Fa.pdf" decodes to "../../a.pdf", a path leading out of the folder. It is
        // refused, and the request count staying 1 shows nothing was queued for it.
        host.call("YdwMgr", "download", "[\"http://127.0.0.1:9/a.pdf\",\"..%2F..%2Fa.pdf\",\"notes\"]");
        assertEquals("YdwMgr.download -> ERROR \"Invalid filename\"", host.lines.get(2));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void downloadImageAsksForStorageThenSavesTheImageIntoPictures() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(IMAGE)));
        String args = "[\"" + server.url("/p.png") + "\",\"p.png\",\"d\"]";
        // The first call only asks for the write-storage permission; nothing is answered until the
        // prompt is decided.
        host.call("YdwMgr", "downloadImage", args);
        assertEquals("asked android.permission.WRITE_EXTERNAL_STORAGE", host.lines.get(0));
        // Denying answers the denial error, and the call ends there.
        host.run("deny");
        assertEquals("YdwMgr.downloadImage -> ERROR \"Request permission has been denied.\"", host.lines.get(1));

        // The retry asks again; allowing runs the transfer, which answers with the saved file's
        // path once it completes.
        host.call("YdwMgr", "downloadImage", args);
        host.run("allow");
        File saved = new File(pictures(), "p.png");
        assertEquals("YdwMgr.downloadImage -> OK \"" + saved.getPath().replace("/", "\\/") + "\"", host.await("YdwMgr.downloadImage -> OK"));
        assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
        // The image must not be written into the lesson download folder.
        assertFalse(new File(YdwUserClient.getShareInstance().getDownloadDir(), "p.png").exists());
        assertTrue(scanned(saved));

        // A name containing "../" is refused. It is the fifth line, after two asks, the denial and
        // the saved path.
        host.call("YdwMgr", "downloadImage", "[\"" + server.url("/p.png") + "\",\"../p.png\",\"d\"]");
        assertEquals("YdwMgr.downloadImage -> ERROR \"Invalid filename\"", host.lines.get(4));
        server.shutdown();
    }

    @Test
    public void shareFileOpensTheChooserWithAContentUriOrToastsAMissingFile() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "notes.pdf");
        Files.write(file.toPath(), IMAGE);
        host.call("YdwMgr", "shareFile", "[\"" + file + "\"]");
        // Sharing an existing file starts a chooser that wraps the send intent.
        Intent chooser = host.started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI of the app's file provider with read permission
        // granted, never as a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("io.lorlatia.ydw.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(host.lines.contains("YdwMgr.shareFile -> OK \"OK\""));
        // Sharing leaves the file's bytes unchanged.
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(file.getPath()).toPath()));

        // For a missing file the same message is both shown as a toast and answered as the error.
        host.call("YdwMgr", "shareFile", "[\"" + new File(app.getExternalFilesDir(null), "gone.pdf") + "\"]");
        assertTrue(host.lines.contains("toast 分享文件不存在"));
        assertTrue(host.lines.contains("YdwMgr.shareFile -> ERROR \"分享文件不存在\""));
    }

    @Test
    public void addMediaMovesTheFileIntoPicturesAndAddCompletedDownloadRegistersIt() throws Exception {
        File image = new File(app.getExternalFilesDir(null), "shot.png");
        Files.write(image.toPath(), IMAGE);
        host.call("YdwMgr", "addMedia", "[{\"nativeURL\":\"" + Uri.fromFile(image) + "\"}]");
        // The file is moved rather than copied: the bytes exist under Pictures, the source is gone
        // and the new path was scanned.
        File moved = new File(pictures(), "shot.png");
        assertArrayEquals(IMAGE, Files.readAllBytes(moved.toPath()));
        assertFalse(image.exists());
        assertTrue(scanned(moved));
        assertTrue(host.lines.contains("YdwMgr.addMedia -> OK \"OK\""));

        // addCompletedDownload registers the moved file with the system download manager, using
        // its absolute path, an image/png type and its byte length.
        host.call("YdwMgr", "addCompletedDownload", "[\"" + Uri.fromFile(moved) + "\"]");
        assertTrue(host.lines.contains("YdwMgr.addCompletedDownload -> OK \"OK\""));
        ShadowDownloadManager.CompletedDownload download = shadowOf(app.getSystemService(android.app.DownloadManager.class)).getCompletedDownload(0);
        assertEquals(moved.getAbsolutePath(), download.getPath());
        assertEquals("image/png", download.getMimeType());
        assertEquals(IMAGE.length, download.getLength());
    }

    @Test
    public void versionDeviceTokenAndStorageDirectoriesAreAnswered() {
        host.call("YdwMgr", "getVersion", "[]");
        host.call("YdwMgr", "getDeviceToken", "[]");
        host.call("YdwMgr", "getExternalFilesDir", "[\"Movies\"]");
        host.call("YdwMgr", "getExternalStorageDirectory", "[]");
        // The version answer is an object with both the code and the name, as the package info
        // gives them in this environment.
        assertEquals("YdwMgr.getVersion -> OK {\"versionCode\":1,\"versionName\":\"1.0.0\"}", host.lines.get(0));
        // Both device-token fields answer as empty strings here.
        assertEquals("YdwMgr.getDeviceToken -> OK {\"registrationId\":\"\",\"udid\":\"\"}", host.lines.get(1));
        assertEquals("YdwMgr.getExternalFilesDir -> OK \"" + app.getExternalFilesDir("Movies").getPath().replace("/", "\\/") + "\"", host.lines.get(2));
        File storage = Environment.getExternalStorageDirectory();
        assertEquals("YdwMgr.getExternalStorageDirectory -> OK \"" + storage.getPath().replace("/", "\\/") + "\"", host.lines.get(3));
        // Answering the storage directory also leaves a Download folder inside it.
        assertTrue(new File(storage, "Download").isDirectory());
    }

    @Test
    public void requestPermissionAnswersWhatTheUserChose() throws Exception {
        // An empty list answers a structured error that names the action and says at least one
        // permission is needed.
        host.call("YdwMgr", "requestPermission", "[]");
        assertEquals("YdwMgr.requestPermission -> ERROR {\"error\":\"requestPermission\",\"message\":\"At least one permission.\"}", host.lines.get(0));

        // Both actions answer hasPermission: allow gives true and deny gives false.
        host.call("YdwMgr", "requestPermission", "[\"android.permission.CAMERA\"]");
        host.run("allow");
        host.call("YdwMgr", "requestPermissions", "[\"android.permission.RECORD_AUDIO\",\"android.permission.CAMERA\"]");
        host.run("deny");
        // The asked line lists every requested permission, in the order given.
        assertEquals("asked android.permission.CAMERA", host.lines.get(1));
        assertEquals("YdwMgr.requestPermission -> OK {\"hasPermission\":true}", host.lines.get(2));
        assertEquals("asked android.permission.RECORD_AUDIO android.permission.CAMERA", host.lines.get(3));
        assertEquals("YdwMgr.requestPermissions -> OK {\"hasPermission\":false}", host.lines.get(4));

        // The overlay permission is not prompted for. The action opens the overlay settings screen
        // instead and does not answer until the page is returned to.
        host.call("YdwMgr", "requestPermission", "[\"android.permission.SYSTEM_ALERT_WINDOW\"]");
        assertTrue(host.lines.get(5).startsWith("started android.settings.action.MANAGE_OVERLAY_PERMISSION"));
        // grant changes the permission while the settings screen is open; back returns to the
        // page, and only then is true answered.
        host.run("grant android.permission.SYSTEM_ALERT_WINDOW");
        host.back();
        assertEquals("YdwMgr.requestPermission -> OK {\"hasPermission\":true}", host.lines.get(6));
    }
}
