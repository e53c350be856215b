/*
 * Plays one entry of a list of links through a local stream that VideoClient opens, drawn by one
 * of several Player back ends chosen from a saved or server decode setting. init reads the intent
 * extras and the current link's server and duration. initPlayer then builds the main-thread
 * handler, the player, a one-second download-speed poller and the elapse ticker. The stream starts
 * when the player reports its surface created, and rePlay restarts it at currentPercent whenever
 * the seek bar, arrow keys or a finished episode change it. Progress is counted as baseSecond plus
 * ticks, saved to the database on pause, and when the end of play is confirmed the next link
 * starts and its index is returned as the activity result.
 */
package com.prinolix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.common.util.Log;
import com.common.util.NetHelper;
import com.common.util.SettingUtil;
import com.common.util.Toast;
import com.example.jphd.R;
import com.example.jphd.activity.BasicTransNavActivity;
import com.player.ExoPlayer;
import com.player.MpvPlayer;
import com.player.Player;
import com.player.SystemPlayer;
import com.player.VlcPlayer;
import com.prinolix.coredata.CoreData;
import com.prinolix.model.Link;

import dnet.ITellMessage;
import dnet.VideoClient;

import is.xyz.mpv.MPVLib;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * As an ITellMessage this activity is handed to VideoClient.vodStart and receives its status codes
 * in tellMessage.
 */
public class PlayActivity extends BasicTransNavActivity implements ITellMessage {
    public static final String BUNDLE_IS_MOVIE = "IS_MOVIE";
    public static final String BUNDLE_NAME = "NAME";
    public static final String BUNDLE_KEY = "KEY";
    public static final String BUNDLE_PERCENT = "PERCENT";
    public static final String BUNDLE_LINK_POSITION = "LINK_POSITION";
    public static final String BUNDLE_LINKS = "LINKS";
    /**
     * Period in ms of the elapse ticker; each tick adds one to elapse, so elapse counts roughly
     * the seconds played since the last doPlay.
     */
    private static final int ELAPSE_TIME = 1000;
    /**
     * Delay in ms after an arrow key is released before rePlay runs, so a run of quick presses
     * restarts the stream once.
     */
    private static final int DELAY_SWITCH_TIME = 160;
    /**
     * Period in ms at which the hide runnable checks whether the control panel may be hidden.
     */
    private static final int KEEP_PANEL_TIME = 3000;
    private String filmId;
    /**
     * Set by resetLink from the link's server string, then replaced by the resolved addresses.
     */
    private String ip1;
    private String ip2;
    private String ip3;
    private int port1;
    private int port2;
    private int port3;
    private Boolean isMovie;
    private String name;
    private List<Link> links;
    private int linkPosition;
    private String key;
    private int duration; // 单位秒
    private Handler handler;
    /**
     * Ticks since the last doPlay; zeroed there and paused by doPause.
     */
    private int elapse;
    /**
     * Media second at which the current stream started, duration * currentPercent / 100.
     */
    private int baseSecond;
    /**
     * Consecutive playing ticks, after the end signal, in which the position has not moved.
     */
    private int playOverRepeatTimes;
    private long lastPosition;
    /**
     * Set by tellMessage type 2 and cleared by doPlay and completePlay; only while it is set does
     * the ticker check for the end.
     */
    private boolean gotPlayOver;
    private Runnable runnableElapse;
    private Runnable runnableHidePanelControl;
    /**
     * While true the hide runnable clears it and waits another period instead of hiding the panel.
     */
    private boolean keepPanel;
    private GestureDetector gestureDetector;
    private SeekBar m_seekBar;
    private TextView m_tvLeft;
    private TextView m_tvRight;
    private TextView m_tvSpeed;
    private ViewGroup panelControl;
    private ViewGroup panelSpeed;
    private Player player;
    /**
     * Whole percent, 0 to 100, at which the next rePlay starts the stream.
     */
    private int currentPercent;
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Device-wide received byte total at the previous speed sample.
     */
    private long rxBytes;
    private final Runnable runnableSwitchPlay = this::rePlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // Keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // init must run first, since initPlayer reads links and linkPosition and needs the views
        // it finds.
        init();
        initPlayer();
    }

    @Override
    protected void onDestroy() {
        Log.i("onDestroy");
        super.onDestroy();
        // Removing queued runnables first keeps the ticker, hide and switch tasks from touching
        // the player after it is released.
        handler.removeCallbacksAndMessages(null);
        doStop();
        player.release();
        // Stops the speed poller before its thread pool is shut down.
        scheduledFuture.cancel(true);
        scheduledExecutorService.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is written each time the activity leaves the foreground, not only on exit.
        saveWatchedInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each press moves one percent, clamped to 0, and holds the panel open; the stream
        // restarts only on key up.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            togglePanel(true);
            keepPanel = true;
            if (--currentPercent < 0)
                currentPercent = 0;
            updateSeekBar();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            togglePanel(true);
            keepPanel = true;
            if (++currentPercent > 100)
                currentPercent = 100;
            updateSeekBar();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Reposting replaces any pending switch, so only the last release within 160 ms
            // triggers rePlay.
            handler.removeCallbacks(runnableSwitchPlay);
            handler.postDelayed(runnableSwitchPlay, DELAY_SWITCH_TIME);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (player.isPlaying())
                doPause();
            else
                doResume();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false reports the touch as not consumed; the detector still sees it for single
        // taps.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void tellMessage(int type) {
        Log.e("msg " + type);
        // The end signal only sets the flag; the ticker confirms the end by watching the position
        // stop moving.
        if (type == 2) { // 播放结束
            gotPlayOver = true;
            return;
        }
        String msg = null;
        switch (type) {
            case 100:
            case 101:
                msg = getString(R.string.hint_no_program);
                break;

            case 102: // 密码验证错
                // Validation and offline codes are ignored within 60 s of CoreData.activatedTime;
                // codes not listed give no message and are only logged.
                if (System.currentTimeMillis() - CoreData.activatedTime < 60 * 1000)
                    return;
                msg = getString(R.string.hint_validation_error);
                break;

            case 4:
            case 103:
                if (System.currentTimeMillis() - CoreData.activatedTime < 60 * 1000)
                    return;
                msg = getString(R.string.hint_offline_error);
                break;
        }
        if (msg != null) {
            Log.e("error type " + type);
            String finalMsg = msg;
            // The toast and finish are UI work, so they are run on the main thread.
            runOnUiThread(() -> {
                Toast.showLong(this, finalMsg);
                finish();
            });
        }
    }

    private void init() {
        // isMovie defaults to true when the extra is absent, which shows the name alone as title.
        isMovie = getIntent().getBooleanExtra(BUNDLE_IS_MOVIE, true);
        name = getIntent().getStringExtra(BUNDLE_NAME);
        key = getIntent().getStringExtra(BUNDLE_KEY);
        currentPercent = getIntent().getIntExtra(BUNDLE_PERCENT, 0);
        linkPosition = getIntent().getIntExtra(BUNDLE_LINK_POSITION, 0);
        // links must be present and linkPosition in range; resetLink then sets duration, filmId
        // and the server fields.
        links = getIntent().getParcelableArrayListExtra(BUNDLE_LINKS);
        resetLink(links.get(linkPosition));

        panelSpeed = findViewById(R.id.panel_speed);
        m_tvSpeed = findViewById(R.id.tv_speed);
        m_tvLeft = findViewById(R.id.tv_left);
        m_tvRight = findViewById(R.id.tv_right);
        // Example: duration 3600 s at 25 percent gives 900 s on the left and -2700 s on the right.
        m_tvLeft.setText(CoreData.formatTime(duration * currentPercent / 100));
        m_tvRight.setText(String.format("-%s", CoreData.formatTime(duration - duration * currentPercent / 100)));

        m_seekBar = findViewById(R.id.seekBar);
        m_seekBar.setProgress(currentPercent);
        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the times; setProgress from updateSeekBar changes the bar
                // alone.
                if (fromUser) {
                    keepPanel = true;
                    currentPercent = progress;
                    m_tvLeft.setText(CoreData.formatTime(duration * progress / 100));
                    m_tvRight.setText(String.format("-%s", CoreData.formatTime(duration - duration * progress / 100)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                keepPanel = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb restarts the stream at the chosen percent.
                currentPercent = seekBar.getProgress();
                rePlay();
            }
        });

        panelControl = findViewById(R.id.panel_control);
        // Hides only when the panel is not held and the player is playing; otherwise it clears the
        // hold and checks again in 3 s, so a hold lasts one more period.
        runnableHidePanelControl = () -> {
            if (!keepPanel && player.isPlaying()) {
                panelControl.setVisibility(View.INVISIBLE);
            } else {
                keepPanel = false;
                handler.postDelayed(runnableHidePanelControl, KEEP_PANEL_TIME);
            }
        };

        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    private void initPlayer() {
        // Players report to this handler. A created surface restarts at currentPercent, a
        // destroyed one stops, and prepared media resume and hide the speed panel.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case Player.SURFACE_CREATED:
                        rePlay();
                        break;
                    case Player.SURFACE_DESTROYED:
                        doStop();
                        break;
                    case Player.MEDIA_PREPARED:
                        player.play();
                        panelSpeed.setVisibility(View.GONE);
                }
            }
        };
        // API 21 以下不使用 mpv 和 vlc
        int decode = Integer.parseInt(SettingUtil.getConfig(this, "decodeindex", "-1"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (decode == 1 || decode == 2))
            decode = 0;
        if (decode >= 0) {
            CoreData.decodeIndex = decode;
        } else {
            CoreData.decodeIndex = CoreData.serverDecodeIndex;
        }
        Log.e("decode=" + CoreData.decodeIndex);
        SurfaceView surfaceView;
        // Indexes 1 and 2 both use mpv; unknown indexes fall back to the system player.
        switch (CoreData.decodeIndex) {
            case 0:
                surfaceView = findViewById(R.id.sv_system);
                player = new SystemPlayer(surfaceView, handler);
                break;

            case 1:
            case 2:
                surfaceView = findViewById(R.id.sv_mpv);
                player = new MpvPlayer(surfaceView, handler);
                break;

            case 3:
                surfaceView = findViewById(R.id.sv_vlc);
                surfaceView.setVisibility(View.VISIBLE);
                player = new VlcPlayer(this, surfaceView, handler);
                break;

            case 4:
                surfaceView = findViewById(R.id.sv_exo);
                surfaceView.setVisibility(View.VISIBLE);
                player = new ExoPlayer(this, surfaceView, handler);
                break;

            default:
                surfaceView = findViewById(R.id.sv_system);
                player = new SystemPlayer(surfaceView, handler);
        }
        Link playLink = links.get(linkPosition);
        int videoWidth = playLink.getWidth();
        int videoHeight = playLink.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getRealMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.i(String.format(Locale.ENGLISH, "%d %d %d %d", videoWidth, videoHeight, screenWidth, screenHeight));
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) surfaceView.getLayoutParams();
        // Letterboxing by aspect: video 1920x800 (2.4) on a 1920x1080 screen (1.78) is wider, so
        // height becomes 1920*800/1920/1080, about 0.74 of the screen; equal ratios leave both
        // percentages as the layout sets them.
        if ((videoWidth + 0.0f) / videoHeight > (screenWidth + 0.0f) / screenHeight) {
            layoutParams.matchConstraintPercentHeight = screenWidth * (videoHeight + 0.0f) / videoWidth / screenHeight;
        } else if ((videoWidth + 0.0f) / videoHeight < (screenWidth + 0.0f) / screenHeight) {
            layoutParams.matchConstraintPercentWidth = screenHeight * (videoWidth + 0.0f) / videoHeight / screenWidth;
        }
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setVisibility(View.VISIBLE);

        // Baseline so the first sample measures from the moment the player was built.
        rxBytes = TrafficStats.getTotalRxBytes();
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                long now = TrafficStats.getTotalRxBytes();
                // Bytes over about one second divided by 1000 give KB/s; the value counts all
                // device traffic, not only this stream.
                String info = (now - rxBytes) / 1000 + " KB/s";
                rxBytes = now;
                runOnUiThread(() -> {
                    m_tvSpeed.setText(info);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 1, TimeUnit.SECONDS);
        // Runs on the handler every ELAPSE_TIME; elapse grows on every tick, before and after the
        // end signal.
        runnableElapse = () -> {
            elapse++;
            Log.i("elapse " + gotPlayOver);
            if (isDestroyed())
                return;
            if (gotPlayOver) {
                // For mpv, the end is confirmed when time-pos is unchanged and percent-pos is at
                // least 99 for two ticks in a row while playing; on the next tick completePlay
                // runs. A null percent counts as 100 and a null position as 0.
                switch (CoreData.decodeIndex) {
                    case 1:
                    case 2:
                        Integer per = MPVLib.getPropertyInt("percent-pos");
                        Integer pos = MPVLib.getPropertyInt("time-pos");
                        Log.i("per " + per + " time " + pos);
                        if (per == null)
                            per = 100;
                        if (pos == null)
                            pos = 0;
                        if (player.isPlaying()) {
                            if (playOverRepeatTimes >= 2) {
                                completePlay();
                                break;
                            }
                            if (pos == lastPosition && per >= 99)
                                playOverRepeatTimes++;
                            else
                                playOverRepeatTimes = 0;
                        }
                        lastPosition = pos;
                        break;

                    case 3:
                    case 4:
                    case 0:
                        // The other players need four unchanged getCurrentTime readings in a row
                        // before completePlay runs on the following tick.
                        if (player.isPlaying()) {
                            if (playOverRepeatTimes >= 4) {
                                completePlay();
                                break;
                            }
                            if (player.getCurrentTime() == lastPosition)
                                playOverRepeatTimes++;
                            else
                                playOverRepeatTimes = 0;
                        }
                        lastPosition = player.getCurrentTime();
                        break;
                }
                Log.i(String.format(Locale.ENGLISH, "%d %d", lastPosition, playOverRepeatTimes));
            }
            // completePlay has already posted the next tick for the next link
            handler.removeCallbacks(runnableElapse);
            handler.postDelayed(runnableElapse, ELAPSE_TIME);
        };
    }

    private void resetLink(Link link) {
        filmId = link.getFilmid();
        // The link's duration is a string in ms; 5400000 becomes 5400 s, and a non-numeric string
        // throws.
        duration = Integer.parseInt(link.getDuration()) / 1000;
        String server = link.getServer1();
        // The server string is host:port; the host is the text before the first colon and the port
        // the text after it, so host:8080 gives port 8080.
        ip1 = server.substring(0, server.indexOf(":"));
        port1 = Integer.parseInt(server.substring(ip1.length() + 1));
        ip2 = server.substring(0, server.indexOf(":"));
        port2 = Integer.parseInt(server.substring(ip2.length() + 1));
        ip3 = server.substring(0, server.indexOf(":"));
        port3 = Integer.parseInt(server.substring(ip3.length() + 1));
        // Hostnames are resolved on a worker thread, as Android allows no lookup on the UI thread,
        // and the calling thread waits for it. A failed lookup leaves later slots unresolved, and
        // the validity check below then shows the warning toast.
        Thread lookup = new Thread(() -> {
            try {
                ip1 = InetAddress.getByName(ip1).getHostAddress();
                ip2 = InetAddress.getByName(ip2).getHostAddress();
                ip3 = InetAddress.getByName(ip3).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        });
        lookup.start();
        try {
            lookup.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An unresolved address only warns; the values are kept and still passed to vodStart.
        if (!NetHelper.isValidIP(ip1) || !NetHelper.isValidIP(ip2) || !NetHelper.isValidIP(ip3)) {
            Toast.showLong(this, R.string.hint_play_bad_param);
        }
        TextView m_title = findViewById(R.id.tv_title);
        // A series shows the show name plus the episode's film name.
        if (isMovie)
            m_title.setText(name);
        else
            m_title.setText(String.format("%s  -  %s", name, link.getFilmname()));
    }

    private void rePlay() {
        // At 100 percent no stream is started; the next link plays or the activity finishes.
        if (currentPercent >= 100) {
            completePlay();
            return;
        }
        // The old session is stopped before vodStart opens a new one.
        doStop();
        doPlay();
        keepPanel = false;
        handler.removeCallbacks(runnableHidePanelControl);
        handler.postDelayed(runnableHidePanelControl, KEEP_PANEL_TIME);
    }

    private void doPlay() {
        Log.i("doPlay begin");
        // vodStart returns the local port serving the stream, or a value of 0 or less on failure;
        // -1000 and below are shown with the code appended.
        int port = VideoClient.vodStart(filmId, ip1, port1, ip2, port2, ip3, port3, currentPercent, this, 0);
        if (port <= 0) {
            Log.e("doPlay ret=" + port);
            if (port <= -1000) {
                Toast.showLong(this, getString(R.string.hint_server_option_error) + port);
            } else {
                Toast.showLong(this, R.string.hint_no_program);
            }
            // On failure the counters keep their old values and the ticker is not reposted here.
            return;
        }
        // The player reads the stream from VideoClient over HTTP on the loopback address.
        String url = "http://127.0.0.1:" + port;
        Log.i(url);
        player.setPlayUrl(url);
        player.start();
        panelSpeed.setVisibility(View.VISIBLE);
        // Example: 3600 s at 25 percent starts counting from second 900.
        baseSecond = duration * currentPercent / 100;
        handler.removeCallbacks(runnableElapse);
        handler.postDelayed(runnableElapse, ELAPSE_TIME);
        // Counters restart for the new stream, so an old end signal or stall count cannot end it.
        elapse = 0;
        gotPlayOver = false;
        playOverRepeatTimes = 0;
        lastPosition = 0L;
        Log.i("doPlay end");
    }

    private void doStop() {
        Log.i("doStop");
        player.stop();
        VideoClient.vodStop();
    }

    private void doPause() {
        player.pause();
        VideoClient.vodPause();
        togglePanel(true);
        // Stopping the ticker keeps elapse, and so the saved position, from growing while paused.
        handler.removeCallbacks(runnableElapse);
    }

    private void doResume() {
        VideoClient.vodResume();
        player.play();
        togglePanel(false);
        handler.removeCallbacks(runnableElapse);
        handler.postDelayed(runnableElapse, ELAPSE_TIME);
    }

    private void completePlay() {
        // Moves to the next link at its start; the result extra tells the caller which episode was
        // reached.
        if (linkPosition + 1 < links.size()) {
            resetLink(links.get(++linkPosition));
            currentPercent = 0;
            gotPlayOver = false;
            updateSeekBar();
            rePlay();
            Toast.showShort(this, R.string.hint_play_next_episode);
            Intent intent = new Intent();
            intent.putExtra(BUNDLE_LINK_POSITION, linkPosition);
            setResult(RESULT_OK, intent);
        } else {
            // Past the last link the activity closes.
            finish();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap toggles pause the same way as the center key.
            if (player.isPlaying())
                doPause();
            else
                doResume();
            return false;
        }
    }

    private void togglePanel(boolean visible) {
        // Showing the panel recomputes the percent from counted time: baseSecond 900 plus elapse
        // 60 is 960 of 3600 s, so 26 percent; the second is clamped to duration, and duration 0
        // skips this branch.
        if (visible && panelControl.getVisibility() != View.VISIBLE && duration > 0) {
            int second = baseSecond + elapse;
            if (second > duration)
                second = duration;
            currentPercent = second * 100 / duration;
            updateSeekBar();
            m_tvLeft.setText(CoreData.formatTime(second));
            m_tvRight.setText(String.format("-%s", CoreData.formatTime(duration - second)));
            keepPanel = true;
            handler.removeCallbacks(runnableHidePanelControl);
            panelControl.setVisibility(View.VISIBLE);
        } else if (!visible && panelControl.getVisibility() == View.VISIBLE) {
            keepPanel = false;
            handler.removeCallbacks(runnableHidePanelControl);
            handler.postDelayed(runnableHidePanelControl, KEEP_PANEL_TIME);
        }
    }

    private void updateSeekBar() {
        m_seekBar.setProgress(currentPercent);
    }

    private void saveWatchedInfo() {
        // A position at or past the end is saved as 0, so the next opening starts from the
        // beginning; the database values are in ms.
        int watchedSeconds = baseSecond + elapse;
        if (watchedSeconds >= duration) {
            watchedSeconds = 0;
        }
        currentPercent = watchedSeconds * 100 / duration;
        int residualSeconds = duration - watchedSeconds;
        // The row keyed by key is updated if present, otherwise inserted.
        if (CoreData.sqliteUtil.existInfoByImg(key)) {
            CoreData.sqliteUtil.updateDurationByImg(key, duration * 1000, watchedSeconds * 1000, residualSeconds * 1000);
        } else {
            CoreData.sqliteUtil.saveDuration(key, duration * 1000, watchedSeconds * 1000, residualSeconds * 1000);
        }
    }
}
