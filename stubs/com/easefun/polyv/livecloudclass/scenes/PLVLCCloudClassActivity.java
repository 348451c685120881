// Stand-in for the Polyv video cloud SDK: its live-scene modules are served by no registry, and its VOD
// SDK loads a native library and talks only to Polyv's cloud, so this plays it on the device.
package com.easefun.polyv.livecloudclass.scenes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.easefun.polyv.livescenes.config.PolyvLiveChannelType;

import java.util.TreeSet;

/** The live and playback screen: it shows the channel, video and viewer it was opened with. */
public class PLVLCCloudClassActivity extends Activity {

    public static void launchLive(Activity activity, String channelId, PolyvLiveChannelType channelType,
                                  String viewerId, String viewerName, String viewerAvatar) {
        activity.startActivity(intent(activity, true, channelId, channelType, viewerId, viewerName, viewerAvatar));
    }

    public static void launchPlayback(Activity activity, String channelId, PolyvLiveChannelType channelType,
                                      String vid, String viewerId, String viewerName, String viewerAvatar,
                                      int videoListType) {
        activity.startActivity(intent(activity, false, channelId, channelType, viewerId, viewerName, viewerAvatar)
                .putExtra("vid", vid)
                .putExtra("videoListType", videoListType));
    }

    private static Intent intent(Activity activity, boolean live, String channelId, PolyvLiveChannelType channelType,
                                 String viewerId, String viewerName, String viewerAvatar) {
        return new Intent(activity, PLVLCCloudClassActivity.class)
                .putExtra("isLive", live)
                .putExtra("channelId", channelId)
                .putExtra("channelType", String.valueOf(channelType))
                .putExtra("viewerId", viewerId)
                .putExtra("viewerName", viewerName)
                .putExtra("viewerAvatar", viewerAvatar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        StringBuilder text = new StringBuilder(getIntent().getBooleanExtra("isLive", false) ? "直播" : "回放");
        for (String key : new TreeSet<>(extras.keySet())) {
            text.append('\n').append(key).append(": ").append(extras.get(key));
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
