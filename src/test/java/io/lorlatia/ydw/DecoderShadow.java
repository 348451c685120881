/*
 * Shadows MediaPlayer to keep its playback params: setPlaybackParams stores the object and
 * getPlaybackParams returns it, so a speed set by the app reads back.
 */
package io.lorlatia.ydw;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The device's decoder: Robolectric's MediaPlayer, which here also keeps its playback speed. */
@Implements(MediaPlayer.class)
public class DecoderShadow extends ShadowMediaPlayer {
    /**
     * Reports 1x until the app sets a speed.
     */
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }
}
