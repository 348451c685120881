/*
 * Saves and restores a playback position per key in the private "ydw.playback" preferences:
 * savePosition stores the controller's current position, and loadPosition reads it back and seeks
 * there. Both do nothing until setMediaController supplies a controller.
 */
package com.lorlatia.ydw.media;

import android.content.Context;
import android.content.SharedPreferences;

public class MediaPositionHelper {

    private YdwMediaController mediaController;
    private Context context;
    private String preferenceKey;

    public MediaPositionHelper(Context context, String preferenceKey) {
        this.context = context;
        this.preferenceKey = preferenceKey;
    }

    public void setMediaController(YdwMediaController mediaController) {
        this.mediaController = mediaController;
    }

    public void savePosition() {
        if (mediaController != null) {
            // Holds the current position, not the media length.
            int duration = mediaController.getCurrentPosition();
            SharedPreferences share = context.getSharedPreferences("ydw.playback", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = share.edit();
            editor.putInt(preferenceKey, duration);
            // commit writes synchronously, so the value is stored before this returns.
            editor.commit();
        }
    }

    public void loadPosition() {
        if (mediaController != null) {
            int duration = 0;
            SharedPreferences share = context.getSharedPreferences("ydw.playback", Context.MODE_PRIVATE);
            duration = share.getInt(preferenceKey, 0);
            if (duration > 0) {
                // validate duration
                try {
                    long max = mediaController.getDuration();
                    // A saved position past the media length falls back to 0, so playback seeks to
                    // the start; if getDuration throws, the saved value is used unchecked.
                    if (duration > max) {
                        duration = 0;
                    }
                } catch (Exception e) {
                }
                mediaController.seekTo(duration);
            }
        }
    }

    public void destroy() {
    }
}
