/*
 * Adapts LibVLC to the Player interface, with each instance owning its own LibVLC and MediaPlayer.
 * start builds a Media from the stored URL and begins playing at once, so no separate play call is
 * needed. The video output is attached to the SurfaceView when its surface is created, resized on
 * every change and detached when the surface is destroyed. LibVLC events become Player codes on
 * the Handler: buffering, playing, error, first video output and end of media.
 */
package com.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.common.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class VlcPlayer implements Player {

    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private String url;
    private final Handler handler;
    private boolean playing;

    static {
        // Runs once when the class loads, before any constructor, so the native code exists when
        // initPlayer builds LibVLC.
        String[] libraries = new String[]{"vlcjni", "vlc"};
        for (String lib : libraries) {
            System.loadLibrary(lib);
        }
    }

    public VlcPlayer(Context context, SurfaceView surfaceView, Handler handler) {
        this.handler = handler;
        surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
        initPlayer(context);
    }

    private void initPlayer(Context context) {
        // An empty option list leaves LibVLC at its defaults.
        ArrayList<String> options = new ArrayList<>();
        libVLC = new LibVLC(context, options);
        mediaPlayer = new MediaPlayer(libVLC);
        mediaPlayer.setEventListener(new MediaPlayerListener());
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
        return mediaPlayer.getLength();
    }

    @Override
    public long getCurrentTime() {
        return mediaPlayer.getTime();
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
        // Seeks on media that is not seekable are silently dropped.
        if (mediaPlayer.isSeekable()) {
            mediaPlayer.setTime(time);
        }
    }

    @Override
    public void start() {
        Media media = new Media(libVLC, Uri.parse(url));
        mediaPlayer.setMedia(media);
        // setMedia keeps its own reference, so this local one can be released right away.
        media.release();
        // Starts playback immediately rather than waiting for a play call after MEDIA_PREPARED.
        play();
    }

    @Override
    public void stop() {
        mediaPlayer.stop();
        playing = false;
    }

    @Override
    public void release() {
        // The views come off first, then the player, then the LibVLC instance the player was built
        // from.
        mediaPlayer.getVLCVout().detachViews();
        mediaPlayer.release();
        libVLC.release();
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("vlc surfaceCreated");
            handler.sendEmptyMessage(Player.SURFACE_CREATED);

            IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoSurface(holder.getSurface(), holder);
            vlcVout.addCallback(new VOutCallback());
            // Attaching starts video output on this surface; the layout listener only logs the
            // sizes VLC reports.
            vlcVout.attachViews(new NewLayoutListener());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i("wxh:" + width + "x" + height);
            mediaPlayer.getVLCVout().setWindowSize(width, height);
            // Forces the picture to the surface's own ratio; for example, a 1920x1080 surface
            // gives "1920:1080", so the video fills the surface instead of keeping its native
            // shape.
            mediaPlayer.setAspectRatio(width + ":" + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("vlc surfaceDestroyed");
            handler.sendEmptyMessage(Player.SURFACE_DESTROYED);
            // Detached after notifying, so VLC stops drawing before the surface goes away.
            mediaPlayer.getVLCVout().detachViews();
        }
    }

    private static class NewLayoutListener implements IVLCVout.OnNewVideoLayoutListener {

        @Override
        public void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                                     int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            String info = String.format(Locale.ENGLISH, "w:%d h:%d visibleW:%d visibleH:%d sarNum:%d sarDen:%d",
                    width, height, visibleWidth, visibleHeight, sarNum, sarDen);
            Log.i(info);
        }
    }

    private static class VOutCallback implements IVLCVout.Callback {

        @Override
        public void onSurfacesCreated(IVLCVout vlcVout) {
            Log.i("vout onSurfacesCreated");
        }

        @Override
        public void onSurfacesDestroyed(IVLCVout vlcVout) {
            Log.i("vout onSurfacesDestroyed");
        }
    }

    private class MediaPlayerListener implements MediaPlayer.EventListener {

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    // LibVLC sends Buffering repeatedly as the fill level changes, so
                    // MEDIA_BUFFER_START may arrive many times in a row.
                    handler.sendEmptyMessage(Player.MEDIA_BUFFER_START);
                    break;
                case MediaPlayer.Event.Playing:
                    // Entering the playing state doubles as the end of buffering.
                    handler.sendEmptyMessage(Player.MEDIA_BUFFER_END);
                    Log.i("aspect ratio " + mediaPlayer.getAspectRatio());
                    break;
                case MediaPlayer.Event.EncounteredError:
                    handler.sendEmptyMessage(Player.MEDIA_ERROR);
                    break;
                case MediaPlayer.Event.Vout:
                    Log.i("vout count:" + event.getVoutCount());
                    // Only an appearing video output counts as prepared; a drop to zero outputs
                    // posts nothing, and media without video never posts MEDIA_PREPARED.
                    if (event.getVoutCount() > 0) {
                        handler.sendEmptyMessage(Player.MEDIA_PREPARED);
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    handler.sendEmptyMessage(Player.MEDIA_COMPLETE);
                    break;
            }
        }
    }
}
