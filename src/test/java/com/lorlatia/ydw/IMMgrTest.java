/*
 * Robolectric tests of the IMMgr plugin, driven through AppHost. Each test boots a host, calls
 * plugin actions with JSON argument arrays and reads the host's recorded lines. In those lines,
 * results appear as "IMMgr.action -> OK value" or "-> ERROR value" and notifications as
 * "notification title: text". Page events are fed with run("pause"), run("resume") or a message
 * written as "im" followed by its JSON. The tests check three things: a failed login answers a
 * bare code, notifications need a successful login and appear only while the page is paused, and
 * each device maker gets its badge by a different route.
 */
package com.lorlatia.ydw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.lorlatia.ydw.AppHost;
import io.lorlatia.ydw.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class IMMgrTest {
    /**
     * One received message as the host takes it: the word im, then JSON with session, sender
     * account, nick, content and server id. The channel test checks that the account, server id
     * and content come back.
     */
    private static final String MESSAGE = "im {\"sessionId\":\"s1\",\"fromAccount\":\"a1\",\"fromNick\":\"Ann\",\"content\":\"hello\",\"serverId\":99}";

    private AppHost current;

    /**
     * Counts the recorded notification lines, so tests can assert how many status-bar
     * notifications were posted.
     */
    private long notifications() {
        return current.lines.stream().filter(line -> line.startsWith("notification ")).count();
    }

    @Test
    public void loginAnswersTheCodeOnFailureAndTurnsNotificationsOnOnSuccess() throws Exception {
        current = AppHost.boot();
        // With an empty uid the login is expected to fail, and its error value is the plain number
        // 400 rather than a message string.
        current.call("IMMgr", "login", "[{\"im\":{\"uid\":\"\",\"token\":\"t\",\"appkey\":\"k\"}}]");
        assertEquals("IMMgr.login -> ERROR 400", current.lines.get(0));
        // Even with the page paused, a message received before any successful login posts no
        // notification.
        current.run("pause");
        current.run(MESSAGE);
        assertEquals(0, notifications());

        current.run("resume");
        // After resume, a login with a non-empty uid answers OK with the string "OK".
        current.call("IMMgr", "login", "[{\"im\":{\"uid\":\"u1\",\"token\":\"t\",\"appkey\":\"k\"}}]");
        assertTrue(current.lines.contains("IMMgr.login -> OK \"OK\""));
        current.run("pause");
        current.run(MESSAGE);
        // The notification title is the sender's nick, and its text is the message content.
        assertTrue(current.lines.contains("notification Ann: hello"));
    }

    @Test
    public void messagesReachTheChannelAndShowInTheStatusBarOnlyWhileThePageIsPaused() throws Exception {
        current = AppHost.boot();
        current.call("IMMgr", "login", "[{\"im\":{\"uid\":\"u1\",\"token\":\"t\",\"appkey\":\"k\"}}]");
        // messageChannel keeps its answer open: every received batch adds another OK line, which
        // is why three such lines exist by the end.
        current.call("IMMgr", "messageChannel", "[]");
        current.run(MESSAGE);
        // await returns the first recorded line with this prefix; the rest of that line is a JSON
        // array holding the batch.
        String batch = current.await("IMMgr.messageChannel -> OK ");
        JSONArray messages = new JSONArray(batch.substring("IMMgr.messageChannel -> OK ".length()));
        assertEquals(1, messages.length());
        assertEquals("a1", messages.getJSONObject(0).getString("fromAccount"));
        assertEquals(99, messages.getJSONObject(0).getLong("serverId"));
        assertEquals("hello", messages.getJSONObject(0).getString("content"));
        // While the page is resumed, messages go to the channel only, with no notification.
        assertEquals(0, notifications());

        // Pause and then one message: exactly one notification.
        current.run("pause");
        current.run(MESSAGE);
        assertEquals(1, notifications());
        // After resume, a further message leaves the count at one, so only the message received
        // while paused was shown.
        current.run("resume");
        current.run(MESSAGE);
        assertEquals(1, notifications());
        // Three messages were fed, and all three reached the channel whether the page was paused
        // or not.
        assertEquals(3, current.lines.stream().filter(line -> line.startsWith("IMMgr.messageChannel -> OK")).count());
    }

    /** The Huawei launcher's badge provider. */
    public static class Launcher extends ContentProvider {
        /**
         * Static, so the test can read the extras after the provider instance that Robolectric
         * created has handled the call.
         */
        static Bundle badge;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any other method name fails the test, so setBadgeNumber must call change_badge.
            assertEquals("change_badge", method);
            badge = extras;
            return null;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setBadgeNumberGoesToTheLauncherOfTheDeviceMaker() {
        current = AppHost.boot();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A maker the code does not handle: setBadgeNumber posts nothing and the notification
        // count stays 0.
        ShadowBuild.setManufacturer("OPPO");
        current.call("IMMgr", "setBadgeNumber", "[3]");
        assertEquals(0, shadowOf(manager).size());

        ShadowBuild.setManufacturer("HUAWEI");
        // Registers Launcher under the authority that setBadgeNumber calls for this maker.
        Robolectric.buildContentProvider(Launcher.class).create("com.huawei.android.launcher.settings");
        current.call("IMMgr", "setBadgeNumber", "[4]");
        // The extras carry the count under badgenumber, the app's package and the class name of
        // the launcher activity.
        assertEquals(4, Launcher.badge.getInt("badgenumber"));
        assertEquals("io.lorlatia.ydw", Launcher.badge.getString("package"));
        assertEquals(MainActivity.class.getName(), Launcher.badge.getString("class"));

        // For this maker the badge is carried by the number field of a notification in
        // badge_channel, and that channel exists afterwards.
        ShadowBuild.setManufacturer("Xiaomi");
        current.call("IMMgr", "setBadgeNumber", "[5]");
        Notification badge = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(5, badge.number);
        assertEquals("badge_channel", badge.getChannelId());
        assertNotNull(manager.getNotificationChannel("badge_channel"));
        // No INVALID_ACTION in any recorded line, which the assertion message prints in full on
        // failure.
        assertFalse(current.lines.toString(), current.lines.toString().contains("INVALID_ACTION"));
    }
}
