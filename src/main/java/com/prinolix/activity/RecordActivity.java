/*
 * Lists recently watched entries from the database in a BriefAdapter grid, reloading page 0 on
 * every resume so entries watched or deleted elsewhere appear. Clicking an item opens
 * DetailActivity for it; a long press or the menu key opens a dialog that deletes the focused
 * entry or every entry and then reloads. The main-thread handler redraws a row when the adapter
 * reports its image downloaded.
 */
package com.prinolix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.common.util.Toast;
import com.example.jphd.R;
import com.example.jphd.activity.BasicTransNavActivity;
import com.prinolix.adapter.BriefAdapter;
import com.prinolix.coredata.CoreData;
import com.prinolix.model.ItemBrief;

import java.util.ArrayList;
import java.util.List;

public class RecordActivity extends BasicTransNavActivity {
    private BriefAdapter briefAdapter;
    private final List<ItemBrief> briefs = new ArrayList<>();
    /**
     * -1 means no item is selected; refreshView resets it to that.
     */
    private int currentBriefPosition = -1;
    /**
     * Only page 0 is loaded here, since refreshView sets it and nothing else changes it.
     */
    private int currentPage;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key asks about the focused row; the event is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (briefs.size() > 0) {
                queryAction(briefAdapter.getFocusPosition());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Download messages that arrive after the activity is destroyed are dropped.
                if (isDestroyed())
                    return;
                switch (msg.what) {
                    case BriefAdapter.MSG_IMAGE_DOWNLOADED:
                        int position = msg.arg1;
                        String localImg = (String) msg.obj;
                        Log.i("position " + position + " localImg " + localImg);
                        // The row is redrawn only if it still exists and still shows the same
                        // local image, so a message for a replaced list is ignored.
                        if (position < briefs.size() && briefs.get(position).getLocalImg().equals(localImg))
                            briefAdapter.notifyItemChanged(position);
                        break;
                }
            }
        };

        RecyclerView recordRv = findViewById(R.id.rv_record);
        briefAdapter = new BriefAdapter(briefs, 5, true, handler);
        briefAdapter.setOnItemClickListener(position -> {
            currentBriefPosition = position;
            briefAdapter.setCurrentPosition(position);
            enterDetail(currentBriefPosition);
        });
        briefAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                briefAdapter.setFocusPosition(position);
            } else {
                // -1 means no row has focus. onKeyDown then passes -1 to queryAction, where only
                // deleting all has a target.
                briefAdapter.setFocusPosition(-1);
            }
        });
        briefAdapter.setOnItemLongClickListener(this::queryAction);
        recordRv.setAdapter(briefAdapter);
    }

    private void changePage() {
        // The list is changed in place because the adapter holds this same list.
        briefs.clear();
        briefs.addAll(CoreData.sqliteUtil.selectRecentMovie(currentPage));
        briefAdapter.notifyDataSetChanged();
    }

    private void refreshView() {
        currentBriefPosition = -1;
        briefAdapter.setCurrentPosition(currentBriefPosition);
        currentPage = 0;
        changePage();
    }

    private void enterDetail(int selectPosition) {
        ItemBrief brief = briefs.get(selectPosition);
        Intent intent = new Intent(this, DetailActivity.class);
        // The detail screen receives the whole ItemBrief under the key BRIEF.
        intent.putExtra("BRIEF", brief);
        startActivity(intent);
    }

    private void queryAction(int position) {
        Toast.showMultiInquiry(this, "", getString(R.string.hint_action)
                , getString(R.string.hint_delete_one), getString(R.string.hint_delete_all), (dialog, which) -> {
                    // The delete is by key, and it uses the list as it is when the dialog button
                    // is pressed; with no focused row (-1) there is none to delete.
                    if (position < 0)
                        return;
                    CoreData.sqliteUtil.deleteRecentByImg(briefs.get(position).getKey());
                    refreshView();
                }, (dialog, which) -> {
                    // Clears every recent entry regardless of which row was focused, then reloads
                    // the empty page.
                    CoreData.sqliteUtil.deleteAllRecent();
                    refreshView();
                });
    }
}
