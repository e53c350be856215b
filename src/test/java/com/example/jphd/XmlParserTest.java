package com.example.jphd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.common.util.DESCoder;
import com.example.jphd.coredata.Channel;
import com.example.jphd.coredata.ChannelData;
import com.example.jphd.coredata.CoreData;
import com.example.jphd.coredata.ItemEpg;
import com.example.jphd.coredata.XmlParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    private static String des(String plain) throws Exception {
        return Base64.encodeToString(DESCoder.encrypt(plain.getBytes(StandardCharsets.UTF_8), "CHANGEME".getBytes()), Base64.NO_WRAP);
    }

    private static String video(String id, String name, String sync, String link) throws Exception {
        return "<video><videoid>" + id + "</videoid><videoname>" + name + "</videoname><url>" + des("http://h:1/" + id + ".xml")
                + "</url><sync>" + sync + "</sync><link>" + des(link) + "</link><playbackurl>" + des("pb" + id) + "</playbackurl></video>";
    }

    @Test
    public void channelListFillsCategoriesInOrderWithDecryptedFields() throws Exception {
        String xml = "<videolist><allepg_addr>http://h:1/epg</allepg_addr><vodroot_addr>http://h:1/vod/root.xml</vodroot_addr>"
                + "<push>hello</push><decode>3</decode><master>h:9</master>"
                + video("1", "S1", "Sports", "channel://a") + video("2", "N1", "News", "channel://b") + video("3", "S2", "Sports", "channel://c")
                + "</videolist>";
        assertTrue(XmlParser.parseChannelListXml(xml));
        assertEquals(Arrays.asList("News", "Sports"), new ArrayList<>(ChannelData.mapCategory.keySet()));
        Channel s2 = ChannelData.mapCategory.get("Sports").get(1);
        assertEquals("S2", s2.videoName);
        assertEquals(1, s2.indexInCategory);
        assertEquals(0, ChannelData.mapCategory.get("News").get(0).indexInCategory);
        assertEquals("channel://c", s2.link);
        assertEquals("http://h:1/3.xml", s2.url);
        assertEquals("pb3", s2.playbackUrl);
        assertEquals(3, ChannelData.listChannel.size());
        assertEquals("http://h:1/epg", CoreData.EPG_URL);
        assertEquals("http://h:1/", com.prinolix.coredata.CoreData.BASE_URL);
        assertEquals("hello", ChannelData.pushMessage);
        assertEquals("h:9", CoreData.master);
        assertEquals(3, CoreData.serverDecodeIndex);
        assertEquals(3, com.prinolix.coredata.CoreData.serverDecodeIndex);

        assertTrue(XmlParser.parseChannelListXml("<videolist><vodroot_addr>https://h:1/vod/root.xml</vodroot_addr></videolist>"));
        assertEquals("https://h:1/", com.prinolix.coredata.CoreData.BASE_URL);
    }

    @Test
    public void aDecodeOutOfBoundsFallsBackToMpv() {
        assertTrue(XmlParser.parseChannelListXml("<videolist><decode>7</decode></videolist>"));
        assertEquals(1, CoreData.serverDecodeIndex);
        assertTrue(XmlParser.parseChannelListXml("<videolist><decode>-1</decode></videolist>"));
        assertEquals(1, CoreData.serverDecodeIndex);
    }

    @Test
    public void messageAndRetAnswersCarryNoChannels() {
        assertTrue(XmlParser.parseChannelListXml("<message>expired</message>"));
        assertEquals("expired", ChannelData.loginMessage);
        assertTrue(XmlParser.parseChannelListXml("<videolist><ret><message>maintenance</message></ret></videolist>"));
        assertEquals("maintenance", ChannelData.pushMessage);
        assertTrue(ChannelData.listChannel.isEmpty());
        assertFalse(XmlParser.parseChannelListXml("not xml"));
        assertFalse(XmlParser.parseChannelListXml(""));
    }

    @Test
    public void updateXmlGivesUrlAndType() {
        Map<String, String> map = XmlParser.parseUpdateXml("<update><url>http://u/a.apk</url><type>Update</type><vercode>3</vercode><other>x</other></update>");
        assertEquals("http://u/a.apk", map.get("url"));
        assertEquals("Update", map.get("type"));
        assertEquals("3", map.get("vercode"));
        assertEquals(3, map.size());
        assertNull(XmlParser.parseUpdateXml("<update>"));
    }

    @Test
    public void epgKeepsTheLastProgrammeOfEachChannel() {
        assertTrue(XmlParser.parseEpgXml("<tv><channel id=\"pb1\" name=\"One\">"
                + "<programme><start>08:00:00</start><title>First</title></programme>"
                + "<programme><date>d</date><start>09:00:00</start><stop>10:00:00</stop><title>Second</title></programme></channel>"
                + "<channel id=\"pb2\" name=\"Two\"><programme><start>07:30:00</start><title>Other</title></programme></channel></tv>"));
        ItemEpg epg = ChannelData.mapEpg.get("pb1");
        assertEquals("One", epg.name);
        assertEquals("09:00:00", epg.start);
        assertEquals("Second", epg.title);
        assertEquals("Other", ChannelData.mapEpg.get("pb2").title);
    }

    @Test
    public void historyPairsTimesAndNamesUnderTheDateKey() {
        Map<String, String> days = new TreeMap<>();
        Map<String, ArrayList<String>> programmes = new HashMap<>();
        assertTrue(XmlParser.parseHistoryXml("<list><item name=\"2026-12-10\" date=\"20261210\">"
                + "<prgItem><time>06:00</time><name>Early</name></prgItem><prgItem><time>12:00</time><name>Noon</name></prgItem></item>"
                + "<item name=\"2026-12-11\" date=\"20261211\"><prgItem><time>20:00</time><name>Film</name></prgItem></item></list>", days, programmes));
        assertEquals("2026-12-10", days.get("20261210"));
        assertEquals(Arrays.asList("06:00", "Early", "12:00", "Noon"), programmes.get("20261210"));
        assertEquals(Arrays.asList("20:00", "Film"), programmes.get("20261211"));
        assertFalse(XmlParser.parseHistoryXml("", days, programmes));
    }

    @Test
    public void todayIsKeyedByTheDayName() {
        Map<String, ArrayList<String>> today = XmlParser.parseTodayXml("<list><item name=\"2026-12-12\">"
                + "<prgItem><time>06:00</time><name>Early</name></prgItem></item></list>");
        assertEquals(Arrays.asList("06:00", "Early"), today.get("2026-12-12"));
        assertNull(XmlParser.parseTodayXml("<list>"));
    }
}
