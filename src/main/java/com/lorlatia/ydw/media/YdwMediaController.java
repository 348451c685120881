/*
 * Playback operations a helper uses to read and move a player's position.
 */
package com.lorlatia.ydw.media;

public interface YdwMediaController {

    void stop();

    void pause();

    void resume();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int millsec);
}
