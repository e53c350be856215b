/*
 * Checks the VOD parsing and storage rules directly, without any screens: XmlParser turning
 * category, brief and detail XML into models, SQLiteUtil's episode, duration and recent-record
 * bookkeeping, and CoreData.formatTime. setUp fixes BASE_URL so expected URLs can be written out
 * in full. It also clears the static category-type and page maps so no entry survives from an
 * earlier test, and opens a new SQLiteUtil.
 */
package com.prinolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.common.util.DESCoder;
import com.prinolix.coredata.CoreData;
import com.prinolix.coredata.SQLiteUtil;
import com.prinolix.coredata.XmlParser;
import com.prinolix.model.Category;
import com.prinolix.model.ItemBrief;
import com.prinolix.model.ItemDetail;
import com.prinolix.model.Link;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VodRulesTest {
    private SQLiteUtil db;

    @Before
    public void setUp() {
        CoreData.BASE_URL = "http://h:1/";
        CoreData.mapCateType.clear();
        CoreData.mapCatePage.clear();
        db = new SQLiteUtil(RuntimeEnvironment.getApplication());
    }

    private static String des(String plain) throws Exception {
        // Encrypts the text with DESCoder under the given key and Base64-encodes it without line
        // breaks. The img, url and link fields below are built this way so the parser can decrypt
        // them.
        return Base64.encodeToString(DESCoder.encrypt(plain.getBytes(StandardCharsets.UTF_8), "CHANGEME".getBytes()), Base64.NO_WRAP);
    }

    @Test
    public void categoryUrlBecomesAPagePatternAndItsFolderTheCate() {
        List<Category> categories = XmlParser.parseCategoryXml("<root><file><name>Movies</name>"
                + "<url>http://h:1/vod/xml/movie/1.xml</url><type>movie</type></file><other/></root>");
        assertEquals(1, categories.size());
        Category movies = categories.get(0);
        // The trailing page number, 1.xml, is replaced by %d so any page can be formatted in. The
        // folder before it, movie, becomes the cate, and mapCateType maps it to the type element's
        // value.
        assertEquals("http://h:1/vod/xml/movie/%d.xml", movies.getUrl());
        assertEquals("movie", movies.getCate());
        assertEquals("movie", CoreData.mapCateType.get("movie"));
        // Malformed XML with an unclosed root gives null rather than an empty list.
        assertNull(XmlParser.parseCategoryXml("<root>"));
    }

    @Test
    public void briefPagesGoToTheMovieTableWithTheirPageCount() throws Exception {
        CoreData.mapCateType.put("movie", "movie");
        // The page argument 2 decides where the briefs are stored, so page 1 stays empty. The page
        // element's value 4 is recorded as the category's page count.
        assertTrue(XmlParser.parseItemBriefXml("<list name=\"movie\"><file><name>Alpha</name><img>" + des("movie/a/p.png")
                + "</img><url>" + des("movie/a/d.xml") + "</url></file><page>4</page></list>", 2, db));
        assertEquals("4", CoreData.mapCatePage.get("movie"));
        assertTrue(db.selectMovieByCateAndPage("movie", 1).isEmpty());
        ItemBrief brief = db.selectMovieByCateAndPage("movie", 2).get(0);
        assertEquals("Alpha", brief.getName());
        assertEquals("movie/a/p.png", brief.getLocalImg());
        // The decrypted img path is stored as given for the local file, and is prefixed with
        // BASE_URL plus vod/pic/ for download. The url is prefixed with vod/xml2/.
        assertEquals("http://h:1/vod/pic/movie/a/p.png", brief.getImg());
        assertEquals("http://h:1/vod/xml2/movie/a/d.xml", brief.getUrl());
        assertEquals("movie", brief.getType());
        assertEquals("Alpha", db.selectMovieByImg(brief.getKey()).getName());
        // Empty input yields false.
        assertFalse(XmlParser.parseItemBriefXml("", 1, db));
    }

    @Test
    public void detailLinksAreDecryptedWithTheirSizes() throws Exception {
        String link = "<link><filmid>" + des("f1") + "</filmid><filmname>E1</filmname><server1>" + des("localhost:7000")
                + "</server1><server2>" + des("b:2") + "</server2><server3>" + des("c:3") + "</server3><duration>60000</duration>"
                + "<width>1280</width><height></height></link>";
        ItemDetail detail = XmlParser.parseItemDetailXml("<detail name=\"T\"><file><director>D</director><Img>" + des("x/p.png")
                + "</Img><links>" + link + link.replace(des("f1"), des("f2")) + "</links></file></detail>");
        assertEquals("T", detail.getName());
        assertEquals("D", detail.getDirect());
        List<Link> links = detail.getLinks();
        assertEquals(2, links.size());
        assertEquals("f1", links.get(0).getFilmid());
        assertEquals("f2", links.get(1).getFilmid());
        assertEquals("localhost:7000", links.get(0).getServer1());
        assertEquals(1280, links.get(0).getWidth());
        // An empty height element parses as 0.
        assertEquals(0, links.get(0).getHeight());
        // An Img value that cannot be decrypted makes the whole detail come back null.
        assertNull(XmlParser.parseItemDetailXml("<detail><file><Img>not des</Img></file></detail>"));
    }

    @Test
    public void recordAndEpisodeBookkeeping() {
        // An unknown key defaults to 1, 1, 1. saveEpisodeUpdated(12) sets index 2 to 12 and index
        // 0 to 0, and updateEpisodeWatchedByImg(3) sets index 1.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(box(db.getEpisodeByImg("k"))));
        db.saveEpisodeUpdated("k", 12);
        db.updateEpisodeWatchedByImg("k", 3);
        assertEquals(Arrays.asList(0, 3, 12), Arrays.asList(box(db.getEpisodeByImg("k"))));
        db.updateDurationByImg("k", 60000, 1000, 59000);
        // The duration record holds total, watched and remaining, in the order they were stored.
        assertEquals(Arrays.asList(60000, 1000, 59000), Arrays.asList(box(db.getDurationByImg("k"))));

        db.saveRecent("tv", "Show", "k", "http://h:1/vod/xml2/tv/s/d.xml");
        assertTrue(db.existRecentByImg("k"));
        ItemBrief recent = db.selectRecentMovie(0).get(0);
        assertEquals("http://h:1/vod/xml2/tv/s/d.xml", recent.getUrl());
        assertEquals("tv", recent.getType());
        // A single recent record gives one page. After it is deleted the page count is 0.
        assertEquals(1, db.getRecentPages());
        db.deleteRecentByImg("k");
        assertFalse(db.existRecentByImg("k"));
        assertEquals(0, db.getRecentPages());
    }

    private static Integer[] box(int[] values) {
        // Boxes the int array so it can be compared as a List with Arrays.asList.
        return Arrays.stream(values).boxed().toArray(Integer[]::new);
    }

    @Test
    public void formatTimeIsHoursMinutesSeconds() {
        // formatTime takes seconds and returns hours:minutes:seconds. For example, 3661 is
        // 1:01:01. Hours do not wrap at 24, so 90000 gives 25:00:00.
        assertEquals("0:00:00", CoreData.formatTime(0));
        assertEquals("0:00:59", CoreData.formatTime(59));
        assertEquals("0:10:00", CoreData.formatTime(600));
        assertEquals("1:01:01", CoreData.formatTime(3661));
        assertEquals("25:00:00", CoreData.formatTime(90000));
    }
}
