/*
 * Runs the VOD screens end to end against the sample data: category paging, a password-protected
 * category, movie and series detail, playback with seeking, resuming and moving to the next
 * episode, watch records, and search. Most tests start with categories(), which logs in, opens
 * CategoryActivity from the VOD button and waits for posters. The helpers detail and playEpisode
 * then click rows and build the next activity from the intent Robolectric recorded. setUp gives
 * every shadow media a 60-second length and clears the shared CoreData.sqliteUtil, so the
 * activities create it again. tearDown restores the sample data path.
 */
package com.prinolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.jphd.Host.row;
import static com.example.jphd.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.jphd.Host;
import com.example.jphd.R;
import com.player.Player;
import com.prinolix.activity.CategoryActivity;
import com.prinolix.activity.DetailActivity;
import com.prinolix.activity.PlayActivity;
import com.prinolix.activity.RecordActivity;
import com.prinolix.activity.SearchActivity;
import com.prinolix.coredata.CoreData;
import com.prinolix.model.ItemBrief;
import com.prinolix.model.Link;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VodJobsTest {

    @After
    public void tearDown() {
        System.setProperty(Host.DATA, Host.SAMPLE);
    }

    @Before
    public void setUp() {
        // Every media source reports a duration of 60,000 ms and no preparation delay. The
        // duration and seek checks below depend on this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // CoreData.sqliteUtil is static, so without this reset a database handle from an earlier
        // test would be reused.
        CoreData.sqliteUtil = null;
    }

    private static CategoryActivity categories() {
        CategoryActivity activity = Host.open(Host.logIn(), R.id.btn_vod, CategoryActivity.class);
        RecyclerView briefs = activity.findViewById(R.id.rv_brief);
        // The brief list fills asynchronously. Waiting for at least one row means callers can look
        // up rows straight away.
        Host.waitUntil(() -> briefs.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Chooses a category, waits for its first poster's name, and opens the detail of a poster. */
    private static DetailActivity detail(CategoryActivity activity, int category, String first, int poster) {
        RecyclerView briefs = activity.findViewById(R.id.rv_brief);
        row(activity.findViewById(R.id.rv_category), category).findViewById(R.id.tv_content).performClick();
        // After the click, the old category's posters may still be listed. Polling until row 0
        // shows the expected first name makes sure the new category has loaded before a poster is
        // clicked.
        Host.idleFor(600);
        Host.waitUntil(() -> briefs.getAdapter().getItemCount() > 0 && text(row(briefs, 0), R.id.tv_name).equals(first));
        row(briefs, poster).findViewById(R.id.vg_name).performClick();
        // The poster click only records an intent. The test builds DetailActivity from that
        // intent, then waits for the episode list to fill.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.rv_episode);
        Host.waitUntil(() -> episodes.getAdapter().getItemCount() > 0);
        return detail;
    }

    private static Intent playEpisode(DetailActivity detail, int episode) {
        row(detail.findViewById(R.id.rv_episode), episode).findViewById(R.id.tv_content).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // Both movie and series episode rows must launch PlayActivity. The intent is returned so
        // callers can inspect its extras or build the activity.
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String url(Activity activity) {
        // Reads the activity's private player field, then that player's url field.
        return Host.field(Host.field(activity, "player"), "url");
    }

    @Test
    public void categoriesPagesAndPosters() throws Exception {
        CategoryActivity activity = categories();
        RecyclerView categories = activity.findViewById(R.id.rv_category);
        RecyclerView briefs = activity.findViewById(R.id.rv_brief);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Movies", text(row(categories, 0), R.id.tv_content));
        assertEquals(3, briefs.getAdapter().getItemCount());
        assertEquals("Alpha Movie", text(row(briefs, 0), R.id.tv_name));
        // The sample Movies category has three posters on page 1 of 2, and the page label shows
        // "current / total".
        assertEquals("1 / 2", text(activity.getWindow().getDecorView(), R.id.tv_page));
        // The loaded page is also stored in the database, keyed by category and page number.
        assertEquals(3, CoreData.sqliteUtil.selectMovieByCateAndPage("movie", 1).size());

        File poster = new File(activity.getFilesDir(), "movie/m1/poster.png");
        Host.waitUntil(poster::exists);
        // The poster is saved under the files directory at category/folder/poster.png and must
        // match the sample file byte for byte.
        assertArrayEquals(Host.sampleFile("vod/pic/movie/m1/poster.png"), Files.readAllBytes(poster.toPath()));
        ImageView image = row(briefs, 0).findViewById(R.id.iv_poster);
        Host.waitUntil(() -> image.getDrawable() != null);

        // Focus goes on the last poster of the page, index 2. DPAD_DOWN from there loads page 2,
        // which holds two posters.
        row(briefs, 2).findViewById(R.id.vg_name).requestFocus();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down);
        Host.waitUntil(() -> briefs.getAdapter().getItemCount() == 2);
        assertEquals("Delta Movie", text(row(briefs, 0), R.id.tv_name));
        assertEquals("2 / 2", text(activity.getWindow().getDecorView(), R.id.tv_page));
        // A further DPAD_DOWN on the last page must not move past page 2 of 2.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down);
        Host.idleFor(500);
        assertEquals("2 / 2", text(activity.getWindow().getDecorView(), R.id.tv_page));

        row(briefs, 0).findViewById(R.id.vg_name).requestFocus();
        // DPAD_UP with focus on the first poster of page 2 goes back to page 1 with its three
        // posters.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        Host.waitUntil(() -> briefs.getAdapter().getItemCount() == 3);
        assertEquals("1 / 2", text(activity.getWindow().getDecorView(), R.id.tv_page));

        activity.findViewById(R.id.vg_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.vg_record).performClick();
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void answerPassword(String password) {
        // The password dialog opens after the category click. Waiting until it is showing avoids
        // reading a dialog that has not appeared yet.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog's click handling time to run on the main looper.
        Host.idleFor(50);
    }

    @Test
    public void aPrivateCategoryShowsOnlyForItsPassword() {
        CategoryActivity activity = categories();
        RecyclerView categories = activity.findViewById(R.id.rv_category);
        RecyclerView briefs = activity.findViewById(R.id.rv_brief);
        row(categories, 2).findViewById(R.id.tv_content).performClick();
        Host.idleFor(600);
        // With 123456 the private category lists no posters, and a fling on the list does not load
        // any either.
        answerPassword("123456");
        Host.idleFor(1000);
        assertEquals(0, briefs.getAdapter().getItemCount());
        briefs.getOnFlingListener().onFling(0, 1000);
        assertEquals(0, briefs.getAdapter().getItemCount());

        // Leaving the category and clicking it again asks for the password again. This time 666666
        // shows its single film.
        row(categories, 0).findViewById(R.id.tv_content).performClick();
        Host.idleFor(600);
        row(categories, 2).findViewById(R.id.tv_content).performClick();
        Host.idleFor(600);
        answerPassword("666666");
        Host.waitUntil(() -> briefs.getAdapter().getItemCount() == 1);
        assertEquals("Quiet Film", text(row(briefs, 0), R.id.tv_name));
    }

    @Test
    public void aMovieDetailHasOnePlayButtonAndResumes() {
        CategoryActivity activity = categories();
        DetailActivity detail = detail(activity, 0, "Alpha Movie", 0);
        View screen = detail.getWindow().getDecorView();
        Host.waitUntil(() -> text(screen, R.id.tv_title).equals("Alpha Movie"));
        assertEquals("Director: D. Director", text(screen, R.id.tv_direct));
        assertEquals("Actor: A. Actor", text(screen, R.id.tv_actor));
        assertEquals("Release date: 2024", text(screen, R.id.tv_releasedate));
        assertEquals("Genre: Drama", text(screen, R.id.tv_genre));
        assertEquals("The sample Alpha Movie.", text(screen, R.id.tv_introduction));
        RecyclerView episodes = detail.findViewById(R.id.rv_episode);
        assertEquals(1, episodes.getAdapter().getItemCount());
        assertEquals("Play", text(row(episodes, 0), R.id.tv_content));
        ItemBrief brief = detail.getIntent().getParcelableExtra("BRIEF");
        // Index 2 of the episode record holds the episode count, which is 1 for a movie.
        assertEquals(1, CoreData.sqliteUtil.getEpisodeByImg(brief.getKey())[2]);

        Intent play = playEpisode(detail, 0);
        assertTrue(play.getBooleanExtra("IS_MOVIE", false));
        // No position has been saved yet, so PERCENT is 0. Starting playback is what creates the
        // recent record checked next.
        assertEquals(0, play.getIntExtra("PERCENT", -1));
        assertTrue(CoreData.sqliteUtil.existRecentByImg(brief.getKey()));

        // A saved position of 30,000 ms out of 60,000 ms gives PERCENT 50 (30000 * 100 / 60000),
        // along with the resume toast.
        CoreData.sqliteUtil.updateDurationByImg(brief.getKey(), 60_000, 30_000, 30_000);
        play = playEpisode(detail, 0);
        assertEquals(50, play.getIntExtra("PERCENT", -1));
        assertEquals(detail.getString(R.string.hint_play_from_last_position), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seriesEpisodesPlayOneAfterTheOtherAndTheRecordFollows() throws Exception {
        CategoryActivity activity = categories();
        DetailActivity detail = detail(activity, 1, "Harbour Series", 0);
        RecyclerView episodes = detail.findViewById(R.id.rv_episode);
        assertEquals(3, episodes.getAdapter().getItemCount());
        assertEquals("Episode 2", text(row(episodes, 1), R.id.tv_content));
        Intent intent = playEpisode(detail, 0);
        assertFalse(intent.getBooleanExtra("IS_MOVIE", true));
        ArrayList<Link> links = intent.getParcelableArrayListExtra("LINKS");
        assertEquals(3, links.size());
        String key = intent.getStringExtra("KEY");
        // Index 1 of the episode record holds the episode watched. Starting episode 1 stores 1
        // there.
        assertEquals(1, CoreData.sqliteUtil.getEpisodeByImg(key)[1]);

        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        PlayActivity play = controller.get();
        // The play title joins the series name and the episode name with "  -  ".
        assertEquals("Harbour Series  -  Episode 1", text(play.getWindow().getDecorView(), R.id.tv_title));
        // With the unmodified sample data, the system player's surface is the one that plays.
        Host.createSurface(play.findViewById(R.id.sv_system));
        Host.waitUntil(() -> url(play) != null);
        assertTrue(url(play).startsWith("http://127.0.0.1:"));
        assertArrayEquals(Host.sampleFile("film/s1-e1"), Host.fetch(url(play)));

        // Fifty DPAD_RIGHT key-downs followed by one key-up make a single seek. The fetch below
        // returns the second half of the film, so the seek landed at the midpoint of the 60-second
        // media.
        for (int i = 0; i < 50; i++)
            play.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        play.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idleFor(200);
        byte[] film = Host.sampleFile("film/s1-e1");
        assertArrayEquals(Arrays.copyOfRange(film, film.length / 2, film.length), Host.fetch(url(play)));

        KeyEvent ok = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        // Pause toggling is checked only after playback has started, so the first press is known
        // to pause.
        Host.waitUntil(() -> ((Player) Host.field(play, "player")).isPlaying());
        play.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, ok);
        assertFalse(((Player) Host.field(play, "player")).isPlaying());
        play.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, ok);
        assertTrue(((Player) Host.field(play, "player")).isPlaying());

        // tellMessage(2), followed by 60 seconds of idle clock (the length of each sample media),
        // moves the activity on to Episode 2.
        play.tellMessage(2);
        Host.idleFor(60_000);
        Host.waitUntil(() -> text(play.getWindow().getDecorView(), R.id.tv_title).equals("Harbour Series  -  Episode 2"));
        assertArrayEquals(Host.sampleFile("film/s1-e2"), Host.fetch(url(play)));
        Intent result = shadowOf(play).getResultIntent();
        // LINK_POSITION is zero-based, so 1 means Episode 2.
        assertEquals(1, result.getIntExtra("LINK_POSITION", -1));

        Host.idleFor(10_000);
        // Pausing saves the position. After about 10 seconds of play the record holds the total of
        // 60,000 ms, a watched time allowed to fall between 9,000 and 11,000 ms for clock slack,
        // and the remaining time, which equals the total minus the watched time.
        controller.pause();
        int[] durations = CoreData.sqliteUtil.getDurationByImg(key);
        assertEquals(60_000, durations[0]);
        assertTrue(durations[1] >= 9_000 && durations[1] <= 11_000);
        assertEquals(60_000 - durations[1], durations[2]);

        // Passing the play result back to DetailActivity moves the stored watched episode to 2.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(2, CoreData.sqliteUtil.getEpisodeByImg(key)[1]);

        // Records are listed newest first, as the assertions below expect. Sleeping for over a
        // second keeps the two save times distinct.
        Thread.sleep(1100);
        // Poster 1 in Movies is Beta Movie, so it becomes the newest record.
        playEpisode(detail(activity, 0, "Alpha Movie", 1), 0);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        RecyclerView records = record.findViewById(R.id.rv_record);
        Host.waitUntil(() -> records.getAdapter().getItemCount() == 2);
        assertEquals("Beta Movie", text(row(records, 0), R.id.tv_name));
        assertEquals("Harbour Series", text(row(records, 1), R.id.tv_name));
        // A series record shows the watched episode and the total episode count.
        assertEquals("Episode watched 2", text(row(records, 1), R.id.tv_info_one));
        assertEquals("Episodes 3", text(row(records, 1), R.id.tv_info_two));

        row(records, 0).findViewById(R.id.vg_name).requestFocus();
        // MENU on the focused record opens a dialog. Its positive button removes only that record.
        record.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(50);
        Host.waitUntil(() -> records.getAdapter().getItemCount() == 1);
        assertEquals("Harbour Series", text(row(records, 0), R.id.tv_name));

        // A long click opens a dialog whose negative button, in this case, empties the remaining
        // list.
        row(records, 0).findViewById(R.id.vg_name).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleFor(50);
        assertEquals(0, records.getAdapter().getItemCount());
    }

    @Test
    public void aRecordShowsOnlyItsOwnWatchTime() throws Exception {
        categories();
        List<ItemBrief> movies = CoreData.sqliteUtil.selectMovieByCateAndPage("movie", 1);
        // Beta Movie is saved first with no watch time. After the pause, Alpha Movie is saved as
        // the newer record with a 30,000 ms position.
        CoreData.sqliteUtil.saveRecent("movie", movies.get(1).getName(), movies.get(1).getKey(), movies.get(1).getUrl());
        Thread.sleep(1100);
        CoreData.sqliteUtil.saveRecent("movie", movies.get(0).getName(), movies.get(0).getKey(), movies.get(0).getUrl());
        CoreData.sqliteUtil.saveDuration(movies.get(0).getKey(), 60_000, 30_000, 30_000);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        RecyclerView records = record.findViewById(R.id.rv_record);
        // The newest record, Alpha Movie, has a saved position, so its info group is shown.
        assertEquals(View.VISIBLE, row(records, 0).findViewById(R.id.vg_info).getVisibility());

        row(records, 0).findViewById(R.id.vg_name).requestFocus();
        record.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> records.getAdapter().getItemCount() == 1);
        assertEquals("Beta Movie", text(row(records, 0), R.id.tv_name));
        // Once Alpha Movie's record is deleted, Beta Movie moves to the top with its info group
        // hidden. Alpha's watch time does not carry over to it.
        assertEquals(View.GONE, row(records, 0).findViewById(R.id.vg_info).getVisibility());
    }

    @Test
    public void searchTypesAsksAndOpensTheResult() throws Exception {
        String index = new String(Host.sampleFile("search.json"), StandardCharsets.UTF_8);
        // Inserts an extra item, Quiet Lake, at the head of the search index. The last assertion
        // checks that its poster never loads.
        Host.dataWith("search.json", index.replace("\"items\": [", "\"items\": [{\"name\": \"Quiet Lake\", \"folder\": \"q9\","
                + " \"category\": \"movie\", \"img\": \"poster.png\", \"url\": \"detail.xml\", \"actor\": \"\", \"releasedate\": \"\", \"v_type\": \"\"},"));
        Host.open(Host.logIn(), R.id.btn_vod, CategoryActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView keyboard = search.findViewById(R.id.rv_keyboard);
        EditText query = search.findViewById(R.id.et_content);
        TextView count = search.findViewById(R.id.tv_search_result_count);

        // The on-screen keyboard must be laid out before its rows can be clicked.
        assertTrue(row(keyboard, 1).getWidth() > 0);
        // Clicking row 1 while the query is empty starts no search. The progress bar stays hidden
        // and the result count stays blank.
        row(keyboard, 1).performClick();
        Host.idleFor(200);
        assertEquals(View.GONE, search.findViewById(R.id.pb).getVisibility());
        assertEquals("", count.getText().toString());

        // Letters A to Z sit at keyboard rows 2 to 27. For example, H is at 2 + 7 = 9.
        for (int key : new int[]{2 + 'H' - 'A', 2 + 'A' - 'A', 2 + 'R' - 'A', 2 + 'X' - 'A'})
            row(keyboard, key).performClick();
        assertEquals("HARX", query.getText().toString());
        // Row 0 deletes the last character, turning HARX into HAR.
        row(keyboard, 0).performClick();
        assertEquals("HAR", query.getText().toString());
        // Row 29 runs the search. HAR matches only Harbour Series.
        row(keyboard, 29).performClick();
        Host.waitUntil(() -> count.getText().length() > 0);
        assertEquals("1 results", count.getText().toString());
        RecyclerView results = search.findViewById(R.id.rv_search_result);
        assertEquals("Harbour Series", text(row(results, 0), R.id.tv_title));
        assertEquals("A. Actor", text(row(results, 0), R.id.tv_actor));
        File poster = new File(search.getFilesDir(), "series/s1/poster.png");
        Host.waitUntil(poster::exists);
        ImageView image = row(results, 0).findViewById(R.id.iv_poster);
        Host.waitUntil(() -> image.getDrawable() != null);

        row(results, 0).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Host.waitUntil(() -> text(detail.getWindow().getDecorView(), R.id.tv_title).equals("Harbour Series"));
        RecyclerView episodes = detail.findViewById(R.id.rv_episode);
        Host.idleFor(300);
        assertEquals(3, episodes.getAdapter().getItemCount());
        // Starting an episode that has no saved position must not show the resume toast.
        assertNotNull(playEpisode(detail, 2));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Three deletes clear HAR. Then QUIE is typed and row 29 searches, which puts the inserted
        // Quiet Lake first.
        for (int key : new int[]{0, 0, 0, 2 + 'Q' - 'A', 2 + 'U' - 'A', 2 + 'I' - 'A', 2 + 'E' - 'A', 29})
            row(keyboard, key).performClick();
        Host.waitUntil(() -> text(row(results, 0), R.id.tv_title).equals("Quiet Lake"));
        Host.idleFor(500);
        // Even after waiting, Quiet Lake's poster view remains empty.
        assertNull(((ImageView) row(results, 0).findViewById(R.id.iv_poster)).getDrawable());
    }
}
