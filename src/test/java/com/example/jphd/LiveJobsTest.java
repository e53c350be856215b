/*
 * Runs the live-TV screens end to end under Robolectric against the sample service. Each test logs
 * in through Host, which first clears the static ChannelData and CoreData state. It then opens
 * LiveActivity from the Home menu, or builds a play, history or forecast screen straight from an
 * Intent. Background loading is awaited with Host.waitUntil and timers are advanced with
 * Host.idleFor, so assertions run only after the main looper has caught up. Results are read from
 * row texts, Intent extras, toasts and private fields such as the Player's url, whose stream is
 * fetched and compared byte for byte with the sample files.
 */
package com.example.jphd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.jphd.Host.row;
import static com.example.jphd.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jphd.activity.BackplayActivity;
import com.example.jphd.activity.ForecastActivity;
import com.example.jphd.activity.LiveActivity;
import com.example.jphd.activity.TimeShiftPlayActivity;
import com.example.jphd.coredata.Channel;
import com.example.jphd.coredata.ChannelData;
import com.example.jphd.coredata.CoreData;
import com.example.jphd.coredata.SerializableMap;
import com.example.jphd.ui.TimeShiftView;
import com.player.Player;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    @Before
    public void setUp() {
        // Every media source reports a 60 000 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare whatever URL the player is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void tearDown() {
        // Host.dataWith points this property at a temporary copy; resetting it here keeps later
        // tests on the unchanged sample.
        System.setProperty(Host.DATA, Host.SAMPLE);
    }

    private static LiveActivity live() {
        LiveActivity live = Host.open(Host.logIn(), R.id.btn_live, LiveActivity.class);
        RecyclerView channels = live.findViewById(R.id.rv_channel);
        // The channel adapter can still be empty right after setup, so this waits until it has at
        // least one row.
        Host.waitUntil(() -> channels.getAdapter().getItemCount() > 0);
        return live;
    }

    private static TimeShiftPlayActivity play(Intent intent) {
        TimeShiftPlayActivity play = Robolectric.buildActivity(TimeShiftPlayActivity.class, intent).setup().get();
        // Fires surfaceCreated on the fake holder, then waits until the Player's private url field
        // is set, so callers can read the stream address at once.
        Host.createSurface(play.findViewById(R.id.sv_system));
        Host.waitUntil(() -> Host.field(Host.field(play, "player"), "url") != null);
        return play;
    }

    private static void key(Activity activity, int action, int code) {
        // The event goes through dispatchKeyEvent like a remote-control press; each test sends
        // DOWN or UP, depending on which one the screen reacts to for that key.
        activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void channelsOfEachCategoryWithTheirEpgAndTheRowsThreeParts() {
        LiveActivity live = live();
        RecyclerView categories = live.findViewById(R.id.rv_category);
        RecyclerView channels = live.findViewById(R.id.rv_channel);
        assertEquals("News", text(row(categories, 0), R.id.tv_content));
        assertEquals("Sports", text(row(categories, 1), R.id.tv_content));
        // Channel rows show a leading space and the channel number before the name.
        assertEquals(" 1 News One", text(row(channels, 0), R.id.tv_name));
        // The programme text appears after the name and is polled; it pairs a start time with the
        // programme's name.
        Host.waitUntil(() -> text(row(channels, 0), R.id.tv_program).equals(" 08:00  News One Morning"));

        // Choosing the second category replaces the channel list with that category's single
        // channel, number 3.
        row(categories, 1).findViewById(R.id.tv_content).performClick();
        Host.waitUntil(() -> text(row(channels, 0), R.id.tv_name).equals(" 3 Sports One"));
        assertEquals(1, channels.getAdapter().getItemCount());

        View sports = row(channels, 0);
        // Each row has three click targets. The channel starts live play with TYPE 0 and the
        // channel number as VIDEO_ID, history opens BackplayActivity with the Channel parcel, and
        // future opens ForecastActivity.
        sports.findViewById(R.id.vg_channel).performClick();
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(TimeShiftPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("TYPE", -1));
        assertEquals("3", intent.getStringExtra("VIDEO_ID"));
        sports.findViewById(R.id.vg_history).performClick();
        intent = shadowOf(live).getNextStartedActivity();
        assertEquals(BackplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sports One", ((Channel) intent.getParcelableExtra("CHANNEL")).videoName);
        sports.findViewById(R.id.vg_future).performClick();
        assertEquals(ForecastActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void livePlayStreamsTheChannelAndBackFocusesIt() throws Exception {
        LiveActivity live = live();
        RecyclerView channels = live.findViewById(R.id.rv_channel);
        row(channels, 1).findViewById(R.id.vg_channel).performClick();
        Intent intent = shadowOf(live).getNextStartedActivity();
        TimeShiftPlayActivity play = play(intent);

        String url = Host.field(Host.field(play, "player"), "url");
        assertTrue(url.startsWith("http://127.0.0.1:"));
        // The address is on the loopback interface, and its bytes must equal channel 2's sample
        // file, so the stream is served unchanged.
        assertArrayEquals(Host.sampleFile("stream/live-2"), Host.fetch(url));
        assertEquals("News Two", text(play.getWindow().getDecorView(), R.id.tv_channel_name));
        // The first key press is tested only after panel_speed is off the screen.
        Host.waitUntil(() -> play.findViewById(R.id.panel_speed).getVisibility() != View.VISIBLE);

        // Centre on key-up toggles pause: the first press shows the control panel and stops
        // playback, and the second resumes it.
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, play.findViewById(R.id.panel_control).getVisibility());
        assertFalse(((Player) Host.field(play, "player")).isPlaying());
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(((Player) Host.field(play, "player")).isPlaying());

        // Up moves from channel 2 to channel 3; after 200 ms of idle time the player's new URL
        // serves channel 3's sample bytes.
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Sports One", text(play.getWindow().getDecorView(), R.id.tv_channel_name));
        Host.idleFor(200);
        assertArrayEquals(Host.sampleFile("stream/live-3"), Host.fetch(Host.field(Host.field(play, "player"), "url")));

        play.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        Intent result = shadowOf(play).getResultIntent();
        // The returned CHANNEL value is 2 while channel number 3 plays, so the extra is not the
        // channel number itself.
        assertEquals(2, result.getIntExtra("CHANNEL", -1));
        // Delivers the result by hand, as onActivityResult would; LiveActivity then lists Sports
        // One first and focuses that row.
        shadowOf(live).receiveResult(intent, Activity.RESULT_OK, result);
        Host.waitUntil(() -> text(row(channels, 0), R.id.tv_name).equals(" 3 Sports One"));
        Host.waitUntil(() -> row(channels, 0).findViewById(R.id.vg_channel).hasFocus());
    }

    @Test
    public void channelSwitchingWrapsOverTheRealChannels() {
        Intent intent = new Intent();
        Host.logIn();
        intent.setClassName("com.example.jphd", TimeShiftPlayActivity.class.getName());
        // The screen is built straight from an Intent without LiveActivity, but logIn must still
        // run first so that the channel list is filled.
        intent.putExtra("TYPE", 0).putExtra("VIDEO_ID", "3");
        TimeShiftPlayActivity play = play(intent);
        View screen = play.getWindow().getDecorView();

        // Up from channel 3 wraps to channel 1 and down wraps back, so switching cycles over the
        // three channels.
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("News One", text(screen, R.id.tv_channel_name));
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Sports One", text(screen, R.id.tv_channel_name));

        // A digit shows at once and is applied after about two idle seconds: 2 switches to News
        // Two.
        key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2);
        assertEquals("2", text(screen, R.id.tv_channel_num));
        Host.idleFor(2100);
        assertEquals("News Two", text(screen, R.id.tv_channel_name));
        // No channel has number 9, and the screen ends up on News One.
        key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9);
        Host.idleFor(2100);
        assertEquals("News One", text(screen, R.id.tv_channel_name));

        // The menu key shows a four-row menu, and clicking row 2 switches to Sports One.
        key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, play.findViewById(R.id.vg_menu).getVisibility());
        RecyclerView menu = play.findViewById(R.id.rv_menu);
        assertEquals(4, menu.getAdapter().getItemCount());
        row(menu, 2).performClick();
        assertEquals("Sports One", text(screen, R.id.tv_channel_name));
        // Showing focuses the current row, which asks to keep the menu one more KEEP_MENU_TIME.
        Host.idleFor(2 * 5000);
        assertEquals(View.INVISIBLE, play.findViewById(R.id.vg_menu).getVisibility());
    }

    @Test
    public void timeShiftStaysBetweenTheDayBeforeAndNow() {
        Host.logIn();
        Intent intent = new Intent().setClassName("com.example.jphd", TimeShiftPlayActivity.class.getName());
        TimeShiftPlayActivity play = play(intent.putExtra("TYPE", 0).putExtra("VIDEO_ID", "1"));
        long now = System.currentTimeMillis() / 1000;
        long base = Host.field(play, "baseSecond");

        key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        long current = Host.field(play, "currentSecond");
        // Two left presses step back 60 s, so the distance from live (now minus base minus
        // current) lands between 60 and 62; the extra two seconds cover time that passes during
        // the test.
        assertTrue(now - base - current >= 60 && now - base - current <= 62);
        assertEquals(View.VISIBLE, play.findViewById(R.id.panel_control).getVisibility());
        // Releasing left commits the seek. After 200 ms, startTime equals base plus current minus
        // CoreData.SECONDS_NINE_HOURS.
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.idleFor(200);
        int start = Host.field(play, "startTime");
        assertEquals(base + current - CoreData.SECONDS_NINE_HOURS, start);

        for (int i = 0; i < 200; i++)
            key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        // Holding left long enough clamps currentSecond at 0; it never goes below that.
        assertEquals(0L, (long) Host.field(play, "currentSecond"));
        key(play, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 200; i++)
            key(play, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        long last = Host.field(play, "currentSecond");
        // Holding right clamps at live: base plus currentSecond ends within one second of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - base - last) <= 1);

        int clip = start - 600;
        // A value 600 s below startTime is stored unchanged as the new startTime, whereas 102 in
        // errorsOfTheServiceAndThePlayer is handled as an error.
        play.tellMessage(clip);
        assertEquals(clip, (int) Host.field(play, "startTime"));
    }

    @Test
    public void todaysProgrammeUnderThePlayPositionIsShown() throws Exception {
        // Formats today's date the way the item name expects, so the single programme starting at
        // 00:00 covers the whole current day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // Replaces today/1.xml in a copy of the sample with one programme named All Day; the play
        // screen below opens channel 1.
        Host.dataWith("today/1.xml", "<list><item name=\"" + today + "\"><prgItem><time>00:00</time><name>All Day</name></prgItem></item></list>");
        Host.logIn();
        Intent intent = new Intent().setClassName("com.example.jphd", TimeShiftPlayActivity.class.getName());
        TimeShiftPlayActivity play = play(intent.putExtra("TYPE", 0).putExtra("VIDEO_ID", "1"));
        TimeShiftView view = play.findViewById(R.id.timeShiftView);
        // drawData is filled in the background; drawing the view once onto an offscreen bitmap is
        // what is expected to update tv_program.
        Host.waitUntil(() -> Host.field(view, "drawData") != null);
        view.draw(new Canvas(Bitmap.createBitmap(960, 160, Bitmap.Config.ARGB_8888)));
        assertEquals("All Day", text(play.getWindow().getDecorView(), R.id.tv_program));
    }

    @Test
    public void errorsOfTheServiceAndThePlayer() {
        Host.logIn();
        Channel unknown = ChannelData.listChannel.get(0);
        // Changes the first channel of the shared static list in place; the next test's logIn
        // clears and refills that list.
        unknown.link = "channel://nothing";
        Intent intent = new Intent().setClassName("com.example.jphd", TimeShiftPlayActivity.class.getName());
        TimeShiftPlayActivity play = Robolectric.buildActivity(TimeShiftPlayActivity.class,
                intent.putExtra("TYPE", 0).putExtra("VIDEO_ID", "1")).setup().get();
        Host.createSurface(play.findViewById(R.id.sv_system));
        Host.idleFor(50);
        // With a link the sample service does not know, the screen toasts hint_no_program and
        // never sets the player's url.
        assertEquals(play.getString(R.string.hint_no_program), ShadowToast.getTextOfLatestToast());
        assertNull(Host.field(Host.field(play, "player"), "url"));

        // Message type 102 makes the screen toast hint_validation_error and finish itself.
        play.tellMessage(102);
        Host.idleFor(50);
        assertEquals(play.getString(R.string.hint_validation_error), ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());

        unknown.url = "http://tv.local:8080/missing.xml";
        Intent history = new Intent().setClassName("com.example.jphd", BackplayActivity.class.getName()).putExtra("CHANNEL", unknown);
        BackplayActivity backplay = Robolectric.buildActivity(BackplayActivity.class, history).setup().get();
        Host.waitUntil(() -> backplay.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // A history file that does not exist makes BackplayActivity hide its progress bar and
        // toast the network hint followed by the HTTP code, -404.
        assertEquals(backplay.getString(R.string.hint_check_network) + "-404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastDaysNewestFirstAndOnlyAStartedProgrammePlays() throws Exception {
        // Three days out of order, one in the future and one with no programmes, to check that
        // dates are sorted newest first whatever their order in the file.
        Host.dataWith("history/1.xml", "<list><item name=\"2020-01-01\" date=\"20200101\"><prgItem><time>06:00</time><name>Old</name></prgItem></item>"
                + "<item name=\"2099-01-01\" date=\"20990101\"><prgItem><time>06:00</time><name>Later</name></prgItem></item>"
                + "<item name=\"2010-01-01\" date=\"20100101\"/></list>");
        LiveActivity live = live();
        row(live.findViewById(R.id.rv_channel), 0).findViewById(R.id.vg_history).performClick();
        BackplayActivity backplay = Robolectric.buildActivity(BackplayActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        RecyclerView dates = backplay.findViewById(R.id.rv_date);
        RecyclerView programmes = backplay.findViewById(R.id.rv_program);
        Host.waitUntil(() -> programmes.getAdapter().getItemCount() > 0);
        assertEquals("20990101", text(row(dates, 0), R.id.tv_content));
        assertEquals("20200101", text(row(dates, 1), R.id.tv_content));
        // A height above zero shows the second date row was really laid out, not just bound.
        assertTrue(row(dates, 1).getHeight() > 0);
        assertEquals("Later", text(row(programmes, 0), R.id.tv_program));
        row(programmes, 0).performClick();
        // The far-future programme has not started yet, so clicking it starts nothing.
        assertNull(shadowOf(backplay).getNextStartedActivity());

        // The oldest day has no prgItem, so choosing it empties the programme list.
        row(dates, 2).findViewById(R.id.tv_content).performClick();
        Host.waitUntil(() -> programmes.getAdapter().getItemCount() == 0);
        row(dates, 1).findViewById(R.id.tv_content).performClick();
        Host.waitUntil(() -> text(row(programmes, 0), R.id.tv_program).equals("Old"));
        row(programmes, 0).performClick();
        Intent intent = shadowOf(backplay).getNextStartedActivity();
        // Playing a past programme uses TYPE 1, the item name as DATE, the programme's start as
        // CURRENT_SECOND in epoch seconds, and MAP_PLAYBACK with all three days.
        assertEquals(1, intent.getIntExtra("TYPE", -1));
        assertEquals("2020-01-01", intent.getStringExtra("DATE"));
        // Parsed in the JVM's default time zone, so the expected second follows the zone of the
        // machine running the test.
        long start = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.ENGLISH).parse("2020-01-0106:00").getTime() / 1000;
        assertEquals(start, intent.getLongExtra("CURRENT_SECOND", 0));
        SerializableMap days = (SerializableMap) intent.getSerializableExtra("MAP_PLAYBACK");
        assertEquals(3, days.getMap().size());

        TimeShiftPlayActivity play = play(intent);
        assertEquals("01-01", text(play.getWindow().getDecorView(), R.id.tv_date));
        // The play screen shows the date as MM-dd and sets startTime to the start minus
        // SECONDS_NINE_HOURS, the same rule as a live seek; the stream is channel 1's sample file.
        assertEquals(start - CoreData.SECONDS_NINE_HOURS, (int) Host.field(play, "startTime"));
        assertArrayEquals(Host.sampleFile("stream/live-1"), Host.fetch(Host.field(Host.field(play, "player"), "url")));
    }

    @Test
    public void forecastListsTheComingDaysAndProgrammes() {
        LiveActivity live = live();
        // A password with a space and an ampersand checks that it survives the forecast request's
        // query, which getQueryParameter decodes back to the same text.
        CoreData.g_password = "12 &34";
        row(live.findViewById(R.id.rv_channel), 0).findViewById(R.id.vg_future).performClick();
        ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
        RecyclerView dates = forecast.findViewById(R.id.rv_date);
        RecyclerView programmes = forecast.findViewById(R.id.rv_program);
        // The first day lists three programmes and the second day two, which is how the wait tells
        // which day is loaded.
        Host.waitUntil(() -> programmes.getAdapter().getItemCount() == 3);
        assertEquals("20261213", text(row(dates, 0), R.id.tv_content));
        assertEquals("20261214", text(row(dates, 1), R.id.tv_content));
        assertEquals("12:00", text(row(programmes, 1), R.id.tv_time));
        assertEquals("Midday", text(row(programmes, 1), R.id.tv_program));
        assertTrue(row(dates, 1).getHeight() > 0);
        row(dates, 1).findViewById(R.id.tv_content).performClick();
        Host.waitUntil(() -> programmes.getAdapter().getItemCount() == 2);
        assertEquals("Late Film", text(row(programmes, 1), R.id.tv_program));
        // Host.request returns the newest recorded request whose text contains /forecast/.
        assertEquals("12 &34", Host.request("/forecast/").getQueryParameter("pass"));
    }
}
