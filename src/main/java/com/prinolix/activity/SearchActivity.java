/*
 * Lets the user type a search keyword on an on-screen letter grid, sends it to the search service
 * on a background thread, and lists the returned titles. Each result row opens a detail screen.
 * The keyboard adapter's click listener edits the text field or calls doSearch. doSearch runs the
 * request on executorService and posts updateResult and setInputEnabled back to the UI thread. The
 * progress bar's visibility serves as the busy flag, so keyboard taps are ignored until a request
 * finishes. handler is shared with SearchResultAdapter so that finished thumbnail downloads
 * refresh single rows; it is cleared before each search and on destroy.
 */
package com.prinolix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.common.util.Toast;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.activity.BasicTransNavActivity;
import com.prinolix.adapter.KeyboardAdapter;
import com.prinolix.adapter.SearchResultAdapter;
import com.prinolix.coredata.CoreData;
import com.prinolix.model.ItemBrief;
import com.prinolix.model.ItemSearchResult;

import dnet.VideoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BasicTransNavActivity {

    private RecyclerView m_rvKeyboard;
    private RecyclerView m_rvSearchResult;
    private ProgressBar m_pb;
    private TextView m_tvSearchResultCount;
    private SearchResultAdapter searchResultAdapter;
    /**
     * Shared with searchResultAdapter and cleared and refilled in place by updateResult, so the
     * adapter keeps reading the same list instance.
     */
    private final List<ItemSearchResult> searchResults = new ArrayList<>();
    /**
     * Stays -1 until a result row is clicked, then holds the index passed to enterDetail.
     */
    private int currentSearchResultPosition = -1;

    private ExecutorService executorService;
    private Handler handler;
    /**
     * Time of the last accepted DPAD_DOWN press, used by onKeyDown to keep accepted presses at
     * least 200 ms apart.
     */
    private long pressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets a running search finish, which is why the task
        // itself checks isDestroyed before touching the UI.
        executorService.shutdown();
        // The null token removes all pending messages and callbacks, so no late thumbnail notice
        // is handled here.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // 限制向下键的连按速度
                if (m_rvSearchResult.findFocus() != null && event.getRepeatCount() > 1) {
                    return true;
                }
                // A press closer than 200 ms to the last accepted one is dropped without updating
                // pressTime. For example, if a press is accepted at 1000, one at 1150 is dropped
                // and one at 1210 goes through.
                if (System.currentTimeMillis() - pressTime < 200) {
                    return true;
                }
                pressTime = System.currentTimeMillis();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wires the keyboard grid, the thumbnail handler and the results list, and creates the thread
     * pool. It must run after setContentView, because every lookup here needs views from
     * activity_search.
     */
    private void init() {
        EditText et = findViewById(R.id.et_content);
        KeyboardAdapter adapter = new KeyboardAdapter();
        adapter.setOnItemClickListener(position -> {
            // A visible progress bar means a search is in flight, so taps are ignored until
            // setInputEnabled(true) hides it.
            if (m_pb.getVisibility() == View.VISIBLE) {
                return;
            }
            String oldStr = et.getText().toString();
            switch (position) {
                // 删除键
                case 0:
                case 28:
                    // Delete and search both do nothing on an empty field.
                    if (oldStr.isEmpty()) {
                        return;
                    }
                    et.setText(oldStr.substring(0, oldStr.length() - 1));
                    break;
                // 搜索键
                case 1:
                case 29:
                    if (oldStr.isEmpty()) {
                        return;
                    }
                    doSearch(oldStr);
                    break;
                default:
                    // Letter keys start at position 2: position 2 gives 'A', 3 gives 'B' and 27
                    // gives 'Z'.
                    char c = (char) ('A' + position - 2);
                    et.setText(String.format("%s%s", oldStr, c));
                    break;
            }
        });
        adapter.notifyDataSetChanged();
        m_rvKeyboard = findViewById(R.id.rv_keyboard);
        m_rvKeyboard.setAdapter(adapter);

        // 初始化缩略图下载提醒
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // Downloads finish on their own schedule, so a message can arrive after the
                // activity is gone.
                if (isDestroyed()) {
                    return;
                }
                switch (msg.what) {
                    case SearchResultAdapter.MSG_IMAGE_DOWNLOADED:
                        // The code expects msg.obj to hold the row index as an Integer.
                        int position = (int) msg.obj;
                        Log.i("position " + position);
                        // Guards against results cleared by a newer search.
                        if (position >= searchResults.size()) {
                            return;
                        }
                        // Rebinds only that row, so its newly downloaded thumbnail appears.
                        searchResultAdapter.notifyItemChanged(position);
                        break;
                }
            }
        };
        m_tvSearchResultCount = findViewById(R.id.tv_search_result_count);
        searchResultAdapter = new SearchResultAdapter(searchResults, handler);
        searchResultAdapter.setOnItemClickListener(position -> {
            currentSearchResultPosition = position;
            searchResultAdapter.setCurrentPosition(position);
            enterDetail(currentSearchResultPosition);
        });
        m_rvSearchResult = findViewById(R.id.rv_search_result);
        // Starts unfocusable so that directional keys stay on the keyboard until updateResult
        // finds at least one result.
        m_rvSearchResult.setFocusable(false);
        m_rvSearchResult.setAdapter(searchResultAdapter);

        m_pb = findViewById(R.id.pb);
        m_pb.setVisibility(View.GONE);

        executorService = Executors.newCachedThreadPool();
    }

    /**
     * Showing the progress bar is what blocks keyboard taps (see the click listener); the keyboard
     * RecyclerView is also disabled.
     */
    private void setInputEnabled(boolean isEnabled) {
        // 屏蔽操作
        m_pb.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        m_rvKeyboard.setEnabled(isEnabled);
    }

    private void doSearch(String str) {
        setInputEnabled(false);
        // Drops thumbnail notices queued for the previous result list, whose positions would not
        // match the new results.
        handler.removeCallbacksAndMessages(null);

        executorService.submit(() -> {
            // This blocking call runs on the pool thread. The account, password and device id are
            // URL-encoded, while the keyword is inserted as typed.
            String ret = VideoClient.icSearch(String.format(
                    Locale.ENGLISH, "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d&keywords=%s&im=pinyin",
                    CoreData.SEARCH_URL, Uri.encode(CoreData.g_account), Uri.encode(CoreData.g_password), Uri.encode(CoreData.g_mac),
                    BuildConfig.VERSION_CODE, str
            ));
            // Skips all UI updates if the activity was destroyed while the request was waiting.
            if (isDestroyed()) {
                return;
            }
            Log.i("vod search return " + ret);
            // 以"-"或"+"开头的返回值表示出错
            if (ret.startsWith("-") || ret.startsWith("+")) {
                // On an error reply the old results stay on screen, and only a toast with the
                // reply is shown.
                runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + ret));
            } else {
                try {
                    JSONObject json = new JSONObject(ret);
                    // The reply is applied only if it echoes the same keyword; any other reply
                    // empties the list.
                    if (json.getString("keywords").equals(str)) {
                        runOnUiThread(() -> updateResult(json));
                    } else {
                        runOnUiThread(() -> updateResult(null));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply also empties the list rather than keeping stale results.
                    runOnUiThread(() -> updateResult(null));
                }
            }
            // Queued after the result update, so input comes back only once the list has been
            // refreshed or the error shown.
            runOnUiThread(() -> setInputEnabled(true));
        });
    }

    /**
     * Runs on the UI thread, and null means show an empty result. The list is cleared first in
     * every case.
     */
    private void updateResult(JSONObject jsonObject) {
        searchResults.clear();
        if (jsonObject != null) {
            try {
                JSONArray items = jsonObject.getJSONArray("items");
                // A missing field makes getString throw and ends the loop; rows added before the
                // bad entry are kept.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    String folder = o.getString("folder");

                    ItemSearchResult currentItem = new ItemSearchResult();
                    currentItem.setName(o.getString("name"));
                    String cate = o.getString("category");
                    currentItem.setCate(cate);
                    // Path relative to the app's files dir. For example, category "a", folder "b"
                    // and img "c.jpg" give "a/b/c.jpg". The poster URL below reuses the same path.
                    String localImg = cate + "/" + folder + "/" + o.getString("img");
                    currentItem.setLocalImg(localImg);
                    String img = CoreData.BASE_URL + "vod/pic/" + localImg;
                    currentItem.setImg(img);
                    String url = CoreData.BASE_URL + "vod/xml2/" + cate + "/" + folder + "/" + o.getString("url");
                    currentItem.setUrl(url);
                    currentItem.setActor(o.getString("actor"));
                    currentItem.setReleasedate(o.getString("releasedate"));
                    currentItem.setVType(o.getString("v_type"));
                    searchResults.add(currentItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Shows the count followed by a localized suffix; for example, 3 results give "3" plus
        // txt_search_count.
        m_tvSearchResultCount.setText(
                String.format(Locale.ENGLISH, "%d%s", searchResults.size(), getString(R.string.txt_search_count))
        );
        searchResultAdapter.notifyDataSetChanged();
        // Focus can move into the list only when it has rows.
        m_rvSearchResult.setFocusable(searchResults.size() > 0);
    }

    /**
     * Copies the fields DetailActivity needs from the chosen result into an ItemBrief, taking the
     * type from CoreData.mapCateType keyed by category. Throws if the index is outside
     * searchResults.
     */
    private void enterDetail(int currentSearchResultPosition) {
        ItemSearchResult currentItem = searchResults.get(currentSearchResultPosition);
        ItemBrief brief = new ItemBrief();
        brief.setCate(currentItem.getCate());
        brief.setType(CoreData.mapCateType.get(brief.getCate()));
        brief.setImg(currentItem.getImg());
        brief.setLocalImg(currentItem.getLocalImg());
        brief.setUrl(currentItem.getUrl());
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("BRIEF", brief);
        startActivity(intent);
    }
}
