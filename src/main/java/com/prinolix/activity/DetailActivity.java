/*
 * Shows a video item's detail screen with its poster, metadata and a grid of episode links, and
 * starts playback from that grid. onCreate calls init, which loads the poster from a local file or
 * downloads it and reloads it when a handler message arrives. init then fetches the detail XML on
 * a single background thread, stores the parsed detail and records its link count in the database.
 * It then appends the links on the UI thread and calls refreshView, which fills the views and
 * restores the last watched episode. enterPlay and onActivityResult both depend on detail having
 * been set by that fetch.
 */
package com.prinolix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.common.util.DownloadHelper;
import com.common.util.Log;
import com.common.util.Toast;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.activity.BasicTransNavActivity;
import com.prinolix.adapter.EpisodeAdapter;
import com.prinolix.coredata.CoreData;
import com.prinolix.coredata.XmlParser;
import com.prinolix.model.ItemBrief;
import com.prinolix.model.ItemDetail;
import com.prinolix.model.Link;

import dnet.VideoClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetailActivity extends BasicTransNavActivity {

    public static final String BUNDLE_BRIEF = "BRIEF";
    /**
     * Message code the main-thread handler checks before loading the downloaded poster file, which
     * is carried in msg.obj.
     */
    public static final int MSG_IMAGE_DOWNLOADED = 1;

    /**
     * Set on the background thread from the brief's URL and later saved with the recent-history
     * row in updateRecent.
     */
    private String urlDetail;

    private Handler handler;

    private ItemBrief brief;
    /**
     * Stays null until the background parse succeeds, and enterPlay and updateRecent dereference
     * it without a check.
     */
    private ItemDetail detail;
    /**
     * Final and shared with EpisodeAdapter, so it is only filled in place; enterPlay casts it to
     * ArrayList to pass it to the player.
     */
    private final List<Link> links = new ArrayList<>();
    /**
     * -1 means no episode is highlighted, so there is no previous highlight to clear; the focus
     * listener also moves it.
     */
    private int currentEpisodePosition = -1;

    private ExecutorService executorService;

    private RecyclerView m_rvEpisode;
    private EpisodeAdapter episodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown does not stop a fetch already running, which is why the background task checks
        // isDestroyed after its network call.
        executorService.shutdown();
        // Drops a poster-download message that is still queued so it is not handled after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The player reports the link position it finished on; the previous highlight is
            // cleared before the new one is applied.
            if (requestCode == 1) {
                if (data != null) {
                    // Falls back to 0 when the player returns no position.
                    int position = data.getIntExtra("LINK_POSITION", 0);
                    // History is updated even when the position did not change.
                    updateRecent(position);
                    if (position != currentEpisodePosition) {
                        if (currentEpisodePosition != -1) {
                            episodeAdapter.notifyItemChanged(currentEpisodePosition, EpisodeAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
                        }
                        currentEpisodePosition = position;
                        updateEpisode(position);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void init() {
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isDestroyed()) return;
                if (msg.what == MSG_IMAGE_DOWNLOADED) {
                    ImageView poster = findViewById(R.id.iv_poster);
                    File file = (File) msg.obj;
                    // The download may finish without producing the file, so the poster is only
                    // loaded if the file is there.
                    if (file.exists()) {
                        Glide.with(poster.getContext()).load(file).into(poster);
                    }
                }
            }
        };

        brief = getIntent().getParcelableExtra(BUNDLE_BRIEF);
        ImageView poster = findViewById(R.id.iv_poster);
        // The poster is cached under the app's files directory by its local image name, so a later
        // visit skips the download.
        File file = new File(getFilesDir(), brief.getLocalImg());
        if (file.exists()) {
            Glide.with(poster.getContext()).load(file).into(poster);
        } else {
            String imgUrl = brief.getImg();
            // The helper is given the handler and a prebuilt message that carries the target file,
            // which handleMessage reads back from msg.obj.
            DownloadHelper.downloadFileByUdp(imgUrl, file, handler, handler.obtainMessage(MSG_IMAGE_DOWNLOADED, file));
        }

        episodeAdapter = new EpisodeAdapter(links);
        episodeAdapter.setOnItemClickListener(position -> {
            enterPlay(position);
        });

        episodeAdapter.setOnItemFocusChangedListener((position, hasFocus) -> {
            if (hasFocus) {
                // Tracking the focused item lets the next highlight change clear the item the user
                // last focused.
                Log.i(position + " hasFocus");
                currentEpisodePosition = position;
            }
        });

        m_rvEpisode = findViewById(R.id.rv_episode);
        m_rvEpisode.setAdapter(episodeAdapter);

        executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            urlDetail = brief.getUrl();
            Log.i(urlDetail);
            // Credentials are URL-encoded before being added to the query, so an account such as
            // "a b" is sent as "a%20b".
            String detailXml = VideoClient.icStaticDecode(String.format(Locale.ENGLISH, "%s?name=%s&pass=%s&androidid=%s&lang=jp&ver=%d",
                    urlDetail,
                    Uri.encode(CoreData.g_account),
                    Uri.encode(CoreData.g_password),
                    Uri.encode(CoreData.g_mac),
                    BuildConfig.VERSION_CODE));

            // The blocking call can outlive the screen, so nothing further is done once the
            // activity is destroyed.
            if (isDestroyed()) {
                return;
            }

            Log.i("vod detail return " + detailXml);
            // A response starting with "-" or "+" is treated as an error code and appended to the
            // network hint shown to the user.
            if (detailXml.startsWith("-") || detailXml.startsWith("+")) {
                runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + detailXml));
                return;
            }

            ItemDetail detail = XmlParser.parseItemDetailXml(detailXml);
            // A null parse result leaves the screen without metadata or episodes and shows no
            // message.
            if (detail != null) {
                detail.setType(brief.getType());
                this.detail = detail;
                // Stores the total link count for this key, updating the existing row or inserting
                // a new one.
                if (CoreData.sqliteUtil.existInfoByImg(detail.getKey())){
                    CoreData.sqliteUtil.updateEpisodeUpdatedByImg(detail.getKey(), detail.getLinks().size());
                }else{
                    CoreData.sqliteUtil.saveEpisodeUpdated(detail.getKey(), detail.getLinks().size());
                }
                runOnUiThread(() -> {
                    // links is the same list instance the adapter holds, so entries are added in
                    // place, on the UI thread, rather than replacing the list.
                    links.addAll(detail.getLinks());
                    refreshView();
                });
            }
        });
    }

    private void refreshView() {
        TextView textView = findViewById(R.id.tv_title);
        textView.setText(detail.getName());

        textView = findViewById(R.id.tv_direct);
        textView.setText(String.format("%s%s", getString(R.string.txt_direct), detail.getDirect()));

        textView = findViewById(R.id.tv_actor);
        textView.setText(String.format("%s%s", getString(R.string.txt_actor), detail.getActor()));

        textView = findViewById(R.id.tv_releasedate);
        textView.setText(String.format("%s%s", getString(R.string.txt_releasedate), detail.getReleasedate()));

        textView = findViewById(R.id.tv_genre);
        textView.setText(String.format("%s%s", getString(R.string.txt_genre), detail.getVtype()));

        textView = findViewById(R.id.tv_introduction);
        textView.setText(detail.getDescription());

        ((GridLayoutManager) m_rvEpisode.getLayoutManager()).setSpanCount(links.size() > 1 ? 8 : 5);
        // The span count was set just before, to 8 columns when there is more than one link and 5
        // otherwise.
        episodeAdapter.notifyDataSetChanged();
        int[] episodeByImg = CoreData.sqliteUtil.getEpisodeByImg(detail.getKey());
        Log.i(Arrays.toString(episodeByImg));
        // Index 1 holds the one-based episode saved by updateRecent, so a stored 3 selects
        // position 2, and a stored 0 gives -1, which is clamped to the first episode.
        currentEpisodePosition = episodeByImg[1] - 1;
        if (currentEpisodePosition < 0) {
            currentEpisodePosition = 0;
        }
        updateEpisode(currentEpisodePosition);
    }

    private void enterPlay(int position) {
        // Ignores a click beyond the loaded links.
        if (links == null || position >= links.size()) {
            return;
        }
        // The old highlight is cleared before the new item gets focus and selection.
        if (currentEpisodePosition != -1) {
            episodeAdapter.notifyItemChanged(currentEpisodePosition, EpisodeAdapter.PAYLOAD_UPDATE_LOSE_SELECT);
        }

        episodeAdapter.notifyItemChanged(position, EpisodeAdapter.PAYLOAD_UPDATE_GET_FOCUS);
        episodeAdapter.notifyItemChanged(position, EpisodeAdapter.PAYLOAD_UPDATE_GET_SELECT);
        episodeAdapter.setCurrentPosition(position);

        currentEpisodePosition = position;

        String key = detail.getKey();
        boolean isMovie = detail.getType().equals("movie");
        Intent intent = new Intent(DetailActivity.this, PlayActivity.class);
        intent.putExtra("IS_MOVIE", isMovie);
        intent.putExtra("NAME", detail.getName());
        intent.putExtra("KEY", key);
        intent.putExtra("LINK_POSITION", position);
        intent.putParcelableArrayListExtra("LINKS", (ArrayList<Link>) links);

        int percent = 0;
        int[] durations = CoreData.sqliteUtil.getDurationByImg(key);
        Log.i("durations " + Arrays.toString(durations));
        // The saved position in durations[1] is turned into a percent of durations[0]; for example
        // 900 of 1800 gives 50, while 99 or more restarts from 0.
        if (durations[1] != 0) {
            if (isMovie) {
                percent = durations[1] * 100 / durations[0];
                if (percent < 99) {
                    Toast.showShort(this, R.string.hint_play_from_last_position);
                } else {
                    percent = 0;
                }
            } else {
                // For a series, resuming applies only when the clicked position matches the stored
                // one-based watched episode.
                if (CoreData.sqliteUtil.existInfoByImg(key)) {
                    int[] episodes = CoreData.sqliteUtil.getEpisodeByImg(key);
                    if (episodes[1] == position + 1) {
                        percent = durations[1] * 100 / durations[0];
                        if (percent < 99) {
                            Toast.showShort(this, R.string.hint_play_from_last_position);
                        } else {
                            percent = 0;
                        }
                    }
                }
            }
        }
        intent.putExtra("PERCENT", percent);
        // Request code 1 is the one onActivityResult checks to read back the final link position.
        startActivityForResult(intent, 1);
        updateRecent(position);
    }

    /**
     * Refreshes the last-access time of an existing recent entry or inserts a new one, and for
     * non-movies also saves the one-based watched episode that refreshView later reads back.
     */
    private void updateRecent(int position) {
        String key = detail.getKey();
        boolean isMovie = detail.getType().equals("movie");
        if (CoreData.sqliteUtil.existRecentByImg(key)) {
            CoreData.sqliteUtil.updateLastAccessByImg(key);
        } else {
            CoreData.sqliteUtil.saveRecent(isMovie ? "movie" : "tv", detail.getName(), key, urlDetail);
        }

        if (!isMovie) {
            if (CoreData.sqliteUtil.existInfoByImg(key)) {
                CoreData.sqliteUtil.updateEpisodeWatchedByImg(key, position + 1);
            } else {
                CoreData.sqliteUtil.saveEpisodeWatched(key, position + 1);
            }
        }
    }

    private void updateEpisode(int position) {
        // Posted with delays so scrolling happens after the grid has laid out new data, and the
        // highlight (focus, then selection) lands after the scroll.
        m_rvEpisode.postDelayed(() -> ((GridLayoutManager) m_rvEpisode.getLayoutManager()).scrollToPositionWithOffset(position, 0), 100);
        m_rvEpisode.postDelayed(() -> {
            episodeAdapter.notifyItemChanged(position, EpisodeAdapter.PAYLOAD_UPDATE_GET_FOCUS);
            episodeAdapter.notifyItemChanged(position, EpisodeAdapter.PAYLOAD_UPDATE_GET_SELECT);
            // Records the selection in the adapter after the delayed scroll, so the highlighted
            // item is on screen.
            episodeAdapter.setCurrentPosition(position);
        }, 160);
    }

}
