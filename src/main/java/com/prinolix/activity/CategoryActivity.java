/*
 * Runs a two-pane browsing screen: a list of categories and a four-column grid of item briefs that
 * is shown one page at a time. The category list comes from a cached XML string, or from a
 * background network call when that cache is empty or stale. Brief pages are read from the shared
 * SQLite store. A missing page is downloaded, parsed into the store and then read again. The
 * main-thread handler debounces focus changes and clicks and also receives image-downloaded
 * messages from the brief adapter, while d-pad and fling handlers turn moves at the grid's edges
 * into page changes.
 */
package com.prinolix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.common.util.Toast;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.activity.BasicTransNavActivity;
import com.prinolix.adapter.BriefAdapter;
import com.prinolix.adapter.CategoryAdapter;
import com.prinolix.coredata.CoreData;
import com.prinolix.coredata.SQLiteUtil;
import com.prinolix.coredata.XmlParser;
import com.prinolix.model.Category;
import com.prinolix.model.ItemBrief;

import dnet.VideoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategoryActivity extends BasicTransNavActivity {

    private final List<Category> categories = new ArrayList<>();
    private RecyclerView m_rvCategory;
    private CategoryAdapter categoryAdapter;
    /**
     * Index of the selected category, -1 until the first changeCategory call; changeCategory does
     * nothing when asked for this same index.
     */
    private int currentCategoryPosition = -1;

    private final List<ItemBrief> briefs = new ArrayList<>();
    private RecyclerView m_rvBrief;
    private BriefAdapter briefAdapter;
    /**
     * Index of the selected brief within the current page, or -1 for none; every category change
     * resets it.
     */
    private int currentBriefPosition = -1;

    private TextView m_tvPage;
    /**
     * One-based page of the current category; stays -1 until a category is chosen.
     */
    private int currentPage = -1;
    /**
     * downloadBrief compares this by reference to drop results that arrive after the user has
     * moved to another category.
     */
    private Category currentCategory;

    private Handler handler;
    private ExecutorService executorService;

    /**
     * Single reusable instances: callers remove the pending post, set new params and post again,
     * so only the latest request runs.
     */
    private final RunnableChangeCategory runnableChangeCategory = new RunnableChangeCategory();
    private final RunnableDownloadBrief runnableDownloadBrief = new RunnableDownloadBrief();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // The store is shared through a static field and must exist before init, which may clear
        // its table.
        if (CoreData.sqliteUtil == null) {
            CoreData.sqliteUtil = new SQLiteUtil(getApplicationContext());
        }

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets submitted network tasks finish; each checks isDestroyed after its call
        // returns and stops before touching the views.
        executorService.shutdown();
        // A null token removes every posted runnable and message, including pending category
        // changes, brief downloads and image notifications.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.i("dpad down find focus " + (m_rvBrief.findFocus() != null) + " focus position " + briefAdapter.getFocusPosition() + " repeat count " + event.getRepeatCount());
            // Consumes down on the last category so focus cannot leave the list downward.
            if (m_rvCategory.findFocus() != null && currentCategoryPosition == categories.size() - 1) {
                return true;
            }
            // The grid has four columns, so positions from size - 4 up form the last row; with 20
            // briefs, focus at 16 to 19 turns the page. A repeat count of 0 limits this to the
            // first press, so holding the key does not skip several pages.
            if (m_rvBrief.findFocus() != null && event.getRepeatCount() < 1 && briefAdapter.getFocusPosition() >= briefs.size() - 4) {
                nextPage();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Positions 0 to 3 are the top row; pressing up there goes to the previous page
            // instead of moving focus.
            if (m_rvBrief.findFocus() != null && event.getRepeatCount() < 1 && briefAdapter.getFocusPosition() >= 0 && briefAdapter.getFocusPosition() < 4) {
                prevPage();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Only column 0 hands focus back to the selected category through a payload update.
            // After a brief loses focus its focus position is -1, and -1 % 4 is -1 in Java, so the
            // key then falls through to default handling.
            if (briefAdapter.getFocusPosition() % 4 == 0) {
                categoryAdapter.notifyItemChanged(currentCategoryPosition, CategoryAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Once briefs exist, right from the category list is always consumed; focus moves to
            // the first brief only when the focused category is the one whose briefs are shown.
            if (m_rvCategory.findFocus() != null && briefs.size() > 0) {
                if (categoryAdapter.getFocusPosition() == currentCategoryPosition) {
                    briefAdapter.notifyItemChanged(0, BriefAdapter.PAYLOAD_UPDATE_GET_FOCUS);
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    private void init() {

        // Bound to the main looper, so adapter messages and the delayed runnables all run on the
        // UI thread together with the code that changes the lists.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isDestroyed()) {
                    return;
                }
                // image of a brief item has been downloaded
                if (msg.what == BriefAdapter.MSG_IMAGE_DOWNLOADED) {
                    int msgPosition = msg.arg1;
                    String imgFilePath = (String) msg.obj;
                    Log.i("position " + msgPosition + " localImg " + imgFilePath);
                    // The message can arrive after the page or category changed, so the position
                    // is range-checked and the item's local image path must still match before the
                    // cell is redrawn.
                    if (msgPosition < briefs.size()) {
                        ItemBrief itemBrief = briefs.get(msgPosition);
                        if (itemBrief.getLocalImg().equals(imgFilePath)) {
                            briefAdapter.notifyItemChanged(msgPosition);
                        }
                    }
                }
            }
        };

        // category
        categoryAdapter = new CategoryAdapter(categories);
        // Clicks and focus both wait 500 ms before switching; moving quickly over several
        // categories cancels each earlier post, so only the one where focus rests is loaded.
        categoryAdapter.setOnItemClickListener(position -> {
            handler.removeCallbacks(runnableChangeCategory);
            runnableChangeCategory.setParams(position);
            handler.postDelayed(runnableChangeCategory, 500);
        });
        categoryAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                categoryAdapter.setFocusPosition(position);

                handler.removeCallbacks(runnableChangeCategory);
                runnableChangeCategory.setParams(position);
                handler.postDelayed(runnableChangeCategory, 500);
            }
        });
        m_rvCategory = findViewById(R.id.rv_category);
        m_rvCategory.setAdapter(categoryAdapter);

        // brief
        briefAdapter = new BriefAdapter(briefs, 4, false, handler);
        briefAdapter.setOnItemClickListener(position -> {
            currentBriefPosition = position;
            briefAdapter.setCurrentPosition(position);
            enterDetail(currentBriefPosition);
        });
        briefAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                Log.i("brief get focus " + position);
                currentBriefPosition = position;
                briefAdapter.setCurrentPosition(position);
                briefAdapter.setFocusPosition(position);
            } else {
                Log.i("brief lose focus " + position);
                briefAdapter.setFocusPosition(-1);
            }
        });
        m_rvBrief = findViewById(R.id.rv_brief);
        m_rvBrief.setAdapter(briefAdapter);
        m_rvBrief.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                Log.i("vx " + velocityX + " vy " + velocityY);
                // Only mostly vertical flings count, with 50 px/s as a dead zone; returning false
                // lets the RecyclerView still run its normal fling scroll.
                if (Math.abs(velocityY) >= Math.abs(velocityX)) {
                    if (velocityY > 50) {
                        nextPage();
                    } else if (velocityY < -50) {
                        prevPage();
                    }
                }
                return false;
            }
        });

        // page
        m_tvPage = findViewById(R.id.tv_page);

        ViewGroup vgSearch = findViewById(R.id.vg_search);
        vgSearch.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        vgSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // A focused tile grows to 110% with an overshoot; losing focus restores scale 1.
                v.animate().scaleX(1.1f).scaleY(1.1f).setInterpolator(new OvershootInterpolator()).setDuration(200).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).start();
            }
        });

        ViewGroup vgRecord = findViewById(R.id.vg_record);
        vgRecord.setOnClickListener(v -> startActivity(new Intent(this, RecordActivity.class)));
        vgRecord.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.1f).scaleY(1.1f).setInterpolator(new OvershootInterpolator()).setDuration(200).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).start();
            }
        });

        // start data
        executorService = Executors.newCachedThreadPool();
        // 21600000 ms is six hours: an empty cache or one older than that causes a full reload,
        // and the stored briefs are deleted first so their pages are fetched again.
        if (TextUtils.isEmpty(CoreData.ROOT_CONTENT) || System.currentTimeMillis() - CoreData.activatedTime > 21600000) {
            // delete database
            CoreData.sqliteUtil.deleteTable();
            // cache expired -> refresh
            executorService.submit(() -> {
                // Account, password and device id are URL-encoded so reserved characters cannot
                // break the query string.
                String strVodRootPlus = String.format(Locale.ENGLISH, "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d", CoreData.VODROOT_URL, Uri.encode(CoreData.g_account), Uri.encode(CoreData.g_password), Uri.encode(CoreData.g_mac), BuildConfig.VERSION_CODE);
                String strVodRoot = VideoClient.icStaticDecode(strVodRootPlus);
                if (isDestroyed()) {
                    return;
                }
                Log.i("vod root return " + strVodRoot);
                // A reply starting with - or + is treated as a failure and shown with the network
                // hint; no categories are loaded then.
                if (strVodRoot.startsWith("-") || strVodRoot.startsWith("+")) {
                    runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + strVodRoot));
                    return;
                }
                List<Category> newCategories = XmlParser.parseCategoryXml(strVodRoot);
                // Only a reply that parsed replaces the cache, so a bad reply leaves ROOT_CONTENT
                // as it was.
                if (newCategories != null) {
                    CoreData.ROOT_CONTENT = strVodRoot;
                    runOnUiThread(() -> {
                        categories.addAll(newCategories);
                        categoryAdapter.notifyDataSetChanged();
                        // Posted to the view's queue so the first category is selected after the
                        // adapter has taken the new items.
                        m_rvCategory.postDelayed(() -> changeCategory(0), 100);
                    });
                }
            });
        } else {
            // Within the cache window the stored XML is parsed again on the main thread with no
            // network call.
            List<Category> newCategories = XmlParser.parseCategoryXml(CoreData.ROOT_CONTENT);
            if (newCategories != null) {
                categories.addAll(newCategories);
                m_rvCategory.postDelayed(() -> changeCategory(0), 100);
            }
        }
    }

    private void changeCategory(int position) {
        if (currentCategoryPosition == position) {
            return;
        }
        // Drops any pending download or image message from the previous category, so a late result
        // cannot be mixed into the new one.
        handler.removeCallbacksAndMessages(null);
        if (currentCategoryPosition != -1) {
            // Payload updates change only the selection look of the old and new cells instead of
            // rebinding them.
            categoryAdapter.notifyItemChanged(currentCategoryPosition, CategoryAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }
        categoryAdapter.notifyItemChanged(position, CategoryAdapter.PAYLOAD_UPDATE_GET_SELECT);
        currentCategoryPosition = position;
        categoryAdapter.setCurrentPosition(position);

        if (currentBriefPosition != -1) {
            briefAdapter.notifyItemChanged(currentBriefPosition, BriefAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }
        currentBriefPosition = -1;
        briefAdapter.setCurrentPosition(-1);

        currentCategory = categories.get(position);
        currentPage = 1;
        briefs.clear();
        // The grid is emptied at once so the old category's briefs are not shown while the new
        // page loads.
        briefAdapter.notifyDataSetChanged();

        // A category of type cr goes through the code dialog; until the code matches, no page
        // loads and the grid stays empty.
        if (currentCategory.getType().equals("cr")) {
            showPassword();
        } else {
            changePage();
        }
    }

    private void changePage() {
        // The local store is read first; an empty result means this page has not been stored yet.
        List<ItemBrief> loadBriefs = CoreData.sqliteUtil.selectMovieByCateAndPage(currentCategory.getCate(), currentPage);
        Log.i("page " + currentPage + " size " + loadBriefs.size());
        // The label changes only when the page count is known; with page 2 and a stored count of
        // "10" it reads 2 / 10.
        if (CoreData.mapCatePage.containsKey(currentCategory.getCate())) {
            m_tvPage.setText(String.format(Locale.ENGLISH, "%d / %s", currentPage, CoreData.mapCatePage.get(currentCategory.getCate())));
        }
        if (loadBriefs.isEmpty()) {
            handler.removeCallbacks(runnableDownloadBrief);
            // The category URL is a format template filled with the page number. The 160 ms delay,
            // with remove-then-post, means fast paging downloads only the page the user stops on.
            runnableDownloadBrief.setParams(currentCategory, String.format(currentCategory.getUrl(), currentPage), currentPage);
            handler.postDelayed(runnableDownloadBrief, 160);
        } else {
            // On the last page of a multi-page category the selection moves to the first item;
            // with a count of 5, page 5 does this and page 1 never does.
            if (currentPage > 1 && currentPage >= Integer.parseInt(Objects.requireNonNull(CoreData.mapCatePage.get(currentCategory.getCate())))) {
                briefAdapter.setCurrentPosition(0);
            }
            // Page turns reach here without the clear done in changeCategory, so the list is
            // replaced here.
            briefs.clear();
            briefs.addAll(loadBriefs);
            briefAdapter.notifyDataSetChanged();
        }
    }

    private void prevPage() {
        // Page 1 is the floor; up or a fling on the first page does nothing.
        if (currentPage > 1) {
            currentPage--;
            changePage();
        }
    }

    private void nextPage() {
        // The page count is known only once the category's first page has been downloaded.
        if (CoreData.mapCatePage.containsKey(currentCategory.getCate())
                && currentPage < Integer.parseInt(Objects.requireNonNull(CoreData.mapCatePage.get(currentCategory.getCate())))) {
            // With a count of 3, pages 1 and 2 advance and page 3 stays.
            currentPage++;
            changePage();
        }
    }

    private void downloadBrief(final Category cate, final String urlBrief, final int page) {
        final String vodBriefUrl = CoreData.BASE_URL + urlBrief.substring(urlBrief.indexOf("/", urlBrief.indexOf("://") + 3) + 1);
        executorService.submit(() -> {
            String strVod = VideoClient.icStaticDecode(String.format(Locale.ENGLISH, "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d", vodBriefUrl, Uri.encode(CoreData.g_account), Uri.encode(CoreData.g_password), Uri.encode(CoreData.g_mac), BuildConfig.VERSION_CODE));
            if (isDestroyed()) {
                return;
            }
            Log.i("vod brief return " + strVod);
            if (strVod.startsWith("-") || strVod.startsWith("+")) {
                runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + strVod));
                return;
            }
            // Parsing writes the page into the store; the grid reloads only if the user is still
            // on the same category object and page, otherwise the rows stay stored for later.
            if (XmlParser.parseItemBriefXml(strVod, page, CoreData.sqliteUtil)) {
                if (cate == currentCategory && page == currentPage) {
                    Log.i("refresh page");
                    // changePage now finds the rows in the store and fills the grid instead of
                    // scheduling another download.
                    runOnUiThread(this::changePage);
                }
            }
        });
    }

    private void enterDetail(int position) {
        ItemBrief itemBrief = briefs.get(position);
        Intent intent = new Intent(this, DetailActivity.class);
        // The brief travels as an intent extra, so ItemBrief must be Parcelable or Serializable
        // for this overload to compile.
        intent.putExtra("BRIEF", itemBrief);
        startActivity(intent);
    }

    private void showPassword() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_password, null);
        EditText etPassword = view.findViewById(R.id.et_password);

        new AlertDialog.Builder(this).setTitle(R.string.hint_input_password).setIcon(android.R.drawable.ic_dialog_info).setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String password = etPassword.getText().toString();
                    // A case-insensitive match against a fixed code loads the first page; any
                    // other entry closes the dialog with nothing loaded.
                    if (password.equalsIgnoreCase("666666")) {
                        changePage();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Holds the target index for a debounced changeCategory; setParams and run both execute on the
     * main thread, so the field needs no locking.
     */
    private class RunnableChangeCategory implements Runnable {

        private int position;

        public void setParams(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            changeCategory(position);
        }
    }

    /**
     * Carries the category, filled URL and page for a delayed downloadBrief, which copies them
     * into final locals, so a later setParams cannot change a request already submitted.
     */
    private class RunnableDownloadBrief implements Runnable {

        private Category category;
        private String urlBrief;
        private int page;

        public void setParams(Category cate, String urlBrief, int page) {
            this.category = cate;
            this.urlBrief = urlBrief;
            this.page = page;
        }

        @Override
        public void run() {
            downloadBrief(category, urlBrief, page);
        }
    }
}
