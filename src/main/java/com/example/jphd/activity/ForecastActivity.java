/*
 * Shows a channel's upcoming program guide as two linked lists: dates on one side and the programs
 * of the selected date on the other. On creation, a single background thread fetches the guide for
 * the channel passed in the intent. It parses the reply into a date-sorted name map and a per-date
 * program map. Back on the UI thread it fills the date list and selects the first date. Selecting
 * a date, by click or focus, refills the program list, while key handling steers D-pad focus
 * between the lists and scrolls to keep the focused program row visible.
 */
package com.example.jphd.activity;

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
import com.example.jphd.coredata.XmlParser;

import dnet.VideoClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForecastActivity extends BasicTransNavActivity {
  /**
   * Intent extra key under which the caller passes the Channel parcelable that init reads.
   */
  public static final String BUNDLE_CHANNEL = "CHANNEL";
  private Channel channel;
  private ProgressBar m_pb;
  private RecyclerView m_rvDate, m_rvProgram;
  private TextAdapter dateAdapter;
  private ProgramAdapter programAdapter;
  private ExecutorService executorService;
  // 按日期排序的Map< 日期String，日期名称 >
  private final Map<String, String> mapDateName = new TreeMap<>(String::compareTo);
  // 无序Map< 日期String，节目列表 >
  private final Map<String, ArrayList<String>> mapPlayback = new HashMap<>();
  private final List<String> dates = new ArrayList<>();
  /**
   * -1 means no date is selected yet; changeDate then skips sending the lose-select payload to a
   * previous item.
   */
  private int currentDatePosition = -1;
  private final List<String> programs = new ArrayList<>();
  /**
   * Index of the focused or clicked program, set by the program adapter's listeners; -1 until one
   * of them fires.
   */
  private int currentProgramPosition = -1;
  /**
   * Time of the last accepted up/down press while the date list has focus, used for the 100 ms
   * debounce.
   */
  private long pressTime = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forecast);
    init();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the executor taking new work, but a fetch already running still finishes, which is why
    // the task checks isDestroyed before touching the UI.
    executorService.shutdown();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT){
          if(m_rvProgram.findFocus()!=null){
            // Left from the program list does not move focus itself; it sends the focus payload for
            // the current date item so the adapter can restore focus there.
            dateAdapter.notifyItemChanged(currentDatePosition,TextAdapter.PAYLOAD_UPDATE_GET_FOCUS);
            return true;
          }
        }else if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT){
          // Right from the date list moves focus into the program list and consumes the key.
          if(m_rvDate.findFocus()!=null){
            m_rvProgram.requestFocus();
            return true;
          }
        }else if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN){
          if(m_rvDate.findFocus()!=null){
            // 忽略间隔过短的连续按键
            if(System.currentTimeMillis()-pressTime<100){
              return true;
            }
            pressTime=System.currentTimeMillis();
            // At the last date, DOWN is consumed so focus stays in the date list.
            if(currentDatePosition==dates.size()-1) {
              return true;
            }
          }else if(m_rvProgram.findFocus()!=null){
            // DOWN is consumed when the index equals half the list size minus one, e.g. 10 entries
            // stop at index 4. Otherwise, if the focused row is the last visible one, the list
            // scrolls so the current item becomes the top row and the key is consumed.
            if(currentProgramPosition==programs.size()/2-1) {
              return true;
            }else if((programAdapter.getFocusRowIndex())>=(int)(programAdapter.getVisibleRowCount()-1)){
              ((LinearLayoutManager)Objects.requireNonNull(m_rvProgram.getLayoutManager()))
                  .scrollToPositionWithOffset(currentProgramPosition, 0);
              return true;
            }
          }
        }else if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP){
          if(m_rvDate.findFocus()!=null){
            // 忽略间隔过短的连续按键
            if(System.currentTimeMillis()-pressTime<100){
              return true;
            }
            pressTime=System.currentTimeMillis();
          }else if(m_rvProgram.findFocus()!=null){
            // At the first program UP is consumed; on the top visible row the list scrolls so the
            // current item becomes the bottom row: with 5 visible rows and index 7 it scrolls to
            // 7-(5-1)=3, clamped to 0 for small indexes.
            if(currentProgramPosition==0) {
              return true;
            }else if((programAdapter.getFocusRowIndex())<1){
              ((LinearLayoutManager)Objects.requireNonNull(m_rvProgram.getLayoutManager()))
                  .scrollToPositionWithOffset(currentProgramPosition>(int)programAdapter.getVisibleRowCount()-1?currentProgramPosition-(((int)programAdapter.getVisibleRowCount())-1):0, 0);
              return true;
            }
          }
        }
    }
    // Keys not consumed above get the default handling, including normal focus movement.
    return super.dispatchKeyEvent(event);
  }

  private void init(){
    // The background task dereferences channel.epgUrl without a null check, so this extra must be
    // present.
    channel = getIntent().getParcelableExtra(BUNDLE_CHANNEL);
    m_pb = findViewById(R.id.progressBar);
    m_rvDate = findViewById(R.id.rv_date);
    dateAdapter = new TextAdapter(dates);
    dateAdapter.setOnItemClickListener(this::changeDate);
    dateAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
      if(hasFocus){
        Log.i("hasFocus "+position);
        // Posted so changeDate runs after this focus callback has returned.
        m_rvDate.post(()->changeDate(position));
      }
    });
    m_rvDate.setAdapter(dateAdapter);

    m_rvProgram = findViewById(R.id.rv_program);
    programAdapter = new ProgramAdapter(programs);
    programAdapter.setOnItemClickListener(position -> {
      currentProgramPosition = position;
      toPlay();
    });
    programAdapter.setOnItemFocusChangedListener((position,hasFocus)->{
      if(hasFocus) {
        currentProgramPosition = position;

        // The same scroll rules as the D-pad handler, applied whenever a program item gains focus;
        // the extra position check skips the upward scroll at the first item.
        if ((programAdapter.getFocusRowIndex()) >= (int) (programAdapter.getVisibleRowCount() - 1)) {
          ((LinearLayoutManager) Objects.requireNonNull(m_rvProgram.getLayoutManager()))
              .scrollToPositionWithOffset(currentProgramPosition, 0);
        }else if((programAdapter.getFocusRowIndex())<1 && currentProgramPosition > 0) {
          ((LinearLayoutManager) Objects.requireNonNull(m_rvProgram.getLayoutManager()))
              .scrollToPositionWithOffset(currentProgramPosition > (int) programAdapter.getVisibleRowCount() - 1 ? currentProgramPosition - (((int) programAdapter.getVisibleRowCount()) - 1) : 0, 0);
        }
      }
    });
    m_rvProgram.setAdapter(programAdapter);

    executorService = Executors.newSingleThreadExecutor();
    executorService.submit(()-> {
      String urlFuture = CoreData.FUTURE_URL + channel.epgUrl.substring(channel.epgUrl.indexOf("/", channel.epgUrl.indexOf("://") + 3));
      Log.i(urlFuture);
      String strFuture = VideoClient.icStaticDecode(String.format(Locale.ENGLISH, "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d",
          urlFuture, Uri.encode(CoreData.g_account), Uri.encode(CoreData.g_password), Uri.encode(CoreData.g_mac), BuildConfig.VERSION_CODE));
      // The activity may have been destroyed while the request ran, so nothing is posted to the UI
      // then.
      if(isDestroyed()) {
        return;
      }
      Log.i("future return "+strFuture);
      // A reply starting with "-" or "+" is treated as an error and shown after the network hint.
      if (strFuture.startsWith("-") || strFuture.startsWith("+")) {
        runOnUiThread(() -> Toast.showLong(this,
            getString(R.string.hint_check_network) + strFuture));
      }else if(XmlParser.parseHistoryXml(strFuture, mapDateName, mapPlayback)){
        runOnUiThread(()->{
          // Keys come from the TreeMap, so dates are listed in ascending string order.
          dates.addAll(mapDateName.keySet());
          dateAdapter.notifyDataSetChanged();
          m_rvDate.postDelayed(()->changeDate(0),100);
        });
      }
      // Hides the progress bar after an error reply, a failed parse or success alike.
      runOnUiThread(()-> m_pb.setVisibility(View.GONE));
    });
  }

  private void changeDate(int position) {
    // A repeated click or focus on the current date is ignored, so the program list isn't rebuilt
    // and scrolled back to the top.
    if(currentDatePosition==position){
      Log.i("same position "+position);
      return;
    }
    if(currentDatePosition!=-1){
      dateAdapter.notifyItemChanged(currentDatePosition,TextAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
    }
    dateAdapter.notifyItemChanged(position,TextAdapter.PAYLOAD_UPDATE_GET_SELECT);
    currentDatePosition = position;
    dateAdapter.setCurrentPosition(currentDatePosition);

    String sDate = mapDateName.get(dates.get(currentDatePosition));
    programs.clear();
    // Every date key in mapDateName must have a list in mapPlayback, or requireNonNull throws.
    programs.addAll(Objects.requireNonNull(mapPlayback.get(dates.get(position))));
    programAdapter.setDate(sDate);
    programAdapter.notifyDataSetChanged();
    // currentProgramPosition is not reset here; it updates once a program item gains focus.
    m_rvProgram.scrollToPosition(0);
  }

  private void toPlay() {

  }

}
