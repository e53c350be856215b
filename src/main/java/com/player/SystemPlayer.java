/*
 * Adapts android.media.MediaPlayer to the Player interface. start resets the player, sets the
 * stored URL and prepares asynchronously; onPrepared then posts MEDIA_PREPARED, and play starts
 * output. A single listener object receives all MediaPlayer callbacks. It turns buffering, seek
 * completion, completion and serious errors into Player message codes on the Handler. The display
 * is bound each time the SurfaceView's surface is created.
 */
package com.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.common.util.Log;

public class SystemPlayer implements Player {

    private MediaPlayer mediaPlayer;
    private String url;

    /**
     * Set by play even when MediaPlayer.start throws, so it reflects the last call rather than the
     * engine's state.
     */
    private boolean playing;

    private final Handler handler;

    public SystemPlayer(SurfaceView surfaceView, Handler handler) {
        this.handler = handler;
        surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
        initPlayer();
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // One instance serves every callback type registered below.
        MediaPlayerListener listener = new MediaPlayerListener();
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnSeekCompleteListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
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
        return mediaPlayer.getDuration();
    }

    @Override
    public long getCurrentTime() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void play() {
        // MediaPlayer.start throws IllegalStateException when called before preparation; that
        // exception is caught and printed here.
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = true;
    }

    @Override
    public void pause() {
        // Not guarded like play and stop, so an IllegalStateException from MediaPlayer reaches the
        // caller.
        mediaPlayer.pause();
        playing = false;
    }

    @Override
    public void seekTo(int time) {
        // Asynchronous; completion arrives through onSeekComplete as MEDIA_SEEK_COMPLETE.
        mediaPlayer.seekTo(time);
    }

    @Override
    public void start() {
        try {
            // reset returns the player to the Idle state, the only state where setDataSource is
            // allowed, so start works again after an earlier file or a stop.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // Returns at once; failures during preparation come through onError, while synchronous
            // failures from setDataSource, such as IOException, land in the catch below.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(Player.MEDIA_ERROR);
        }
    }

    @Override
    public void stop() {
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
    }

    @Override
    public void release() {
        // Frees the native player; no method here creates another.
        mediaPlayer.release();
    }

    private class MediaPlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnCompletionListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            handler.sendEmptyMessage(Player.MEDIA_PREPARED);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Only these two codes are forwarded, and extra is ignored.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                handler.sendEmptyMessage(Player.MEDIA_ERROR);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion; MEDIA_ERROR is the only message an error sends.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                handler.sendEmptyMessage(Player.MEDIA_BUFFER_START);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                handler.sendEmptyMessage(Player.MEDIA_BUFFER_END);
            }
            return false;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            handler.sendEmptyMessage(Player.MEDIA_SEEK_COMPLETE);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            handler.sendEmptyMessage(Player.MEDIA_COMPLETE);
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("sys surfaceCreated");
            // Rebinding on every creation lets video follow the view when its surface is
            // recreated.
            mediaPlayer.setDisplay(holder);
            handler.sendEmptyMessage(Player.SURFACE_CREATED);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("sys surfaceDestroyed");
            // Only notifies; the display is not cleared here.
            handler.sendEmptyMessage(Player.SURFACE_DESTROYED);
        }
    }
}
