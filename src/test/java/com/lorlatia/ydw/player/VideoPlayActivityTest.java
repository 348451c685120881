/*
 * Drives the full-screen video player through AppHost: open registers a fake video of a given
 * length, asks the YdwMgr plugin to play the URL and returns the activity then on top of the
 * host's stack. Each test boots its own host. It then taps views by id or text, sends raw touch
 * events to the window's decor view, or closes and reopens the player to check what it kept.
 */
package com.lorlatia.ydw.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import io.lorlatia.ydw.AppHost;
import io.lorlatia.ydw.MainActivity;
import io.lorlatia.ydw.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    private static final String URL = "http://127.0.0.1:9/lesson.mp4";

    /**
     * Registering the media first matters, because AppHost only fires the video view's prepared
     * callback when the URI already has media info; length becomes the video's duration in
     * milliseconds.
     */
    private VideoPlayActivity open(AppHost host, int length) throws Exception {
        host.run("media " + URL + " " + length);
        host.call("YdwMgr", "play", "[\"" + URL + "\"]");
        return (VideoPlayActivity) host.top();
    }

    private static void touch(View view, long time, int action, float x) {
        // Down time and event time are the same value and y is fixed at 200, so only x and the
        // time differ between the events of one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 200, 0));
    }

    @Test
    public void playOpensTheLandscapeFullScreenPlayerAndBackClosesIt() throws Exception {
        AppHost host = AppHost.boot();
        VideoPlayActivity player = open(host, 600000);
        // The printed answer of the call: the plugin answers OK with the JSON string "OK".
        assertTrue(host.lines.contains("YdwMgr.play -> OK \"OK\""));
        assertEquals(URL, player.getIntent().getStringExtra(VideoPlayActivity.VIDEO_KEY));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        host.run("tap iv_back");
        assertTrue(player.isFinishing());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void speedMenuListsTheSpeedsAndAppliesTheChoice() throws Exception {
        AppHost host = AppHost.boot();
        VideoPlayActivity player = open(host, 600000);
        View menu = player.findViewById(R.id.speed_menu);
        assertEquals(View.GONE, menu.getVisibility());

        host.run("tap tv_speed");
        assertEquals(View.VISIBLE, menu.getVisibility());
        ViewGroup entries = player.findViewById(R.id.speed_menu_bd);
        List<String> speeds = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            speeds.add(((TextView) entries.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("0.75x", "1x", "1.2x", "1.5x", "2x"), speeds);

        host.run("tap 1.5x");
        assertEquals(View.GONE, menu.getVisibility());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(1.5f, mediaPlayer.getPlaybackParams().getSpeed(), 0f);
    }

    @Test
    public void swipeShowsTheTargetTimeAndSeeksThereOnRelease() throws Exception {
        AppHost host = AppHost.boot();
        VideoPlayActivity player = open(host, 600000);
        View decor = player.getWindow().getDecorView();
        VideoView video = player.findViewById(R.id.videoView);
        TextView progress = player.findViewById(R.id.tv_progress);
        long t = SystemClock.uptimeMillis();
        float width = video.getWidth();

        touch(decor, t, MotionEvent.ACTION_DOWN, 0);
        touch(decor, t + 50, MotionEvent.ACTION_MOVE, width / 4);
        touch(decor, t + 100, MotionEvent.ACTION_MOVE, width / 2);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // By the expected text, dragging half the width from the left edge moves 150000 of the
        // 600000 ms, a quarter of the video, shown as target/duration in hh:mm:ss.
        assertEquals("00:02:30/00:10:00", progress.getText().toString());
        // Moving only previews the target; the seek waits for the finger to lift.
        assertEquals(0, video.getCurrentPosition());

        touch(decor, t + 150, MotionEvent.ACTION_UP, width / 2);
        assertEquals(150000, video.getCurrentPosition());
        // The progress text is hidden after a delay, so the looper has to run for a while before
        // this check.
        host.settle(600);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void doubleTapTurnsTheScreenBetweenLandscapeAndPortrait() throws Exception {
        AppHost host = AppHost.boot();
        VideoPlayActivity player = open(host, 600000);
        View decor = player.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();

        touch(decor, t, MotionEvent.ACTION_DOWN, 100);
        touch(decor, t + 50, MotionEvent.ACTION_UP, 100);
        // The second tap comes 100 ms after the first one lifts, close enough for the player to
        // count it as a double tap.
        touch(decor, t + 150, MotionEvent.ACTION_DOWN, 100);
        touch(decor, t + 200, MotionEvent.ACTION_UP, 100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void positionSavedOnPauseIsRestoredWhenPreparedUnlessPastTheEnd() throws Exception {
        AppHost host = AppHost.boot();
        VideoPlayActivity player = open(host, 600000);
        ((VideoView) player.findViewById(R.id.videoView)).seekTo(42000);
        // Back finishes the player, and AppHost's settle then pauses, stops and destroys it, which
        // is when the position is stored.
        host.back();

        player = open(host, 600000);
        assertEquals(42000, ((VideoView) player.findViewById(R.id.videoView)).getCurrentPosition());
        host.back();

        // A 30000 ms video is shorter than the stored 42000 ms, so the stored position is not
        // applied and playback stays at 0.
        player = open(host, 30000);
        assertEquals(0, ((VideoView) player.findViewById(R.id.videoView)).getCurrentPosition());
    }
}
