/*
 * Common control interface for the player backends, plus the message codes they post to their
 * Handler through sendEmptyMessage as the message's what value.
 */
package com.player;

public interface Player {

    int SURFACE_CREATED = 100;
    int SURFACE_DESTROYED = 101;
    int MEDIA_PREPARED = 102;
    int MEDIA_ERROR = 103;
    int MEDIA_BUFFER_START = 104;
    int MEDIA_BUFFER_END = 105;
    int MEDIA_SEEK_COMPLETE = 106;
    int MEDIA_COMPLETE = 107;

    boolean isPlaying();

    void setPlayUrl(String url);

    long getDuration();

    long getCurrentTime();

    void play();

    void pause();

    void seekTo(int time);

    void start();

    void stop();

    void release();
}
