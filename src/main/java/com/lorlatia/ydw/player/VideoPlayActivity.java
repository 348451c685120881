/*
 * Full-screen video player that plays the URL passed in the intent with a VideoView and the
 * platform MediaController overlay, and closes when playback completes. setup reads the URL,
 * rebuilds the layout, wires the speed menu, the video and the touch handling, then shows the nav
 * bar for three seconds; it runs from onCreate and again from onNewIntent. A MediaPositionHelper
 * keyed by the URL saves the position in onPause and restores it once the player is prepared,
 * using this activity as its YdwMediaController. Touches on the decor view feed a double-tap
 * detector that toggles landscape and portrait, and SwipeHelper, which maps horizontal drags to
 * seeks with a progress label.
 */
package com.lorlatia.ydw.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorlatia.ydw.media.MediaPositionHelper;
import com.lorlatia.ydw.media.YdwMediaController;

import io.lorlatia.ydw.R;

import java.util.Locale;

public class VideoPlayActivity extends AppCompatActivity implements YdwMediaController {

    /**
     * Intent extra holding the video URL; the same URL is also the key under which the position is
     * saved.
     */
    public static final String VIDEO_KEY = "videoUrl";

    private String mVideoUrl;
    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private MediaController mMediaController;
    private View navView;
    /**
     * True after convertToLandScreen, false after convertToPortScreen; the double tap reads it to
     * pick the other orientation.
     */
    private boolean isLand = false;
    private GestureDetector mGesDetector;
    private TextView tvProgress;

    /**
     * Current playback rate, applied by updatePlaybackSpeed once a MediaPlayer exists; setup does
     * not reset it, so a new URL keeps the chosen rate.
     */
    private float speed = 1.0f;
    private ViewGroup speedMenuView;
    /**
     * Set in setup from the API level; PlaybackParams needs API 23, so on older devices the speed
     * menu is never built and tvSpeed stays null.
     */
    private boolean supportSpeed = true;
    private TextView tvSpeed;

    private SwipeHelper swipeHelper;
    private MediaPositionHelper positionHelper;

    /**
     * When these flags bring an existing instance forward, onNewIntent sets it up on the new URL.
     */
    public static void play(Context context, String videoUrl) {
        final Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra(VIDEO_KEY, videoUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup calls setContentView again, so this layout is replaced right away.
        setContentView(R.layout.activity_video_play);

        setup();

        // Starts in landscape full screen; isLand becomes true, so the first double tap switches
        // to portrait.
        convertToLandScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because setup reads the URL from getIntent; without it the
        // previous URL would be played again.
        setIntent(intent);
        setup();
    }

    private void handleBackAction() {
        finish();
    }

    private void setupGesture() {
        // The helper's own detector must exist before any touch arrives, since mTouchListener
        // calls into it directly.
        swipeHelper = new SwipeHelper();
        swipeHelper.setup(this);
        mGesDetector = new GestureDetector(this, mGestureListener);
        // Every touch on the decor view goes to mGesDetector, where a double tap turns the screen,
        // and to swipeHelper, which turns horizontal swipes into seeks.
        getWindow().getDecorView().setOnTouchListener(mTouchListener);
    }

    /**
     * Double tap flips between portrait and landscape using isLand.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (isLand) {
                convertToPortScreen();
            } else {
                convertToLandScreen();
            }

            return true;
        }

    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The double-tap detector's result is ignored; only SwipeHelper's return value decides
            // whether the touch is consumed.
            mGesDetector.onTouchEvent(event);
            return swipeHelper.onTouchEvent(v, event);
        }
    };


    /**
     * Converts dp to pixels, adding 0.5 to round; 14 dp at density 2.0 gives (int)(28 + 0.5) = 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px: 45 px at density 3.0 gives (int)(15 + 0.5) = 15.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Labels 1 and 2 as "1x" and "2x" instead of Float.toString's "1.0x"; 1.5f becomes "1.5x".
     */
    private String formatSpeed(float s) {
        if (s == 1.0f) {
            return "1x";
        } else if (s == 2.0f) {
            return "2x";
        }
        return Float.toString(s) + "x";
    }

    /**
     * Rates offered in the speed menu, in display order; each menu TextView carries its rate as
     * its tag.
     */
    final float speeds[] = {0.75f, 1f, 1.2f, 1.5f, 2f};

    private void setupSpeedLayout() {

        speedMenuView = findViewById(R.id.speed_menu);
        // The menu stays hidden until tvSpeed is tapped; tapping the overlay outside an entry
        // closes it.
        speedMenuView.setVisibility(View.GONE);
        speedMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedMenuView.setVisibility(View.GONE);
            }
        });

        ViewGroup box = findViewById(R.id.speed_menu_bd);
        final int p = dip2px(this, 14f);
        for (final float s : speeds) {
            TextView view = new TextView(this);
            view.setText(formatSpeed(s));
            // The float is boxed into the tag and speedViewClick casts it back, so the tag must
            // stay a Float.
            view.setTag(s);
            view.setOnClickListener(speedViewClick);
            view.setClickable(true);
            view.setPadding(p, p, p, p);
            box.addView(view);
        }

        tvSpeed = findViewById(R.id.tv_speed);
        // Hidden here; show makes it visible together with the nav bar.
        tvSpeed.setVisibility(View.GONE);
        tvSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedMenuView.setVisibility(View.VISIBLE);
            }
        });
    }

    private View.OnClickListener speedViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            float s = (float) v.getTag();
            // Only positive rates are applied, but the menu closes either way.
            if (s > 0) {
                setSpeed(s);
            }
            speedMenuView.setVisibility(View.GONE);
        }
    };

    private void setupVideo() {
        videoView = findViewById(R.id.videoView);
        mMediaController = new MediaController(this);

        videoView.setMediaController(mMediaController);
        videoView.setOnCompletionListener(mCompletionListener);
        // Position restore and speed both wait for this callback, when the media is ready.
        videoView.setOnPreparedListener(onPreparedListener);

        // make sure screen never turns off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Uri video = Uri.parse(mVideoUrl);
        videoView.setVideoURI(video);

        // Created before start, so it exists by the time onPrepared calls loadPosition or onPause
        // calls savePosition.
        positionHelper = new MediaPositionHelper(this, getPreferenceKey());
        positionHelper.setMediaController(this);

        // start only requests playback; the saved position is restored later in onPrepared.
        videoView.start();
    }


    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // playback speed
            mediaPlayer = mp;
            // Keeping the prepared player lets later menu choices reach it through
            // updatePlaybackSpeed.
            updatePlaybackSpeed();

            // Seeking after preparation lets loadPosition compare the saved value with a known
            // duration.
            positionHelper.loadPosition();
        }
    };

    /**
     * Milliseconds the nav bar stays up after setup or after a touch ends, before mFadeOut hides
     * it.
     */
    private final static int sDefaultTimeout = 3000;

    private void setup() {
        // Read first because setupVideo and getPreferenceKey both use the new URL.
        mVideoUrl = getIntent().getStringExtra(VIDEO_KEY);

        // Inflating again gives a fresh set of views each time setup runs, so every findViewById
        // below refers to the new layout.
        setContentView(R.layout.activity_video_play);

        navView = findViewById(R.id.nav);
        View backView = findViewById(R.id.iv_back);
        // The back view may be absent from the layout; tvProgress and navView are used without a
        // check.
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleBackAction();
                }
            });
        }

        tvProgress = findViewById(R.id.tv_progress);
        tvProgress.setVisibility(View.GONE);

        this.supportSpeed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (this.supportSpeed) {
            setupSpeedLayout();
        }

        setupVideo();

        setupGesture();

        // Shows the nav bar now and schedules it to hide after sDefaultTimeout.
        this.show(sDefaultTimeout);
    }

    /**
     * A timeout of 0 keeps the bar up until the next hide; a positive timeout hides it after that
     * many milliseconds.
     */
    private void show(int timeout) {
        // A hide scheduled by an earlier touch is dropped, so only the latest one counts.
        navView.removeCallbacks(mFadeOut);
        navView.setVisibility(View.VISIBLE);
        // the speed button only exists when speed control is supported
        if (tvSpeed != null) {
            tvSpeed.setVisibility(View.VISIBLE);
        }

        if (timeout > 0) {
            navView.postDelayed(mFadeOut, timeout);
        }
    }

    private void hide() {
        // Only the nav bar is hidden; tvSpeed stays visible once shown.
        navView.setVisibility(View.GONE);
    }

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch down pins the nav bar open, touch up starts the timed fade, and a cancel hides it
        // at once; every event is reported as consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                show(0);
            }
            break;
            case MotionEvent.ACTION_UP: {
                this.show(sDefaultTimeout);
            }
            break;
            case MotionEvent.ACTION_CANCEL: { // 事件被拦截
                this.hide();
            }
            break;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Finishing also runs onPause, so the position at the end is saved under this URL.
            VideoPlayActivity.this.finish();
        }
    };

    private void convertToPortScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // isLand is updated after the request so the next double tap toggles back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        isLand = false;
    }

    private void convertToLandScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        isLand = true;
    }

    /**
     * Maps a horizontal drag to a seek: the drag distance as a fraction of the video view's width
     * scales a window of at most five minutes. While the finger moves only the progress label
     * updates; on lift the seek is applied and the label is hidden after half a second.
     */
    class SwipeHelper extends GestureDetector.SimpleOnGestureListener {
        static final float RATE = 0.5f;
        private GestureDetector swipeDetector;

        private void setup(Context context) {
            swipeDetector = new GestureDetector(context, this);
        }

        /**
         * startX and startY are set on each down; currentX and currentY hold the latest move or
         * lift position.
         */
        protected float startX = 0f;
        protected float startY = 0f;
        protected float currentX = 0f;
        protected float currentY = 0f;

        @Override
        public boolean onDown(MotionEvent e) {
            startX = e.getX();
            startY = e.getY();
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Any nonzero offset from the down point is applied as an immediate seek.
            swipe(e.getX() - startX, true);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (videoView.canSeekBackward() || videoView.canSeekForward()) {
                float distance = e2.getX() - e1.getX();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            currentX = e2.getX();
            currentY = e2.getY();
            // Moves only preview the target; the lift is normally handled in onTouchEvent below.
            switch (e2.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    process(false);
                    break;
                case MotionEvent.ACTION_UP:
                    process(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        protected void process(boolean seek) {
            swipe(currentX - startX, seek);
        }

        private void swipe(float distance, boolean seek) {
            // No horizontal movement means nothing to show or seek.
            if (distance == 0) {
                return;
            }
            // 整个屏幕：5min
            float p = distance / videoView.getWidth();

            int duration = videoView.getDuration();
            // A full-width drag moves by the video length or five minutes, whichever is shorter:
            // with a 1080-px view, a 540-px drag gives p = 0.5, so delta = 150,000 ms on a
            // 20-minute (1,200,000 ms) video and 60,000 ms on a 2-minute one.
            int delta = (int) (Math.min(duration, 300000) * p);

            int c = videoView.getCurrentPosition();
            c += delta;
            // The target is clamped to [0, duration], so a long drag near either end stops at the
            // start or the end.
            if (c < 0) {
                c = 0;
            } else if (c > duration) {
                c = duration;
            }

            // The last argument tells the direction of the drag; with seek set, this only
            // schedules the label's hide.
            VideoPlayActivity.this.setProgressPercent(c, duration, seek, distance > 0);
            // Only a lift seeks; moves just preview.
            if (seek) {
                videoView.seekTo(c);
            }
        }

        public boolean onTouchEvent(View v, MotionEvent event) {
            // A lift is read here because the gesture listener has no end-of-scroll callback;
            // lifting at the down point gives distance 0 and no seek.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                currentX = event.getX();
                currentY = event.getY();
                process(true);
            }
            // This result becomes the decor view's touch result.
            return swipeDetector.onTouchEvent(event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position every time the activity leaves the foreground, keyed by the current
        // URL.
        positionHelper.savePosition();
    }

    private String getPreferenceKey() {
        // The URL itself is the key, so each video keeps its own saved position and intents with
        // the same URL share one.
        return mVideoUrl;
    }

    private void setSpeed(float s) {
        this.speed = s;
        updatePlaybackSpeed();
    }

    private void updatePlaybackSpeed() {
        // Before preparation mediaPlayer is null, so the rate waits until onPrepared calls this
        // again.
        if (this.mediaPlayer != null && this.supportSpeed) {
            // The player's current params are reused, so only the speed changes.
            PlaybackParams params = this.mediaPlayer.getPlaybackParams();
            params.setSpeed(speed);
            this.mediaPlayer.setPlaybackParams(params);
        }
    }

    @Override
    public void stop() {
        // Each YdwMediaController method forwards to the VideoView and does nothing, or returns 0,
        // until a VideoView exists.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void resume() {
        if (videoView != null) {
            videoView.resume();
        }
    }


    @Override
    public int getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int millsec) {
        if (videoView != null) {
            videoView.seekTo(millsec);
        }
    }

    /**
     * Message 8 hides the progress label; because setProgressPercent removes any pending one
     * first, the label disappears 500 ms after the last lift.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8) {
                tvProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * With hide set, only a delayed hide is scheduled; otherwise current is clamped to [0,
     * duration] and shown.
     */
    public void setProgressPercent(int current, int duration, boolean hide, boolean isAdd) {
        // Dropping the pending hide keeps the label up while a drag continues.
        handler.removeMessages(8);
        if (hide) {
            handler.sendEmptyMessageDelayed(8, 500);
        } else {
            tvProgress.setVisibility(View.VISIBLE);
            if (current < 0) {
                current = 0;
            }
            if (current > duration) {
                current = duration;
            }
            // Hours are always shown here: 75,000 of 3,725,000 ms reads 00:01:15/01:02:05.
            tvProgress.setText(generateTime(current, true) + "/" + generateTime(duration, true));
        }
    }

    public static String generateTime(long time) {
        return generateTime(time, false);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, truncating partial seconds; without
     * force, hours appear only when nonzero, so 125,000 ms gives 02:05 and 3,725,000 ms gives
     * 01:02:05.
     */
    public static String generateTime(long time, boolean force) {
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return (force || hours > 0) ? String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Total seconds from the parts: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
     */
    public static int formatToSecond(int hours, int minutes, int second) {
        return hours * 60 * 60 + minutes * 60 + second;
    }
}
