/*
 * Plays one channel's video either live with the option to seek back (type 0) or from a chosen
 * past schedule (type 1), by opening a VideoClient playback session that serves media on a local
 * HTTP port and pointing one of several Player backends at it. The position is kept as
 * currentSecond relative to baseSecond; keys, horizontal drags and the timeline move it, and
 * rePlay converts it back into an absolute start time and restarts the session. A main-looper
 * Handler carries player surface and prepare events plus every delayed task: panel hiding, the
 * elapsed-second counter and debounced replays. A scheduled thread refreshes a download-speed
 * readout, and a cached pool fetches the day's program guide. In live mode a channel menu, number
 * entry and vertical keys or flings switch channels.
 */
package com.example.jphd.activity;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.common.util.SettingUtil;
import com.common.util.Toast;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.adapter.MenuAdapter;
import com.example.jphd.coredata.Channel;
import com.example.jphd.coredata.ChannelData;
import com.example.jphd.coredata.CoreData;
import com.example.jphd.coredata.SerializableMap;
import com.example.jphd.coredata.XmlParser;
import com.example.jphd.ui.TimeShiftView;
import com.player.ExoPlayer;
import com.player.MpvPlayer;
import com.player.Player;
import com.player.SystemPlayer;
import com.player.VlcPlayer;

import dnet.ITellClipTime;
import dnet.ITellMessage;
import dnet.VideoClient;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * VideoClient reports errors and clip times back through ITellMessage and ITellClipTime, because
 * doPlay passes this activity to playbackStart.
 */
public class TimeShiftPlayActivity extends BasicTransNavActivity implements ITellMessage, ITellClipTime {
    /**
     * Intent extra keys read in init; BUNDLE_CHANNEL is also the result key that onBackPressed
     * uses to return currentChannelPosition.
     */
    public static final String BUNDLE_TYPE = "TYPE";
    public static final String BUNDLE_VIDEO_ID = "VIDEO_ID";
    public static final String BUNDLE_CHANNEL = "CHANNEL";
    public static final String BUNDLE_CURRENT_SECOND = "CURRENT_SECOND";
    public static final String BUNDLE_MAP_PLAYBACK = "MAP_PLAYBACK";
    public static final String BUNDLE_DATE = "DATE";
    /**
     * Timer periods in milliseconds. ELAPSE_TIME is also divided by 1000 to give the one-second
     * step added to elapse on each tick.
     */
    private static final int ELAPSE_TIME = 1000;
    /**
     * Debounce delay: repeated channel or seek keys only restart playback once no key has come for
     * this long.
     */
    private static final int DELAY_SWITCH_TIME = 160;
    private static final int KEEP_PANEL_TIME = 3000;
    private static final int KEEP_MENU_TIME = 5000;
    private static final int KEEP_CHANNEL_NUM_TIME = 2000;
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService scheduledExecutorService;
    private Player player;
    private GestureDetector gestureDetector;
    private TimeShiftView timeShiftView;
    private ExecutorService executorService;
    private Handler handler;
    private RecyclerView m_rvMenu;
    private ViewGroup panelMenu;
    private ViewGroup panelControl;
    private ViewGroup panelSpeed;
    private TextView m_tvChannelNum;
    private TextView m_tvSpeed;
    private TextView m_tvChannelName;
    private TextView m_tvDate;
    private TextView m_tvProgram;
    private TextView m_tvChannelBuffering;
    /**
     * Total received-byte count at the previous speed sample; each sample reports the difference.
     */
    private long rxBytes;
    private long elapse;//播放开始后经过的秒数
    private long currentSecond;//相对baseSecond的秒数
    private long playingTime;//播放起始时间
    /**
     * Set by a qualifying horizontal drag and cleared on touch down, so that lifting the finger
     * replays only when the drag moved the time.
     */
    private boolean timeChanged;
    /**
     * Holds ChannelData.listChannel plus one trailing placeholder, so the real channel count is
     * size() - 1 and the last real index is size() - 2.
     */
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Stays -1 until the first switchChannel, which is why switchChannel skips the deselect notify
     * in that case.
     */
    private int currentChannelPosition = -1;
    private int focusChannelPosition = 0;
    private MenuAdapter menuAdapter;
    private String channelId;
    /**
     * Seek step in seconds that grows by 20 on each repeated DOWN event of a held left or right
     * key and is reset on key up; three repeats move 20 + 40 + 60 = 120 seconds.
     */
    private long accelerateRate;
    /**
     * -1 means no digits have been typed yet.
     */
    private int inputNum = -1;
    /**
     * Absolute second that currentSecond and the timeline are measured from.
     */
    private long baseSecond;
    /**
     * Number of days in the playback map; it caps how far forward a type 1 seek may go.
     */
    private int dayOfPlayback;
    /**
     * Start time handed to VideoClient.playbackStart by doPlay.
     */
    private int startTime;
    private Channel currentChannel;
    /**
     * 0 is live and 1 is playback, as read from BUNDLE_TYPE; the menu and channel switching exist
     * only for 0.
     */
    private int type;
    private Runnable runnableHideMenu;
    private Runnable runnableElapse;
    private Runnable runnableHidePanelControl;
    private Runnable runnableHideNum;
    /**
     * When set, the matching hide runnable clears the flag and waits one more period instead of
     * hiding.
     */
    private boolean keepMenu;
    private boolean keepPanel;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending replay before posting a new
     * one.
     */
    private final Runnable runnableSwitchPlay = this::rePlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_shift_play);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The channel list must be filled before init, which builds the menu adapter over it and,
        // in live mode, selects the starting channel.
        channels.addAll(ChannelData.listChannel);
        channels.add(new Channel());//列表末尾的占位项
        init();
        // initPlayer creates the Handler and the player; playback itself begins when the player
        // reports SURFACE_CREATED.
        initPlayer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so program-name events reach onMessageEvent only while
        // the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        Log.i("onDestroy");
        super.onDestroy();
        // Pending callbacks are removed first so no delayed replay or elapse tick runs against the
        // released player.
        handler.removeCallbacksAndMessages(null);
        doStop();
        player.release();
        scheduledFuture.cancel(true);
        scheduledExecutorService.shutdown();
        executorService.shutdown();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first; otherwise it returns the current channel position as the
        // result.
        if (panelMenu.getVisibility() == View.VISIBLE) {
            toggleMenu(false);
        } else {
            Intent intent = new Intent();
            intent.putExtra(BUNDLE_CHANNEL, currentChannelPosition);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // With the menu hidden, left and right seek in both modes: each DOWN moves the time by a
        // growing step, and the UP schedules one debounced replay at the final position.
        if (panelMenu.getVisibility() != View.VISIBLE) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    changeTime(accelerateRate += 20);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    changeTime(-(accelerateRate += 20));
                    return true;
                }
            } else if (action == KeyEvent.ACTION_UP) {
                // Centre or Enter toggles pause on key release.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (player.isPlaying()) {
                        doPause();
                    } else {
                        doResume();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    accelerateRate = 0;
                    handler.removeCallbacks(runnableSwitchPlay);
                    handler.postDelayed(runnableSwitchPlay, DELAY_SWITCH_TIME);
                    return true;
                }
            }
        }

        // Menu navigation, number entry and channel up/down exist only in live mode.
        if (type == 0) {
            if (panelMenu.getVisibility() == View.VISIBLE) {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        toggleMenu(false);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Focus on the last real channel wraps to the first row instead of landing
                        // on the placeholder.
                        if (focusChannelPosition == channels.size() - 1 - 1) {
                            menuAdapter.setFocusPosition(0);
                            m_rvMenu.scrollToPosition(0);
                            menuAdapter.notifyItemChanged(0, MenuAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                            return true;
                        } else if (menuAdapter.getFocusRowIndex() >= (int) (menuAdapter.getVisibleRowCount() - 1)) {
                            ((LinearLayoutManager) Objects.requireNonNull(m_rvMenu.getLayoutManager())).scrollToPositionWithOffset(focusChannelPosition, 0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Focus on the first channel wraps to the last real channel.
                        if (focusChannelPosition == 0) {
                            menuAdapter.setFocusPosition(channels.size() - 1 - 1);
                            m_rvMenu.scrollToPosition(channels.size() - 1 - 1);
                            menuAdapter.notifyItemChanged(channels.size() - 1 - 1, 3);
                            return true;
                        } else if (menuAdapter.getFocusRowIndex() < 1) {
                            ((LinearLayoutManager) Objects.requireNonNull(m_rvMenu.getLayoutManager())).scrollToPositionWithOffset(focusChannelPosition > (int) (menuAdapter.getVisibleRowCount()) - 1 ? focusChannelPosition - ((int) (menuAdapter.getVisibleRowCount()) - 1) : 0, 0);
                            return true;
                        }
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) m_rvMenu.getLayoutManager();
                        if (layoutManager != null) {
                            // Pages back 12 rows from the first fully visible item, wrapping over
                            // the real channels; with 30 channels and first visible 5, (5 - 12 +
                            // 30) % 30 = 23.
                            final int position = (layoutManager.findFirstCompletelyVisibleItemPosition() - 12 + (channels.size() - 1)) % (channels.size() - 1);
                            menuAdapter.setFocusPosition(position);
                            layoutManager.scrollToPositionWithOffset(position, 0);
                            menuAdapter.notifyItemChanged(position, MenuAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) m_rvMenu.getLayoutManager();
                        if (layoutManager != null) {
                            // Pages forward 12 rows, wrapping the same way; with 30 channels and
                            // first visible 25, the result is 7.
                            final int position = (layoutManager.findFirstCompletelyVisibleItemPosition() + 12) % (channels.size() - 1);
                            menuAdapter.setFocusPosition(position);
                            layoutManager.scrollToPositionWithOffset(position, 0);
                            menuAdapter.notifyItemChanged(position, MenuAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                        }
                        return true;
                    }
                }
            } else {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        toggleMenu(true);
                        return true;
                    } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                        updateNum(keyCode - KeyEvent.KEYCODE_0);
                        return true;
                    } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                        updateNum(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
                        return true;
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    // Up selects the next position and down the previous one without playing; the
                    // debounced replay means quick repeated presses start only the last channel.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        switchChannel(currentChannelPosition + 1, false);
                        handler.removeCallbacks(runnableSwitchPlay);
                        handler.postDelayed(runnableSwitchPlay, DELAY_SWITCH_TIME);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        switchChannel(currentChannelPosition - 1, false);
                        handler.removeCallbacks(runnableSwitchPlay);
                        handler.postDelayed(runnableSwitchPlay, DELAY_SWITCH_TIME);
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down clears timeChanged and up replays only if a drag changed the time in between, so a
        // plain tap does not restart playback.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                timeChanged = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (timeChanged) {
                    rePlay();
                }
                break;
            }
        }
        gestureDetector.onTouchEvent(event);
        // Returns false whatever the detector did with the event.
        return false;
    }

    @Override
    public void tellClipTime(int clipTime) {
        Log.e("clip failed at " + clipTime);
        runOnUiThread(() -> {
            currentSecond = clipTime + CoreData.SECONDS_NINE_HOURS - baseSecond;//修改起始时间
            rePlay();
        });
    }

    @Override
    public void tellMessage(int type) {
        String msg = null;
        switch (type) {
            case 100:
            case 101:
                msg = getString(R.string.hint_no_program);
                break;
            case 102:
                if (System.currentTimeMillis() - CoreData.activatedTime < 60 * 1000) {
                    //激活后一分钟内忽略异常提示
                    return;
                } else {
                    msg = getString(R.string.hint_validation_error);
                }
                break;
            case 4:
            case 103:
                if (System.currentTimeMillis() - CoreData.activatedTime < 60 * 1000) {
                    //激活后一分钟内忽略异常提示
                    return;
                } else {
                    msg = getString(R.string.hint_offline_error);
                }
                break;
        }
        if (msg != null) {
            Log.e("error type " + type);
            String finalMsg = msg;
            runOnUiThread(() -> {
                Toast.showLong(this, finalMsg);
                finish();
            });
        }
        if (type > 0xFF) {
            tellClipTime(type);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.what) {
            case MSG_UPDATE_CURRENT_PROGRAM:
                m_tvProgram.setText((String) event.data);
                break;
        }
    }

    /**
     * Finds the views, builds the hide runnables and configures live or playback mode from the
     * intent extras.
     */
    private void init() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        timeShiftView = findViewById(R.id.timeShiftView);
        panelSpeed = findViewById(R.id.panel_speed);
        m_tvChannelBuffering = findViewById(R.id.tv_channel_buffering);
        m_tvSpeed = findViewById(R.id.tv_speed);

        panelControl = findViewById(R.id.panel_control);
        panelControl.setVisibility(View.INVISIBLE);
        // While paused, player.isPlaying() is false, so the panel keeps re-posting itself every
        // KEEP_PANEL_TIME and stays visible until playback runs again.
        runnableHidePanelControl = () -> {
            if (!keepPanel && player.isPlaying()) {
                panelControl.setVisibility(View.INVISIBLE);
            } else {
                keepPanel = false;
                handler.postDelayed(runnableHidePanelControl, KEEP_PANEL_TIME);
            }
        };
        m_tvChannelName = findViewById(R.id.tv_channel_name);
        m_tvDate = findViewById(R.id.tv_date);
        m_tvProgram = findViewById(R.id.tv_program);
        panelMenu = findViewById(R.id.vg_menu);
        panelMenu.setVisibility(View.INVISIBLE);
        m_rvMenu = findViewById(R.id.rv_menu);
        // Each menu focus change sets keepMenu, so browsing postpones the hide by another
        // KEEP_MENU_TIME.
        runnableHideMenu = () -> {
            if (!keepMenu) {
                panelMenu.setVisibility(View.INVISIBLE);
            } else {
                keepMenu = false;
                handler.postDelayed(runnableHideMenu, KEEP_MENU_TIME);
            }
        };

        m_tvChannelNum = findViewById(R.id.tv_channel_num);
        // Fires KEEP_CHANNEL_NUM_TIME after the last digit. It treats the typed number as 1-based,
        // and switchChannel wraps numbers that are out of range.
        runnableHideNum = () -> {
            m_tvChannelNum.setVisibility(View.INVISIBLE);
            switchChannel(inputNum - 1, true);
            inputNum = -1;
        };

        // Runs the blocking program-guide requests off the UI thread.
        executorService = Executors.newCachedThreadPool();

        Bundle bundle = getIntent().getExtras();
        type = bundle.getInt(BUNDLE_TYPE);
        if (type == 0) {
            //直播
            menuAdapter = new MenuAdapter(channels);
            menuAdapter.setOnItemClickListener(position -> switchChannel(position, true));
            menuAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
                if (hasFocus) {
                    Log.i("menu hasFocus " + position);
                    focusChannelPosition = position;
                    menuAdapter.setFocusPosition(position);
                }
                keepMenu = true;
            });
            m_rvMenu.setAdapter(menuAdapter);

            // The video id is a 1-based channel number; parseInt throws if it is not numeric. Play
            // is false because the first play waits for the surface callback.
            int channelNum = Integer.parseInt(bundle.getString(BUNDLE_VIDEO_ID));
            switchChannel(channelNum - 1, false);
        } else if (type == 1) {
            //回看
            currentChannel = bundle.getParcelable(BUNDLE_CHANNEL);
            m_tvChannelName.setText(currentChannel.videoName);
            channelId = currentChannel.link;
            String date = bundle.getString(BUNDLE_DATE);
            m_tvDate.setText(Objects.requireNonNull(date).substring(5));

            //time
            currentSecond = bundle.getLong(BUNDLE_CURRENT_SECOND);
            // startTime is the absolute second minus SECONDS_NINE_HOURS, the same offset rePlay
            // applies.
            startTime = (int) (currentSecond - CoreData.SECONDS_NINE_HOURS);
            playingTime = startTime;

            //timeShiftView
            SerializableMap serializableMap = (SerializableMap) bundle.getSerializable(BUNDLE_MAP_PLAYBACK);
            Map<String, ArrayList<String>> map = serializableMap.getMap();
            dayOfPlayback = map.size();
            timeShiftView.setDrawData(map);

            timeShiftView.setIsLive(false);
            try {
                // Only the first entry in the map's iteration order is used: its key plus "00:00"
                // is parsed as that day's midnight. If parsing fails, baseSecond stays 0 and
                // currentSecond remains absolute.
                for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
                    Log.i(entry.getKey());
                    Date date2 = CoreData.sdfZero.parse(entry.getKey() + "00:00");
                    Objects.requireNonNull(date2);
                    baseSecond = date2.getTime() / 1000;
                    break;
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            currentSecond = currentSecond - baseSecond;
            timeShiftView.setBaseSecond(baseSecond);
            timeShiftView.setCurrentSecond(currentSecond);
        }
        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    private void initPlayer() {
        // SURFACE_CREATED triggers the first play, SURFACE_DESTROYED stops the session, and
        // MEDIA_PREPARED starts rendering and hides the buffering panel.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case Player.SURFACE_CREATED: {
                        doPlay();
                        break;
                    }
                    case Player.SURFACE_DESTROYED: {
                        doStop();
                        break;
                    }
                    case Player.MEDIA_PREPARED: {
                        player.play();
                        panelSpeed.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }
        };

        // A stored decoder index of -1 means use CoreData.serverDecodeIndex. Below Lollipop,
        // indexes 1 and 2 fall back to 0.
        int decodeVal = Integer.parseInt(SettingUtil.getConfig(this, "decodeindex", "-1"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (decodeVal == 1 || decodeVal == 2)) {
            decodeVal = 0;
        }
        if (decodeVal >= 0) {
            CoreData.decodeIndex = decodeVal;
        } else {
            CoreData.decodeIndex = CoreData.serverDecodeIndex;
        }

        Log.e("decode=" + CoreData.decodeIndex);

        // Each backend renders into its own SurfaceView, which is made visible here; 0 and any
        // unlisted index use SystemPlayer.
        switch (CoreData.decodeIndex) {
            case 1:
            case 2: {
                SurfaceView mpv_surface = findViewById(R.id.sv_mpv);
                mpv_surface.setVisibility(View.VISIBLE);
                player = new MpvPlayer(mpv_surface, handler);
                break;
            }
            case 3: {
                SurfaceView vlc_surface = findViewById(R.id.sv_vlc);
                vlc_surface.setVisibility(View.VISIBLE);
                player = new VlcPlayer(this, vlc_surface, handler);
                break;
            }
            case 4: {
                SurfaceView exo_surface = findViewById(R.id.sv_exo);
                exo_surface.setVisibility(View.VISIBLE);
                player = new ExoPlayer(this, exo_surface, handler);
                break;
            }
            default: {
                SurfaceView surface = findViewById(R.id.sv_system);
                surface.setVisibility(View.VISIBLE);
                player = new SystemPlayer(surface, handler);
                break;
            }
        }
        rxBytes = TrafficStats.getTotalRxBytes();
        //每隔一秒计算一次最新网速，更新到界面上
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                long rxBytesNow = TrafficStats.getTotalRxBytes();
                // Bytes received in one second divided by 1000; 2,500,000 bytes gives "2500 KB/s".
                // The task runs on the scheduler thread, so the text update is posted to the UI
                // thread.
                String speed = (rxBytesNow - rxBytes) / 1000 + " KB/s";
                rxBytes = rxBytesNow;

                runOnUiThread(() -> m_tvSpeed.setText(speed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 1, TimeUnit.SECONDS);

        // Re-posts itself every second while playing. doPlay resets elapse, doPause removes the
        // runnable, and doResume re-posts it without a reset.
        runnableElapse = () -> {
            elapse += ELAPSE_TIME / 1000;
            Log.i("elapse=" + elapse);
            handler.postDelayed(runnableElapse, ELAPSE_TIME);
        };
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap closes the menu if it is open; otherwise it toggles pause.
            if (panelMenu.getVisibility() == View.VISIBLE) {
                toggleMenu(false);
            } else {
                if (player.isPlaying()) {
                    doPause();
                } else {
                    doResume();
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags count only if they start more than 50 px from the top and 120 px from either
            // side edge and move more than 10 px, mostly horizontally. Because GestureDetector
            // reports distanceX as the previous minus the current x, dragging left moves later in
            // time, scaled by TimeShiftView.ratio.
            if (e1.getY() > 50 &&
                    e1.getX() > 120 && e1.getX() < getWindow().getDecorView().getWidth() - 120 &&
                    (Math.abs(e2.getX() - e1.getX()) > 10) &&
                    Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                keepPanel = true;
                timeChanged = true;
                long elapse = (long) (distanceX / TimeShiftView.ratio);
                changeTime(elapse);
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // In live mode a mostly vertical fling of more than 50 px switches and plays: downward
            // goes to the next position, upward to the previous one.
            if (type == 0 && Math.abs(velocityY) >= Math.abs(velocityX)) {
                if (e2.getY() - e1.getY() > 50) {
                    switchChannel(currentChannelPosition + 1, true);
                } else if (e1.getY() - e2.getY() > 50) {
                    switchChannel(currentChannelPosition - 1, true);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (type == 0) {
                toggleMenu(true);
            }
        }
    }

    /**
     * Showing scrolls the current channel to the top, gives it focus and restarts the hide timer;
     * hiding only makes the panel invisible.
     */
    private void toggleMenu(boolean show) {
        if (show) {
            Log.i("toggleMenu current position " + currentChannelPosition);
            panelMenu.bringToFront();
            panelMenu.setVisibility(View.VISIBLE);
            ((LinearLayoutManager) Objects.requireNonNull(m_rvMenu.getLayoutManager())).scrollToPositionWithOffset(currentChannelPosition, 0);
            menuAdapter.setFocusPosition(currentChannelPosition);
            menuAdapter.notifyItemChanged(currentChannelPosition, MenuAdapter.PAYLOAD_UPDATE_GET_FOCUS);
            handler.removeCallbacks(runnableHideMenu);
            handler.postDelayed(runnableHideMenu, KEEP_MENU_TIME);
        } else {
            panelMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wraps the position over the real channels, resets the timeline to the live point, selects
     * the channel in the menu and starts a guide fetch; playback starts here only if doPlay is
     * true.
     */
    private void switchChannel(int position, boolean doPlay) {
        Log.i("switchChannel " + position + " play " + doPlay);
        if (position < 0) {
            position = channels.size() - 1 - 1;//减1，排除末尾占位项
        } else if (position >= channels.size() - 1) {//减1，排除末尾占位项
            position = 0;
        }

        // Server time estimated from the local clock plus CoreData.timeDiff.
        long seconds = (System.currentTimeMillis() + CoreData.timeDiff) / 1000;
        playingTime = seconds - CoreData.SECONDS_NINE_HOURS;
        // currentSecond becomes the offset into the current day plus one full day, and baseSecond
        // the start of the previous day. At 10 seconds past a SECONDS_A_DAY boundary,
        // currentSecond is SECONDS_A_DAY + 10, so the live point sits in the second day.
        baseSecond = seconds - (currentSecond = seconds % TimeShiftView.SECONDS_A_DAY + TimeShiftView.SECONDS_A_DAY);

        String date = CoreData.sdfZero.format(new Date(seconds * 1000)).substring(5, 10);
        m_tvDate.setText(date);
        // FUTURE_TIME reaches playbackStart only when the surface callback starts play; rePlay
        // overwrites startTime with a computed time.
        startTime = CoreData.FUTURE_TIME;

        //timeShiftView
        timeShiftView.setDrawData(null);//清空节目单
        timeShiftView.setIsLive(true);
        timeShiftView.setBaseSecond(baseSecond);
        timeShiftView.setCurrentSecond(currentSecond);
        timeShiftView.invalidate();
        m_tvProgram.setText("");

        // Skipped on the first switch, when no row is selected yet.
        if (currentChannelPosition != -1) {
            menuAdapter.notifyItemChanged(currentChannelPosition, MenuAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }
        menuAdapter.notifyItemChanged(position, MenuAdapter.PAYLOAD_UPDATE_GET_SELECT);
        currentChannelPosition = position;
        menuAdapter.setCurrentPosition(currentChannelPosition);
        currentChannel = channels.get(currentChannelPosition);
        //体现频道写在控制面板里
        m_tvChannelName.setText(currentChannel.videoName);
        channelId = currentChannel.link;

        //频道序号和频道名称写在缓冲文字中
        m_tvChannelBuffering.setText(String.format("%s %s", currentChannel.videoId, currentChannel.videoName));

        //播放
        if (doPlay) {
            rePlay();
        }

        //获取当天节目单
        fetchTodayProgram(currentChannel);
    }

    private void fetchTodayProgram(Channel ch) {
        // Runs on the pool because icStaticDecode blocks; an empty or "null" epg means no guide is
        // fetched.
        executorService.submit(() -> {
            //获取直播时提供的epg参数
            String epg = ch.epg;
            if (TextUtils.isEmpty(epg) || "null".equalsIgnoreCase(epg)) {
                return;
            }
            String api = CoreData.TODAY_URL + epg.substring(epg.indexOf("/", epg.indexOf("://") + 3));
            Log.i(api);
            String today = VideoClient.icStaticDecode(String.format(Locale.ENGLISH, "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d",
                    api, Uri.encode(CoreData.g_account), Uri.encode(CoreData.g_password), Uri.encode(CoreData.g_mac), BuildConfig.VERSION_CODE));
            // The call can return after the activity is gone, so the result is dropped then.
            if (isDestroyed()) return;
            // A reply starting with "-" or "+" is treated as an error and shown after the network
            // hint.
            if (today.startsWith("-") || today.startsWith("+")) {
                runOnUiThread(() -> Toast.showLong(TimeShiftPlayActivity.this, getString(R.string.hint_check_network) + today));
            } else {
                // The result is dropped if the user has switched channels since the request, here
                // and again on the UI thread before drawing, so an old schedule is never drawn.
                if (ch != currentChannel) return;
                Map<String, ArrayList<String>> map = XmlParser.parseTodayXml(today);
                if (map != null) {
                    runOnUiThread(() -> {
                        if (ch != currentChannel) return;
                        timeShiftView.setDrawData(map);
                        timeShiftView.invalidate();
                    });
                }
            }
        });
    }

    private void changeTime(long second) {
        // Any seek closes the menu first.
        if (panelMenu.getVisibility() == View.VISIBLE) {
            toggleMenu(false);
        }
        // While the panel is hidden, currentSecond has not followed playback, so it is re-derived
        // from the start time plus elapsed seconds before the step is applied.
        if (panelControl.getVisibility() != View.VISIBLE) {
            currentSecond = playingTime + elapse + CoreData.SECONDS_NINE_HOURS - baseSecond;//将播放后经过的时间也计算在内
            panelControl.bringToFront();
            panelControl.setVisibility(View.VISIBLE);
        }

        long seconds = (System.currentTimeMillis() + CoreData.timeDiff) / 1000;
        currentSecond += second;
        Log.i("currentSecond:" + currentSecond + " serverSecond:" + seconds);
        // Clamped to 0 at the low end. The upper bound is the smaller of the day window (3 days
        // live, dayOfPlayback days otherwise) and the current server second, so a seek never
        // passes now.
        if (currentSecond < 0) {
            currentSecond = 0;
        } else {
            long maxSecond = Math.min(TimeShiftView.SECONDS_A_DAY * (type == 0 ? 3 : dayOfPlayback), seconds - baseSecond);
            if (currentSecond > maxSecond) {
                currentSecond = maxSecond;
            }
        }
        // The timeline shows live only when the position is exactly at the current server second.
        timeShiftView.setIsLive(currentSecond == seconds - baseSecond);
        timeShiftView.setCurrentSecond(currentSecond);
        timeShiftView.invalidate();
        String date = CoreData.sdfZero.format(new Date((baseSecond + currentSecond) * 1000)).substring(5, 10);
        m_tvDate.setText(date);
    }

    private void rePlay() {
        // Shows the buffering panel and stops the old session before starting at the new position,
        // then restarts the panel hide timer.
        panelSpeed.setVisibility(View.VISIBLE);
        doStop();
        // Converts the relative position back to an absolute start time, using the same nine-hour
        // offset as playingTime.
        startTime = (int) (baseSecond + currentSecond - CoreData.SECONDS_NINE_HOURS);
        playingTime = startTime;
        doPlay();
        keepPanel = false;
        handler.removeCallbacks(runnableHidePanelControl);
        handler.postDelayed(runnableHidePanelControl, KEEP_PANEL_TIME);
    }

    private void doPlay() {
        Log.e("doPlay begin");
        Log.i("start time:" + startTime + " chid " + channelId);
        // Returns the local port of the new session; zero or negative is a failure code. At -1000
        // or below a server option error with the code is shown, otherwise a no-program hint, and
        // the player is not started.
        int port = VideoClient.playbackStart(channelId, startTime, CoreData.END_TIME, this, 0);
        if (port <= 0) {
            Log.e("doPlay ret=" + port);
            if (port <= -1000) {
                Toast.showLong(this, getString(R.string.hint_server_option_error) + port);
            } else {
                Toast.showLong(this, R.string.hint_no_program);
            }
            return;
        }
        String url = "http://127.0.0.1:" + port;
        Log.i(url);
        player.setPlayUrl(url);
        player.start();
        handler.removeCallbacks(runnableElapse);
        handler.postDelayed(runnableElapse, ELAPSE_TIME);
        // The counter restarts from zero for the new session; the first tick comes a full second
        // later.
        elapse = 0;

        Log.e("doPlay end");
    }

    private void doStop() {
        Log.i("doStop");
        // The player stops reading before the session behind its local port is closed.
        player.stop();
        VideoClient.playbackStop();
    }

    private void doPause() {
        // Pauses both the player and the session, and stores the current position so the timeline
        // shows where playback stopped. keepPanel and the removed elapse tick keep the panel up
        // and freeze the position.
        player.pause();
        VideoClient.playbackPause();
        keepPanel = true;
        currentSecond = playingTime + elapse + CoreData.SECONDS_NINE_HOURS - baseSecond;
        timeShiftView.setCurrentSecond(currentSecond);

        if (panelMenu.getVisibility() == View.VISIBLE) {
            toggleMenu(false);
        }
        panelControl.bringToFront();
        panelControl.setVisibility(View.VISIBLE);

        handler.removeCallbacks(runnableElapse);
    }

    private void doResume() {
        // Resumes the session before the player. elapse is not reset, so the position keeps
        // counting from the pause point.
        VideoClient.playbackResume();
        player.play();
        keepPanel = false;
        handler.removeCallbacks(runnableHidePanelControl);
        handler.postDelayed(runnableHidePanelControl, KEEP_PANEL_TIME);

        handler.removeCallbacks(runnableElapse);
        handler.postDelayed(runnableElapse, ELAPSE_TIME);
    }

    private void updateNum(int num) {
        // Digits are appended while the number is 0 to 199; a larger number restarts with the new
        // digit. Typing 2, 5, 0, 7 shows 2, 25, 250, then 7. Each digit restarts the
        // KEEP_CHANNEL_NUM_TIME timer.
        if (inputNum >= 0 && inputNum <= 199) {
            inputNum = inputNum * 10 + num;
        } else {
            inputNum = num;
        }
        m_tvChannelNum.setText(String.valueOf(inputNum));
        m_tvChannelNum.bringToFront();
        m_tvChannelNum.setVisibility(View.VISIBLE);
        handler.removeCallbacks(runnableHideNum);
        handler.postDelayed(runnableHideNum, KEEP_CHANNEL_NUM_TIME);
    }

    /**
     * EventBus code whose data is the current program title shown in m_tvProgram.
     */
    public static final int MSG_UPDATE_CURRENT_PROGRAM = 1;

    /**
     * EventBus payload handled by onMessageEvent; what selects the action and data carries its
     * value.
     */
    public static class MessageEvent {
        public final int what;
        public final Object data;

        public MessageEvent(int what, Object data) {
            this.what = what;
            this.data = data;
        }
    }
}
