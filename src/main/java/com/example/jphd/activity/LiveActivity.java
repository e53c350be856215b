/*
 * Shows the channel guide as two linked lists: a category column filled from the keys of
 * ChannelData.mapCategory, and a channel column holding the selected category's channels. Focusing
 * or clicking a category runs changeCategory, which refills the shared channels list and refreshes
 * the channel adapter. Clicking parts of a channel row opens playback, history or future screens.
 * dispatchKeyEvent steers D-pad focus between the columns, and a returned playback result
 * re-selects the channel that was played. One background thread fetches guide data when init runs
 * and every ten minutes after, then repaints the channel list.
 */
package com.example.jphd.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.adapter.ChannelAdapter;
import com.example.jphd.adapter.TextAdapter;
import com.example.jphd.coredata.Channel;
import com.example.jphd.coredata.ChannelData;
import com.example.jphd.coredata.CoreData;
import com.example.jphd.coredata.XmlParser;

import dnet.VideoClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LiveActivity extends BasicTransNavActivity {
    private RecyclerView m_rvCategory, m_rvChannel;
    private final List<String> categories = new ArrayList<>();
    private TextAdapter categoryAdapter;
    /**
     * Index of the highlighted category, or -1 until changeCategory first runs, so the first call
     * has no old highlight to clear.
     */
    private int currentCategoryPosition = -1;
    /**
     * Time of the last accepted up/down key in the category column, used to drop repeats that
     * arrive within 100 ms.
     */
    private long pressTime = 0;

    /**
     * Backing list of channelAdapter; changeCategory clears and refills this same instance so the
     * adapter keeps seeing it.
     */
    private final List<Channel> channels = new ArrayList<>();
    private ChannelAdapter channelAdapter;
    /**
     * Index of the focused channel row, or -1 while no row has focus; only the channel focus
     * listener sets it.
     */
    private int currentChannelPosition = -1;
    /**
     * Channel row to focus after the next category switch; onActivityResult sets it and
     * changeCategory consumes it by resetting it to -1.
     */
    private int indexInCategory = -1;

    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Handle on the repeating guide fetch, kept so onDestroy can cancel it.
     */
    private ScheduledFuture<?> epgFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the repeating task, interrupting a run in progress, and then shuts down its
        // one-thread pool so no further run is scheduled.
        if (null != epgFuture)
            epgFuture.cancel(true);
        if (null != scheduledExecutorService)
            scheduledExecutorService.shutdown();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted; returning true consumes the key so the default
        // focus search does not run.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT from a channel row skips normal focus search and sends the currently
                // selected category row the GET_FOCUS payload instead.
                if (null != m_rvChannel.findFocus()) {
                    if (m_rvChannel.findFocus().getId() == R.id.vg_channel) {
                        categoryAdapter.notifyItemChanged(currentCategoryPosition, TextAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                        return true;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (null != m_rvCategory.findFocus()) {
                    m_rvChannel.requestFocus();
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (null != m_rvCategory.findFocus()) {
                    // Up/down in the category column are dropped within 100 ms of the last
                    // accepted one; each category focus change posts changeCategory, so this
                    // limits how often the channel list is rebuilt.
                    if (System.currentTimeMillis() - pressTime < 100)
                        return true;
                    pressTime = System.currentTimeMillis();
                    // DOWN is swallowed on the last category so focus stays in the column; with 5
                    // categories, position 4 stops here.
                    if (currentCategoryPosition == categories.size() - 1) {
                        return true;
                    }
                } else if (null != m_rvChannel.findFocus()) {
                    // DOWN on the last channel row, and UP on row 0 below, are consumed so focus
                    // stays inside the channel list.
                    if (currentChannelPosition == channels.size() - 1) {
                        return true;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (null != m_rvCategory.findFocus()) {
                    if (System.currentTimeMillis() - pressTime < 100)
                        return true;
                    pressTime = System.currentTimeMillis();
                } else if (null != m_rvChannel.findFocus()) {
                    if (currentChannelPosition == 0) {
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Result of toPlay (request code 1): the CHANNEL extra is an index into
            // ChannelData.listChannel, and 0 if it is absent.
            if (requestCode == 1 && data != null) {
                Channel channel = ChannelData.listChannel.get(data.getIntExtra("CHANNEL", 0));
                // Finds the category's position by walking the keys of mapCategory in iteration
                // order, the same order init copied into categories; if no key matches, position
                // ends equal to the key count.
                int position = 0;
                for (String k : ChannelData.mapCategory.keySet()) {
                    if (channel.category.equals(k))
                        break;
                    position++;
                }
                Log.i("indexInCategory " + channel.indexInCategory);
                // For another category, the row is stashed in indexInCategory for changeCategory
                // to apply, and the category row gets the focus payload; within the current
                // category the row gets the payload directly.
                if (currentCategoryPosition != position) {
                    indexInCategory = channel.indexInCategory;
                    categoryAdapter.notifyItemChanged(position, TextAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                } else {
                    channelAdapter.notifyItemChanged(channel.indexInCategory, ChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adapters are bound before any data exists; categories are filled after 20 ms and the first
     * one is selected at 160 ms, both posted on m_rvCategory so they run on the UI thread in that
     * order, as changeCategory(0) reads categories.get(0).
     */
    private void init() {
        categoryAdapter = new TextAdapter(categories);
        Log.i(categories.toString());
        categoryAdapter.setOnItemClickListener(this::changeCategory);
        // A category gaining focus selects it; the switch is posted, so the list is rebuilt after
        // the focus callback returns.
        categoryAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                Log.i("category hasFocus " + position);
                m_rvCategory.post(() -> changeCategory(position));
            }
        });
        m_rvCategory = findViewById(R.id.rv_category);
        m_rvCategory.setAdapter(categoryAdapter);

        channelAdapter = new ChannelAdapter(channels);
        // Tracks the focused channel row for the end-of-list checks in dispatchKeyEvent.
        channelAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            Log.i("channel " + position + " hasFocus " + hasFocus);
            if (hasFocus) {
                currentChannelPosition = position;
            } else {
                currentChannelPosition = -1;
            }
        });
        // Each click listener gets a row index into the current channels list, not into
        // ChannelData.listChannel.
        channelAdapter.setOnChannelItemClickListener(pos -> toPlay(channels.get(pos)));
        channelAdapter.setOnHistoryItemClickListener(pos -> toHistory(channels.get(pos)));
        channelAdapter.setOnFutureItemClickListener(pos -> toFuture(channels.get(pos)));
        m_rvChannel = findViewById(R.id.rv_channel);
        m_rvChannel.setAdapter(channelAdapter);

        m_rvCategory.postDelayed(() -> {
            categories.addAll(ChannelData.mapCategory.keySet());
            categoryAdapter.notifyDataSetChanged();
        }, 20);
        m_rvCategory.postDelayed(() -> changeCategory(0), 160);

        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Runs at once and then every 10 minutes on the pool thread; the network call blocks that
        // thread, so adapter work goes back through runOnUiThread.
        epgFuture = scheduledExecutorService.scheduleAtFixedRate(() -> {
            Log.e("Start getting epg");
            // The query carries the saved account, password and device id, each URL-encoded, plus
            // the app version code.
            String s = VideoClient.icStaticDecode(String.format(Locale.ENGLISH,
                    "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d",
                    CoreData.EPG_URL, encodeParam(CoreData.g_account), encodeParam(CoreData.g_password),
                    encodeParam(CoreData.g_mac), BuildConfig.VERSION_CODE));
            // The activity may have been destroyed while the call blocked, so the run stops here
            // before touching the adapter.
            if (isDestroyed())
                return;
            Log.i("epg return " + s);
            // A reply starting with '-' or '+' counts as an error, and parseEpgXml is not called.
            if (s.startsWith("-") || s.startsWith("+")) {
                Log.e("epg return " + s);
                return;
            }
            XmlParser.parseEpgXml(s);
            runOnUiThread(() -> channelAdapter.notifyDataSetChanged());
        }, 0, 10, TimeUnit.MINUTES);
    }

    /**
     * String.valueOf turns a null into the text "null" before encoding; UTF-8 is a charset Java
     * always supports, so the checked exception is rethrown unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void changeCategory(int position) {
        Log.i("changeCategory currentPosition " + currentCategoryPosition + " position " + position);
        // Re-selecting the current category returns early, so repeated focus events do not rebuild
        // the list.
        if (currentCategoryPosition == position) {
            Log.i("same position " + position);
            return;
        }
        if (currentCategoryPosition != -1)
            categoryAdapter.notifyItemChanged(currentCategoryPosition, TextAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        categoryAdapter.notifyItemChanged(position, TextAdapter.PAYLOAD_UPDATE_GET_SELECT);
        currentCategoryPosition = position;
        String category = categories.get(position);
        channels.clear();
        // requireNonNull throws if the category name has no entry in mapCategory.
        channels.addAll(Objects.requireNonNull(ChannelData.mapCategory.get(category)));
        // A pending row from onActivityResult is set before the refresh so the adapter can focus
        // it while rebinding.
        if (indexInCategory != -1) channelAdapter.setFocusPosition(indexInCategory);
        channelAdapter.notifyDataSetChanged();
        // On API 28 and later the focus payload is sent again 30 ms after the refresh; pos
        // captures the pending row now because the next line resets indexInCategory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final int pos = indexInCategory;
            m_rvChannel.postDelayed(() -> channelAdapter.notifyItemChanged(pos, ChannelAdapter.PAYLOAD_UPDATE_GET_FOCUS), 30);
        }
        indexInCategory = -1;
    }

    private void toPlay(Channel channel) {
        Intent intent = new Intent(this, TimeShiftPlayActivity.class);
        intent.putExtra("TYPE", 0);
        intent.putExtra("VIDEO_ID", channel.videoId);
        // Request code 1 routes the playback result back to onActivityResult, which reads a
        // CHANNEL index from it.
        startActivityForResult(intent, 1);
    }

    private void toHistory(Channel channel) {
        Intent intent = new Intent(this, BackplayActivity.class);
        intent.putExtra("CHANNEL", channel);
        startActivity(intent);
    }

    private void toFuture(Channel channel) {
        Intent intent = new Intent(this, ForecastActivity.class);
        intent.putExtra("CHANNEL", channel);
        startActivity(intent);
    }
}
