/*
 * Drives each player wrapper through real activities or direct construction under Robolectric. The
 * activity tests use Host helpers to log in, create the video surface, poll until playback starts
 * and read private fields. They check which player the decode setting selects, the URL it was
 * handed, and pause toggling on the centre key. The event test calls libVLC's private dispatch and
 * Robolectric's MediaPlayer shadow to check that each raw player event becomes exactly one Handler
 * message.
 */
package com.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.common.util.SettingUtil;
import com.example.jphd.Host;
import com.example.jphd.R;
import com.example.jphd.activity.TimeShiftPlayActivity;
import com.prinolix.activity.PlayActivity;
import com.prinolix.model.Link;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    @After
    public void tearDown() {
        // Tests that call Host.dataWith point Host.DATA at altered data. Restoring the sample path
        // keeps that change from reaching the next test.
        System.setProperty(Host.DATA, Host.SAMPLE);
    }

    @Test
    public void mpvPlaysOnceLoadedAndPauses() {
        Host.logIn();
        // With decodeindex set to 1, TimeShiftPlayActivity is expected to build an MpvPlayer, as
        // the typed read of its player field shows.
        SettingUtil.setConfig(RuntimeEnvironment.getApplication(), "decodeindex", "1");
        Intent intent = new Intent().setClassName("com.example.jphd", TimeShiftPlayActivity.class.getName());
        ActivityController<TimeShiftPlayActivity> controller = Robolectric.buildActivity(TimeShiftPlayActivity.class,
                intent.putExtra("TYPE", 0).putExtra("VIDEO_ID", "2")).setup();
        TimeShiftPlayActivity play = controller.get();
        MpvPlayer player = Host.field(play, "player");
        assertEquals(View.VISIBLE, play.findViewById(R.id.sv_mpv).getVisibility());
        // Playback is expected to start only after the mpv surface exists, so the surface is
        // created before polling isPlaying.
        Host.createSurface(play.findViewById(R.id.sv_mpv));
        Host.waitUntil(player::isPlaying);
        assertEquals(View.INVISIBLE, play.findViewById(R.id.panel_speed).getVisibility());
        // The player is given a loopback URL rather than the remote server address.
        assertTrue(((String) Host.field(player, "url")).startsWith("http://127.0.0.1:"));

        // Each release of the centre key toggles between pause and play. The second press restores
        // playback.
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(player.isPlaying());
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(player.isPlaying());
        // Taking the activity through pause, stop and destroy must leave the player no longer
        // playing.
        controller.pause().stop().destroy();
        assertFalse(player.isPlaying());
    }

    @Test
    public void vlcAndSystemPlayerEventsBecomeOneMessageEachAndVlcReleasesItsLibrary() throws Exception {
        List<Integer> sent = new ArrayList<>();
        // Records only msg.what, so the assertions compare message codes. Because it runs on the
        // main looper, messages arrive only when Host.idleFor runs that looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        VlcPlayer vlc = new VlcPlayer(context, new SurfaceView(context), handler);
        // As libVLC's native side reports a new video output.
        Method dispatch = Class.forName("org.videolan.libvlc.VLCObject").getDeclaredMethod("dispatchEventFromNative",
                int.class, long.class, long.class, float.class, String.class);
        dispatch.setAccessible(true);
        // Sends a Vout event into the wrapped libVLC media player through its private dispatch
        // method, as the native side would. The wrapper must turn it into one MEDIA_PREPARED
        // message.
        dispatch.invoke(Host.field(vlc, "mediaPlayer"), org.videolan.libvlc.MediaPlayer.Event.Vout, 1L, 0L, 0f, null);
        Host.idleFor(10);
        assertEquals(Collections.singletonList(Player.MEDIA_PREPARED), sent);
        vlc.release();
        // release must also release the LibVLC instance the wrapper owns, not only its media
        // player.
        assertTrue(((LibVLC) Host.field(vlc, "libVLC")).isReleased());

        sent.clear();
        SystemPlayer system = new SystemPlayer(new SurfaceView(context), handler);
        // The shadow calls the registered error listener directly. The wrapper must forward this
        // as a single MEDIA_ERROR.
        shadowOf((MediaPlayer) Host.field(system, "mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Host.idleFor(10);
        assertEquals(Collections.singletonList(Player.MEDIA_ERROR), sent);
    }

    @Test
    public void exoPlayerFollowsTheServersDecodeAndPlaysTheFilm() throws Exception {
        String chlist = new String(Files.readAllBytes(Paths.get(Host.SAMPLE, "chlist.xml")), StandardCharsets.UTF_8);
        // Changes the channel list's decode value from 0 to 4. With that value PlayActivity is
        // expected to build an ExoPlayer, as the typed field read below shows.
        Host.dataWith("chlist.xml", chlist.replace("<decode>0</decode>", "<decode>4</decode>"));
        Host.logIn();
        Link link = new Link();
        link.setFilmid("m1");
        link.setFilmname("Alpha Movie");
        link.setServer1("localhost:7000");
        link.setDuration("60000");
        link.setWidth(1280);
        link.setHeight(720);
        ArrayList<Link> links = new ArrayList<>();
        links.add(link);
        Intent intent = new Intent().setClassName("com.example.jphd", PlayActivity.class.getName())
                .putExtra("NAME", "Alpha Movie").putExtra("KEY", "k").putParcelableArrayListExtra("LINKS", links);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        ExoPlayer player = Host.field(play, "player");
        Host.createSurface(play.findViewById(R.id.sv_exo));
        Host.waitUntil(player::isPlaying);
        // Unlike the mpv screen, where panel_speed is INVISIBLE, this screen removes it from
        // layout with GONE.
        assertEquals(View.GONE, play.findViewById(R.id.panel_speed).getVisibility());
        // Fetching the player's URL must return exactly the bytes of the sample film m1.
        assertArrayEquals(Host.sampleFile("film/m1"), Host.fetch(Host.field(player, "url")));
        assertTrue(player.getDuration() > 0);
    }
}
