// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyvsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** The VOD player screen: it shows the video it was opened with. */
public class PolyvPlayerActivity extends Activity {

    public enum PlayMode {
        landScape,
        portrait
    }

    public static void intentTo(Context context, PlayMode playMode, String vid, int bitrate, boolean startNow,
                                boolean isMustFromLocal) {
        Intent intent = new Intent(context, PolyvPlayerActivity.class)
                .putExtra("playMode", playMode.name())
                .putExtra("vid", vid)
                .putExtra("bitrate", bitrate)
                .putExtra("startNow", startNow)
                .putExtra("isMustFromLocal", isMustFromLocal);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView view = new TextView(this);
        // Nothing plays here. startNow is carried in the intent but never used, unlike the Polyv
        // player, which plays the video.
        view.setText("点播 " + intent.getStringExtra("vid") + "\nplayMode: " + intent.getStringExtra("playMode")
                + "\nbitrate: " + intent.getIntExtra("bitrate", 0)
                + "\nisMustFromLocal: " + intent.getBooleanExtra("isMustFromLocal", false));
        setContentView(view);
    }
}
