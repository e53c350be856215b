/*
 * Adapts SimpleExoPlayer to the Player interface and reports surface and playback events to the
 * caller's Handler as Player message codes. The caller stores a URL with setPlayUrl, then start
 * loads and prepares it without playing. The first READY state after that start posts
 * MEDIA_PREPARED, and play then begins output. Surface creation and destruction are forwarded as
 * SURFACE_CREATED and SURFACE_DESTROYED, while the video surface itself is bound once at
 * construction. Errors from the engine post MEDIA_ERROR.
 */
package com.player;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.common.util.Log;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class ExoPlayer implements Player {

    /**
     * Built once in the constructor and reused by every start; release frees it and nothing here
     * builds a new one.
     */
    private SimpleExoPlayer mediaPlayer;
    private String url;

    /**
     * Mirrors only the last play, pause or stop call; engine state changes such as reaching the
     * end of the media do not touch it.
     */
    private boolean playing;
    /**
     * Armed by start and cleared on the next STATE_READY, so a later return to READY after
     * buffering or seeking only logs instead of posting MEDIA_PREPARED again.
     */
    private boolean firstReady;

    private final Handler handler;

    public ExoPlayer(Context context, SurfaceView surfaceView, Handler handler) {
        this.handler = handler;
        surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
        initPlayer(context, surfaceView);
    }

    private void initPlayer(Context context, SurfaceView surfaceView) {
        mediaPlayer = new SimpleExoPlayer.Builder(context).build();
        // With play-when-ready off, prepare only loads the media; nothing plays until play is
        // called.
        mediaPlayer.setPlayWhenReady(false);
        mediaPlayer.addListener(new MediaPlayerListener());
        mediaPlayer.setVideoSurfaceView(surfaceView);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setPlayUrl(String url) {
        this.url = url;
    }

    @Override
    public long getDuration() {
        // In milliseconds; ExoPlayer reports C.TIME_UNSET until the duration is known.
        return mediaPlayer.getDuration();
    }

    @Override
    public long getCurrentTime() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void play() {
        mediaPlayer.play();
        playing = true;
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
        playing = false;
    }

    @Override
    public void seekTo(int time) {
        mediaPlayer.seekTo(time);
    }

    @Override
    public void start() {
        // Set before prepare so the READY state that prepare leads to counts as the first one.
        firstReady = true;
        MediaItem mediaItem = MediaItem.fromUri(url);
        mediaPlayer.setMediaItem(mediaItem);
        mediaPlayer.prepare();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
        playing = false;
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    private class MediaPlayerListener implements com.google.android.exoplayer2.Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            String info = null;
            switch (state) {
                case com.google.android.exoplayer2.Player.STATE_IDLE:
                    info = "IDLE";
                    break;
                case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                    info = "BUFFERING";
                    break;
                case com.google.android.exoplayer2.Player.STATE_READY:
                    if (firstReady) {
                        handler.sendEmptyMessage(MEDIA_PREPARED);
                        firstReady = false;
                    }
                    info = "READY";
                    break;
                case com.google.android.exoplayer2.Player.STATE_ENDED:
                    info = "ENDED";
                    break;
            }
            Log.i("onPlaybackStateChanged:" + info);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Log.i("onIsLoadingChanged:" + isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.i("onPlayWhenReadyChanged:" + playWhenReady + " reason:" + reason);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.i("onIsPlayingChanged:" + isPlaying);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.i("onPlayerError:" + error.getLocalizedMessage());
            // Only notifies; the playing flag is left as it was.
            handler.sendEmptyMessage(MEDIA_ERROR);
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("exo surfaceCreated");
            // Only notifies; the video surface was already bound with setVideoSurfaceView.
            handler.sendEmptyMessage(SURFACE_CREATED);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("exo surfaceDestroyed");
            handler.sendEmptyMessage(SURFACE_DESTROYED);
        }
    }
}
