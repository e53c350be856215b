/*
 * Controls libmpv through the static MPVLib bindings, so every MpvPlayer in the process shares one
 * engine. Only the first instance creates, configures and initialises the engine. Each constructor
 * adds its own event observer, and release removes all of them while leaving the engine alive for
 * the next instance. The Android surface is attached and detached as the view's holder reports it,
 * and playback restart and end of file become MEDIA_PREPARED and MEDIA_COMPLETE on the Handler.
 */
package com.player;

import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.common.util.Log;
import com.example.jphd.App;

import is.xyz.mpv.EventObserver;
import is.xyz.mpv.MPVLib;

public class MpvPlayer implements Player {

    private String url;
    private final Handler handler;
    private boolean playing;
    /**
     * Static so the one-time engine setup survives across instances; nothing here sets it back to
     * false.
     */
    private static boolean IS_INITIALISED = false;

    public MpvPlayer(SurfaceView surfaceView, Handler handler) {
        this.handler = handler;
        surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
        if (!IS_INITIALISED) {
            initPlayer();
        }
        // Runs for every instance, so with two live players both observers receive each event.
        MPVLib.addObserver(new MyEventObserver());
    }

    private void initPlayer() {
        MPVLib.create(App.getInstance().getApplicationContext());
        // These options are applied between create and init, the point where libmpv accepts
        // startup options.
        MPVLib.setOptionString("gpu-context", "android");
        MPVLib.setOptionString("vo", "mediacodec_embed");
        MPVLib.setOptionString("hwdec", "mediacodec");
        MPVLib.setOptionString("ao", "opensles");
        MPVLib.setOptionString("vd-lavc-fast", "yes");
        MPVLib.setOptionString("vd-lavc-skiploopfilter", "nonkey");
        MPVLib.init();
        IS_INITIALISED = true;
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
        return 0;
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public void play() {
        MPVLib.setPropertyBoolean("pause", false);
        playing = true;
    }

    @Override
    public void pause() {
        MPVLib.setPropertyBoolean("pause", true);
        playing = false;
    }

    @Override
    public void seekTo(int time) {

    }

    @Override
    public void start() {
        // Whether the new file plays at once follows the current pause property, which play and
        // pause set.
        MPVLib.command(new String[]{"loadfile", url});
    }

    @Override
    public void stop() {
        MPVLib.command(new String[]{"stop"});
        playing = false;
    }

    @Override
    public void release() {
        // Removes every observer registered with the shared library, including other instances'
        // observers, and does not destroy the engine.
        MPVLib.removeAllObserver();
    }

    private class MyEventObserver implements EventObserver {

        @Override
        public void eventProperty(String property) {

        }

        @Override
        public void eventProperty(String property, long value) {

        }

        @Override
        public void eventProperty(String property, boolean value) {

        }

        @Override
        public void eventProperty(String property, String value) {

        }

        @Override
        public void event(int eventId) {
            // 21: playback restart, 7: end of file
            if (eventId == 21) {
                // With no first-only flag, each playback restart posts MEDIA_PREPARED again.
                handler.sendEmptyMessage(MEDIA_PREPARED);
            } else if (eventId == 7) {
                handler.sendEmptyMessage(MEDIA_COMPLETE);
            }
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("mpv surfaceCreated");
            MPVLib.attachSurface(holder.getSurface());
            handler.sendEmptyMessage(SURFACE_CREATED);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("mpv surfaceDestroyed");
            MPVLib.detachSurface();
            handler.sendEmptyMessage(SURFACE_DESTROYED);
        }
    }
}
