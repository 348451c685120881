/*
 * Plays Android's and Cordova's part around the app under Robolectric. Activities live in stack as
 * controllers, the last one on top. settle runs the main looper in short steps and calls observe,
 * which pops finished activities, launches the app's own started activities, holds permission
 * requests and outside screens for later answers, and prints notifications and toasts. run turns
 * one text command into a device action, or an unknown first word into a plugin call. Every
 * printed answer goes to lines, where tests read it or wait for it with await.
 */
package io.lorlatia.ydw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.lorlatia.ydw.YdwService;
import com.netease.nimlib.sdk.NimServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start: does the host's part (Android's and Cordova's) for the app, then runs the
 * lines of the file named by -Dhost.actions, printing what the page and the device would see.
 * Tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * The intent action and extras of a runtime permission request; observe holds such an intent
     * for allow or deny rather than treating it as a started screen.
     */
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Synchronized so lines can be added from any thread; await holds its lock while iterating, as
     * such lists require.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only launch pushes and only observe pops, one finished activity per call.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> started = new ArrayList<>();
    public YdwService service;
    private final List<Notification> seen = new ArrayList<>();
    private int toasts;
    /**
     * asked is the permission request awaiting allow or deny; external is the latest screen
     * started outside the app, which back answers.
     */
    private Intent asked, external;
    /**
     * The activity that was on top when asked or external was set; it receives their result.
     */
    private Activity caller;

    @Test
    public void start() throws Exception {
        AppHost host = boot();
        // Runs the commands in the file named by the host.actions property, skipping blank lines
        // and lines starting with #, and echoes each one after a >.
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("host.actions")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    host.run(line.trim());
                }
            }
        }
    }

    /** Android's part: the Application (made by Robolectric), the service it started, then MainActivity. */
    public static AppHost boot() {
        AppHost host = new AppHost();
        host.startService();
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        return host;
    }

    public void startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), YdwService.class);
        }
        service = Robolectric.buildService(YdwService.class, intent).create().startCommand(0, 1).get();
        // Any bindService call from the app then connects to this same service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, YdwService.class), service.onBind(intent));
        String path = service.getDatabasePath("ydw-V2.db").getPath();
        // Waits up to ten seconds, settling 20 ms a round, until ActiveAndroid's database is the
        // service's ydw-V2.db file; on time-out it goes on without failing.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (Cache.openDatabase() != null && path.equals(Cache.openDatabase().getPath())) {
                break;
            }
            settle(20);
        }
        settle(300);
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public <T extends CordovaPlugin> T plugin(String name) {
        // Takes the first Cordova engine view of the top activity, depth first, and asks its
        // plugin manager for the named plugin. The cast is unchecked, so a wrong type fails only
        // where the caller uses it.
        View view = find(top().getWindow().getDecorView(), v -> v instanceof CordovaWebViewEngine.EngineView);
        @SuppressWarnings("unchecked")
        T plugin = (T) ((CordovaWebViewEngine.EngineView) view).getCordovaWebView().getPluginManager().getPlugin(name);
        return plugin;
    }

    /** Calls a plugin as Cordova's bridge does, printing each result it answers. */
    public void call(final String pluginName, final String action, String rawArgs) {
        CordovaPlugin plugin = plugin(pluginName);
        CallbackContext callback = new CallbackContext(action, plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // as Cordova does, a finished call answers no more
                if (isFinished()) {
                    return;
                }
                super.sendPluginResult(result);
                // For example YdwMgr.play -> OK "OK": the status named by its ordinal, then the
                // message, which for a string keeps its JSON quotes.
                print(pluginName + "." + action + " -> " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
            }
        };
        try {
            // As Cordova's bridge does, an action the plugin does not know answers INVALID_ACTION,
            // and bad arguments answer JSON_EXCEPTION.
            if (!plugin.execute(action, rawArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
        settle(200);
    }

    public void run(String line) throws Exception {
        // Only the first space splits, so tap 1.5x gives the command tap and the rest 1.5x.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Activity top = top();
        switch (words[0]) {
            case "wait":
                settle((long) (Double.parseDouble(rest) * 1000));
                break;
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest);
                // Drawing over other apps is a settings check rather than a runtime grant, so it
                // is set separately.
                if (rest.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                    ShadowSettings.setCanDrawOverlays(true);
                }
                break;
            case "allow":
            case "deny":
                // the user's tap on the system dialog, whose result Android hands to the activity
                String[] names = asked.getStringArrayExtra(PERMISSION_NAMES);
                // One result per requested name, all alike. With no pending request, asked is null
                // and this throws; it is cleared after answering.
                int[] results = new int[names.length];
                Arrays.fill(results, words[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (words[0].equals("allow")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                }
                // Handed to the activity that asked, as the result of its request intent.
                shadowOf(caller).receiveResult(asked, Activity.RESULT_OK,
                        new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
                asked = null;
                break;
            case "pause":
                stack.get(stack.size() - 1).pause().stop();
                break;
            case "resume":
                stack.get(stack.size() - 1).restart().resume();
                break;
            case "tap":
                // An id name in the app's package is tried first. Without such a view, the first
                // TextView, depth first, whose text is exactly rest gets the click; with neither,
                // it throws.
                View view = top.findViewById(top.getResources().getIdentifier(rest, "id", top.getPackageName()));
                if (view == null) {
                    view = find(top.getWindow().getDecorView(), v -> v instanceof TextView && rest.equals(((TextView) v).getText().toString()));
                }
                view.performClick();
                break;
            case "back":
                back();
                break;
            case "media":
                String[] media = rest.split(" ");
                // media URL ms registers a video of that length that prepares at once, so media
                // URL 600000 makes a 10:00 video; launch prepares only registered URIs.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media[0]), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(media[1]), 0));
                break;
            case "im":
                NimServer.deliver(new JSONObject(rest));
                break;
            case "crash":
                // Thrown on a fresh thread so it goes to uncaught-exception handling; join waits
                // for that before settling.
                Thread thread = new Thread(() -> {
                    throw new RuntimeException(rest);
                });
                thread.start();
                thread.join();
                break;
            case "shot":
                View decor = top.getWindow().getDecorView();
                // Real pixels for the PNG rely on the NATIVE graphics mode set on the class.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                String[] call = line.split(" ", 3);
                // Any other first word names a plugin, as in Plugin action args, with args
                // defaulting to []. call settles by itself, hence the early return.
                call(call[0], call[1], call.length > 2 ? call[2] : "[]");
                return;
        }
        settle(200);
    }

    /** The back key: closes the top screen, handing an outside screen's result to its caller. */
    public void back() {
        // An outside screen closes by answering its caller with RESULT_CANCELED and no data, not
        // by a back press; receiveResult throws if the screen was not started for a result.
        if (external != null) {
            try {
                shadowOf(caller).receiveResult(external, Activity.RESULT_CANCELED, null);
            } catch (RuntimeException notForResult) {
                // that screen was not started for a result
            }
            external = null;
        } else {
            top().onBackPressed();
        }
        settle(100);
    }

    /** Settles until a printed line starts with the text, for at most ten seconds. */
    public String await(String start) {
        // Returns the oldest matching line, even one printed before the call, so tests clear lines
        // when an earlier line would match. It fails with an AssertionError listing all lines.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; settle(20)) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.startsWith(start)) {
                        return line;
                    }
                }
            }
        }
        throw new AssertionError("no line " + start + " in " + lines);
    }

    /** Runs the main looper and lets background work go on for that long, printing what the device shows. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each round moves the paused looper clock 10 ms, runs what is due, observes and
            // sleeps 10 ms for background threads. Looper time therefore does not run ahead of the
            // wall clock, and at least one round always runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            observe();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        observe();
    }

    private void observe() {
        // Pops one finishing activity, destroys it, then restarts and resumes the one beneath.
        if (!stack.isEmpty() && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (PERMISSIONS_ACTION.equals(intent.getAction())) {
                asked = intent;
                caller = top();
                print("asked " + String.join(" ", intent.getStringArrayExtra(PERMISSION_NAMES)));
                continue;
            }
            started.add(intent);
            Bundle extras = intent.getExtras();
            ComponentName component = intent.getComponent();
            // Prints the class name, or the action when there is no component, then the extras
            // minus the leading Bundle, which tests match as key=value text.
            print("started " + (component != null ? component.getClassName() : intent.getAction()) + " " + (extras == null ? "{}" : extras.toString().replaceFirst("^Bundle", "")));
            // Only an intent with an explicit component in the app's own package is launched here;
            // any other becomes the outside screen that back answers.
            if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                launch(intent);
            } else {
                external = intent;
                caller = top();
            }
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (!seen.contains(notification)) {
                seen.add(notification);
                print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            print("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    private void launch(Intent intent) {
        // The old top is paused and stopped but stays in the stack beneath the new one.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            // the device's decoder prepares a video it knows
            View video = find(controller.get().getWindow().getDecorView(), v -> v instanceof VideoView);
            String uri = video == null ? null : shadowOf((VideoView) video).getVideoURIString();
            // Only a URI registered by the media command is prepared. The view gets that player's
            // duration, and its prepared listener, which must already be set, is called with the
            // player.
            if (uri != null && ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(uri)) != null) {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(uri);
                player.prepare();
                shadowOf((VideoView) video).setDuration(player.getDuration());
                shadowOf((VideoView) video).getOnPreparedListener().onPrepared(player);
            }
        } catch (ClassNotFoundException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    public static View find(View view, java.util.function.Predicate<View> test) {
        // Pre-order, so the root itself can match; returns null when nothing does.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
