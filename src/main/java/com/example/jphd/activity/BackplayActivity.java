/*
 * Lets the user pick a recorded program of one channel by date and start its time-shifted
 * playback. init reads the Channel extra, wires a date list and a program list, and fetches the
 * channel's history on one background thread. XmlParser fills that history into mapDateName (date
 * key to date value) and mapPlayback (date key to program entries). Focus or a click on a date
 * runs changeDate, which refills the shared programs list; a click on a program runs toPlay, which
 * opens TimeShiftPlayActivity with the start time and the whole schedule. dispatchKeyEvent takes
 * over D-pad moves between and within the two lists.
 */
package com.example.jphd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.common.util.Toast;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.adapter.ProgramAdapter;
import com.example.jphd.adapter.TextAdapter;
import com.example.jphd.coredata.Channel;
import com.example.jphd.coredata.CoreData;
import com.example.jphd.coredata.SerializableMap;
import com.example.jphd.coredata.XmlParser;

import dnet.VideoClient;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackplayActivity extends BasicTransNavActivity {

    public static final String BUNDLE_CHANNEL = "CHANNEL";

    /**
     * Keys sort in reverse order, so the largest key comes first in dates and is the one selected
     * after loading.
     */
    private final Map<String, String> mapDateName = new TreeMap<>((o1, o2) -> o2.compareTo(o1));
    private final Map<String, ArrayList<String>> mapPlayback = new HashMap<>();
    private final List<String> dates = new ArrayList<>();
    /**
     * Holds two strings per program, so program position p reads entry 2p and the last position is
     * size/2 - 1; the first string of each pair starts with a five-character time.
     */
    private final List<String> programs = new ArrayList<>();
    private ProgressBar m_pb;
    private RecyclerView m_rvDate;
    private RecyclerView m_rvProgram;
    private TextAdapter dateAdapter;
    private ProgramAdapter programAdapter;
    private Channel channel;
    private int currentDatePosition = -1;
    private int currentProgramPosition = -1;
    private ExecutorService executorService;
    /**
     * Time of the last accepted up or down press in the date list; presses less than 100 ms apart
     * are swallowed.
     */
    private long pressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backplay);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a running history request finish, and the task checks isDestroyed before
        // it touches the UI.
        executorService.shutdown();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Leaving the program list to the left rebinds the current date with the focus
                // payload and consumes the key, so the date adapter, not the default focus search,
                // decides where focus lands.
                if (m_rvProgram.findFocus() != null) {
                    dateAdapter.notifyItemChanged(currentDatePosition, TextAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (m_rvDate.findFocus() != null) {
                    m_rvProgram.requestFocus();
                    return true;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                // 下键
                if (m_rvDate.findFocus() != null) {
                    if (System.currentTimeMillis() - pressTime < 100) return true;
                    pressTime = System.currentTimeMillis();
                    // Down on the last date is consumed so focus stays in the date list.
                    if (currentDatePosition == dates.size() - 1) return true;
                } else if (m_rvProgram.findFocus() != null) {
                    if (currentProgramPosition == programs.size() / 2 - 1) return true;
                    // When the focused program sits on the bottom visible row, down is consumed
                    // and the current program is scrolled to the top row; e.g. with 8 visible
                    // rows, a focus row index of 7 triggers this.
                    if (programAdapter.getFocusRowIndex() >= (int) (programAdapter.getVisibleRowCount() - 1)) {
                        Objects.requireNonNull((LinearLayoutManager) m_rvProgram.getLayoutManager()).scrollToPositionWithOffset(currentProgramPosition, 0);
                        return true;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                // 上键
                if (m_rvDate.findFocus() != null) {
                    if (System.currentTimeMillis() - pressTime < 100) return true;
                    pressTime = System.currentTimeMillis();
                } else if (m_rvProgram.findFocus() != null) {
                    if (currentProgramPosition == 0) return true;
                    if (programAdapter.getFocusRowIndex() < 1) {
                        // On the top visible row, up scrolls so the current program becomes the
                        // bottom row. With 8 visible rows and position 10 the list starts at 3;
                        // positions up to 7 scroll to 0.
                        Objects.requireNonNull((LinearLayoutManager) m_rvProgram.getLayoutManager()).scrollToPositionWithOffset((currentProgramPosition > (int) programAdapter.getVisibleRowCount() - 1) ? currentProgramPosition - ((int) programAdapter.getVisibleRowCount() - 1) : 0, 0);
                        return true;
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void init() {
        channel = getIntent().getParcelableExtra(BUNDLE_CHANNEL);
        m_pb = findViewById(R.id.progressBar);
        m_rvDate = findViewById(R.id.rv_date);
        dateAdapter = new TextAdapter(dates);
        dateAdapter.setOnItemClickListener(this::changeDate);
        dateAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                Log.i("date hasFocus " + position);
                // Posting runs the refill after this focus callback returns rather than inside it.
                m_rvDate.post(() -> changeDate(position));
            }
        });
        m_rvDate.setAdapter(dateAdapter);
        m_rvProgram = findViewById(R.id.rv_program);
        programAdapter = new ProgramAdapter(programs);
        programAdapter.setOnItemClickListener(position -> {
            currentProgramPosition = position;
            toPlay();
        });
        programAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                Log.i("program hasFocus " + position);
                currentProgramPosition = position;
                // Mirrors the D-pad scrolling: focus on the bottom row pins the program to the
                // top, and focus on the top row of a program other than the first pins it to the
                // bottom.
                if (programAdapter.getFocusRowIndex() >= (int) (programAdapter.getVisibleRowCount() - 1)) {

                    Objects.requireNonNull((LinearLayoutManager) m_rvProgram.getLayoutManager()).scrollToPositionWithOffset(currentProgramPosition, 0);
                } else if (programAdapter.getFocusRowIndex() < 1 && currentProgramPosition > 0) {
                    Objects.requireNonNull((LinearLayoutManager) m_rvProgram.getLayoutManager()).scrollToPositionWithOffset((currentProgramPosition > (int) programAdapter.getVisibleRowCount() - 1) ? currentProgramPosition - ((int) programAdapter.getVisibleRowCount() - 1) : 0, 0);
                }
            } else {
                Log.i("program loseFocus " + position);
            }
        });
        m_rvProgram.setAdapter(programAdapter);

        executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            String historyUrl = CoreData.HISTORY_URL + channel.url.substring(channel.url.indexOf("/", channel.url.indexOf("://") + 3));
            Log.i(historyUrl);
            // Account, password and id are URL-encoded into the query along with the version code,
            // and the call runs synchronously on this worker thread.
            String ret = VideoClient.icStaticDecode(String.format(Locale.ENGLISH, "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d", historyUrl, Uri.encode(CoreData.g_account), Uri.encode(CoreData.g_password), Uri.encode(CoreData.g_mac), BuildConfig.VERSION_CODE));
            // The activity may have closed during the request; nothing is shown in that case.
            if (isDestroyed()) return;
            Log.i("history return " + ret);
            // A reply that starts with "-" or "+" is treated as an error and shown after the
            // network hint.
            if (ret.startsWith("-") || ret.startsWith("+")) {
                runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + ret));
            } else {
                if (XmlParser.parseHistoryXml(ret, mapDateName, mapPlayback)) {
                    runOnUiThread(() -> {
                        // dates is filled on the UI thread in the map's descending order, and the
                        // first date is selected after a 100 ms delay.
                        dates.addAll(mapDateName.keySet());
                        dateAdapter.notifyDataSetChanged();
                        m_rvDate.postDelayed(() -> changeDate(0), 100);
                    });
                }
            }
            // Reached after errors and failed parses as well, so the spinner goes away in those
            // cases too.
            runOnUiThread(() -> m_pb.setVisibility(View.GONE));
        });
    }

    private void changeDate(int position) {
        // Both focus and click call this, so a repeat for the selected date is ignored instead of
        // reloading the programs.
        if (currentDatePosition == position) {
            Log.i("same position " + position);
            return;
        }
        if (currentDatePosition != -1)
            dateAdapter.notifyItemChanged(currentDatePosition, TextAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        dateAdapter.notifyItemChanged(position, TextAdapter.PAYLOAD_UPDATE_GET_SELECT);
        currentDatePosition = position;
        dateAdapter.setCurrentPosition(position);

        // The date value, not the key, goes to the program adapter; requireNonNull throws if
        // mapPlayback has no list for the key.
        String date = mapDateName.get(dates.get(currentDatePosition));
        programs.clear();
        programs.addAll(Objects.requireNonNull(mapPlayback.get(dates.get(position))));
        programAdapter.setDate(date);
        programAdapter.notifyDataSetChanged();
        m_rvProgram.scrollToPosition(0);
    }

    private void toPlay() {
        String date = mapDateName.get(dates.get(currentDatePosition));
        // The first five characters of the program's first string are its start time, which is
        // appended to the date value and parsed with CoreData.sdfZero.
        String time = programs.get(2 * currentProgramPosition).substring(0, 5);
        long timeStamp = -1;
        try {
            Date ts0 = CoreData.sdfZero.parse(date + time);
            Objects.requireNonNull(ts0);
            timeStamp = ts0.getTime() / 1000;
            // A program whose start lies after the current time, corrected by CoreData.timeDiff in
            // milliseconds, is not played.
            if (timeStamp > (System.currentTimeMillis() + CoreData.timeDiff) / 1000)
                return;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, TimeShiftPlayActivity.class);
        intent.putExtra("TYPE", 1);
        intent.putExtra(BUNDLE_CHANNEL, channel);
        intent.putExtra("DATE", date);
        SerializableMap smap = new SerializableMap();
        // The schedule is re-keyed by date value, in natural ascending order, with each key mapped
        // to its program list for the player.
        Map<String, ArrayList<String>> map = new TreeMap<>();
        for (Map.Entry<String, String> entry : mapDateName.entrySet()) {
            map.put(entry.getValue(), mapPlayback.get(entry.getKey()));
        }
        smap.setMap(map);
        intent.putExtra("MAP_PLAYBACK", smap);
        intent.putExtra("CURRENT_SECOND", timeStamp);
        startActivity(intent);
    }
}
