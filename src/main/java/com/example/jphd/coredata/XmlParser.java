/*
 * Turns XML strings from the server into app state with a DOM parser, and walks only the direct
 * children of the root element in each parse. The channel-list parse writes login and push
 * messages, service addresses, clock offset and decoder choice into static fields of ChannelData
 * and both CoreData classes. It also appends one Channel per video element to
 * ChannelData.listChannel and ChannelData.mapCategory. The EPG parse fills ChannelData.mapEpg, and
 * the history parse fills two maps the caller passes in. The today, update and notify parses
 * return their results instead. Each method stands alone and needs no call order; this class never
 * clears the shared collections it adds to.
 */
package com.example.jphd.coredata;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.common.util.DESCoder;
import com.common.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Has only static methods and holds no per-instance state, so callers use it without creating an
 * instance.
 */
public class XmlParser {

    /**
     * DES key bytes from the platform default charset, passed to DESCoder.decrypt for every
     * encrypted field of a video element.
     */
    private static final byte[] DES_KEY = "CHANGEME".getBytes();

    /**
     * Returns false only when the input is empty or the DOM parse fails. Any other root element,
     * including an unknown one, still returns true even if nothing was stored.
     */
    public static boolean parseChannelListXml(String xmlData) {
        if (TextUtils.isEmpty(xmlData)) {
            return false;
        }
        // getBytes() encodes with the platform default charset. The parser then reads those bytes,
        // guided by any encoding named in the XML declaration.
        InputStream inStream = new ByteArrayInputStream(xmlData.getBytes());
        Document document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Each call builds a new factory and builder, so nothing parser-related is shared
            // between calls or threads here.
            document = builder.parse(inStream);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
            return false;
        }
        Element dataEle = document.getDocumentElement();
        // A root named message carries only a login message, and its whole text content becomes
        // ChannelData.loginMessage.
        if (dataEle.getNodeName().equals("message")) {
            ChannelData.loginMessage = dataEle.getTextContent();
        } else if (dataEle.getNodeName().equals("videolist")) {
            // Only the very first child is tested for ret. A whitespace text node before it has
            // the name #text, so such input goes to the full list branch instead.
            Node node = dataEle.getFirstChild();
            if (node.getNodeName().equals("ret")) {
                Node child = node.getFirstChild();
                // Inside ret, only a first child named message is read into
                // ChannelData.pushMessage; anything else under ret is ignored.
                if (child.getNodeName().equals("message")) {
                    ChannelData.pushMessage = child.getTextContent();
                }
            } else {
                // Every direct child of videolist is handled by name. Unknown names fall through
                // the switch, and a repeated name overwrites the earlier value, except video,
                // which adds one more channel each time.
                NodeList nodeList = dataEle.getChildNodes();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node child = nodeList.item(i);
                    switch (child.getNodeName()) {
                        case "auth_addr":
                            CoreData.AUTH_URL = child.getTextContent();
                            Log.i(CoreData.AUTH_URL);
                            break;
                        case "timeshift_addr":
                            CoreData.TODAY_URL = child.getTextContent();
                            break;
                        case "playback_addr":
                            CoreData.HISTORY_URL = child.getTextContent();
                            break;
                        case "allepg_addr":
                            CoreData.EPG_URL = child.getTextContent();
                            break;
                        case "forecast_addr":
                            CoreData.FUTURE_URL = child.getTextContent();
                            break;
                        case "notify_addr":
                            CoreData.NOTIFY_URL = child.getTextContent();
                            break;
                        case "upgradelist_addr":
                            CoreData.UPDATE_URL = child.getTextContent();
                            break;
                        case "vodxml_addr":
                            // The VOD addresses go to the CoreData in the other package, not to
                            // the CoreData of this package.
                            com.prinolix.coredata.CoreData.VODXML_URL = child.getTextContent();
                            break;
                        case "vodroot_addr":
                            com.prinolix.coredata.CoreData.VODROOT_URL = child.getTextContent();
                            // Keep everything up to and including the first '/' after the scheme part
                            com.prinolix.coredata.CoreData.BASE_URL = com.prinolix.coredata.CoreData.VODROOT_URL.substring(0,
                                    com.prinolix.coredata.CoreData.VODROOT_URL.indexOf('/', com.prinolix.coredata.CoreData.VODROOT_URL.indexOf("://") + 3) + 1);
                            break;
                        case "vodpic_addr":
                            com.prinolix.coredata.CoreData.VODPIC_URL = child.getTextContent();
                            break;
                        case "vodsearch_addr":
                            com.prinolix.coredata.CoreData.SEARCH_URL = child.getTextContent();
                            break;
                        case "push":
                            ChannelData.pushMessage = child.getTextContent();
                            break;
                        case "contact":
                            ChannelData.contact = child.getTextContent();
                            break;
                        case "time":
                            ChannelData.expiredTime = child.getTextContent();
                            break;
                        // For example, a text of "100" gives (100 + SECONDS_NINE_HOURS) * 1000
                        // minus the current millis. Non-numeric text makes parseInt throw a
                        // NumberFormatException, which this method does not catch.
                        case "timestamp":
                            // Offset in milliseconds between the shifted server time and the local clock
                            CoreData.timeDiff = (Integer.parseInt(child.getTextContent()) +
                                    CoreData.SECONDS_NINE_HOURS) * 1000L - System.currentTimeMillis();
                            break;
                        // The same parseInt failure applies here. The value is then clamped so
                        // later code only sees 0 to 4.
                        case "decode":
                            CoreData.serverDecodeIndex = Integer.parseInt(child.getTextContent());
                            // Any value outside 0..4, for example 7 or -1, is replaced by 1.
                            if ((CoreData.serverDecodeIndex < 0) || CoreData.serverDecodeIndex > 4)
                                CoreData.serverDecodeIndex = 1;

                            // Below Lollipop, indices 1 and 2 are lowered to 0, so a server value
                            // of 2 on such a device ends up as 0. The check runs after the clamp,
                            // so a clamped 7 also ends up as 0 there.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (CoreData.serverDecodeIndex == 1 || CoreData.serverDecodeIndex == 2))
                                CoreData.serverDecodeIndex = 0;

                            // The final index is mirrored into the other package's CoreData, so
                            // both classes agree after this step.
                            com.prinolix.coredata.CoreData.serverDecodeIndex = CoreData.serverDecodeIndex;
                            Log.i("server decode " + CoreData.serverDecodeIndex);
                            break;
                        case "master":
                            CoreData.master = child.getTextContent();
                            break;
                        case "fake_option_addr":
                            CoreData.FAKE_OPTION_URL = child.getTextContent();
                            break;
                        // Builds one Channel from the video element's children. Unknown child
                        // names are skipped, and a repeated child overwrites the earlier value.
                        case "video":
                            NodeList channelList = child.getChildNodes();
                            Channel channel = new Channel();
                            // Stays the empty string when no sync child exists, so such channels
                            // are grouped under the "" key.
                            String category = "";
                            for (int k = 0; k < channelList.getLength(); k++) {
                                Node child2 = channelList.item(k);
                                String name = child2.getNodeName();
                                String value = child2.getTextContent();
                                switch (name) {
                                    case "videoid":
                                        channel.videoId = value;
                                        break;
                                    case "videoname":
                                        channel.videoName = value;
                                        break;
                                    // The url, epg, epgurl, link and playbackurl fields each go
                                    // through Base64 decoding, then DES decryption with DES_KEY,
                                    // then a UTF-8 string. If any step throws, only that field
                                    // stays unset and parsing goes on.
                                    case "url":
                                        try {
                                            value = new String(DESCoder.decrypt(Base64.decode(value, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
                                            channel.url = value;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "epg":
                                        try {
                                            value = new String(DESCoder.decrypt(Base64.decode(value, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
                                            channel.epg = value;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "epgurl":
                                        try {
                                            value = new String(DESCoder.decrypt(Base64.decode(value, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
                                            channel.epgUrl = value;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "sync":
                                        category = value;
                                        channel.category = category;
                                        break;
                                    case "link":
                                        try {
                                            value = new String(DESCoder.decrypt(Base64.decode(value, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
                                            channel.link = value;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "playbackurl":
                                        try {
                                            value = new String(DESCoder.decrypt(Base64.decode(value, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
                                            channel.playbackUrl = value;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }

                            // Creates the category list the first time a category is seen. Later
                            // channels of the same category share that list.
                            if (!ChannelData.mapCategory.containsKey(category)) {
                                ChannelData.mapCategory.put(category, new ArrayList<>());
                            }
                            ArrayList<Channel> channelArrayList = ChannelData.mapCategory.get(category);
                            // The channel's index is its position in its category list, taken
                            // before the add. The first channel of "news" gets 0 and the second
                            // gets 1.
                            channel.indexInCategory = channelArrayList.size();
                            channelArrayList.add(channel);
                            // The same Channel object is also added to the flat list, so both
                            // collections refer to one instance.
                            ChannelData.listChannel.add(channel);
                            break;
                    }
                }
            }
        }
        // A failure to close is only logged. The method still reports success, because the data
        // has already been stored.
        try {
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns false on empty input or a parse failure, and true otherwise, even when no channel
     * element is found.
     */
    public static boolean parseEpgXml(String xmlData) {
        if (TextUtils.isEmpty(xmlData))
            return false;
        InputStream inStream = new ByteArrayInputStream(xmlData.getBytes());
        Document document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(inStream);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
            return false;
        }
        Element dataEle = document.getDocumentElement();
        NodeList nodeList = dataEle.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            if (child.getNodeName().equals("channel")) {
                // One ItemEpg per channel element, with id and name read from its attributes.
                // getAttribute gives "" for a missing attribute.
                ItemEpg itemEpg = new ItemEpg();
                Element element = (Element)child;
                itemEpg.id = element.getAttribute("id");
                itemEpg.name = element.getAttribute("name");
                NodeList epglist = child.getChildNodes();
                for (int j = 0; j < epglist.getLength(); j++) {
                    // Every programme element writes its date, start, stop and title into the same
                    // ItemEpg. With two programmes, the object ends up holding the second one's
                    // values.
                    if (epglist.item(j).getNodeName().equals("programme")) {
                        NodeList programme = epglist.item(j).getChildNodes();
                        for (int k = 0; k < programme.getLength(); k++) {
                            Node child2 = programme.item(k);
                            String name = child2.getNodeName();
                            String value = child2.getTextContent();
                            switch (name) {
                                case "date":
                                    itemEpg.date = value;
                                    break;
                                case "start":
                                    itemEpg.start = value;
                                    break;
                                case "stop":
                                    itemEpg.stop = value;
                                    break;
                                case "title":
                                    itemEpg.title = value;
                                    break;
                            }
                        }
                        // Put runs once per programme under the same id, so the map holds this
                        // channel's single ItemEpg. A later channel with the same id replaces it.
                        ChannelData.mapEpg.put(itemEpg.id, itemEpg);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fills the two maps passed in rather than returning data. It returns false only on empty
     * input or a parse failure.
     */
    public static boolean parseHistoryXml(String xmlData, Map<String, String> dayList,
                                       Map<String, ArrayList<String>> historyMap) {
        if (TextUtils.isEmpty(xmlData)) {
            return false;
        }
        InputStream inStream = new ByteArrayInputStream(xmlData.getBytes());
        Document document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(inStream);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        }
        Element dataEle = document.getDocumentElement();
        NodeList nodeTree = dataEle.getChildNodes();
        for (int i = 0; i < nodeTree.getLength(); i++) {
            Node itemNode =  nodeTree.item(i);
            if (itemNode.getNodeName().equals("item")) {
                Element item = (Element) itemNode;
                // The local named date takes the name attribute and key takes the date attribute.
                // dayList then maps the date attribute to the name attribute.
                String date = item.getAttribute("name");
                String key = item.getAttribute("date");
                dayList.put(key, date);
                // Creates the list for every item, even one with no prgItem children, so such days
                // appear with an empty list. An existing list is kept and added to.
                if (!historyMap.containsKey(key)) {
                    historyMap.put(key, new ArrayList<>());
                }
                NodeList itemNodes = itemNode.getChildNodes();
                // These values live across the prgItems of one item. A prgItem without time or
                // name reuses the previous prgItem's value, or null for the first.
                String videoName = null;
                String videoDate = null;
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    if (itemNodes.item(j).getNodeName().equals("prgItem")) {
                        NodeList childNodes = itemNodes.item(j).getChildNodes();
                        for (int k = 0; k < childNodes.getLength(); k++) {
                            Node node = childNodes.item(k);
                            String nodeName = node.getNodeName();
                            String node_value = node.getTextContent();
                            if (nodeName.equals("time")) {
                                videoDate = node_value;
                            } else if (nodeName.equals("name")) {
                                videoName = node_value;
                            }
                        }
                        // Each prgItem adds two entries in a fixed order, time then name. A list
                        // of ["10:00","News","11:00","Film"] therefore holds two programmes.
                        ArrayList<String> list = historyMap.get(key);
                        list.add(videoDate);
                        list.add(videoName);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns null on empty input or a parse failure, and an empty map when the root has no item
     * children.
     */
    public static Map<String, ArrayList<String>> parseTodayXml(String xmlData) {
        if (TextUtils.isEmpty(xmlData)) {
            return null;
        }
        InputStream inStream = new ByteArrayInputStream(xmlData.getBytes());
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(inStream);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            return null;
        }
        // A TreeMap keeps days in natural string order of their name attribute. "2" sorts after
        // "10", because the keys are compared as strings.
        Map<String, ArrayList<String>> dayMap = new TreeMap<>();
        Element dataEle = document.getDocumentElement();
        NodeList nodeTree = dataEle.getChildNodes();
        for (int i = 0; i < nodeTree.getLength(); i++) {
            Node itemNode =  nodeTree.item(i);
            if (itemNode.getNodeName().equals("item")) {
                Element item = (Element) itemNode;
                String key = item.getAttribute("name");
                NodeList itemNodes = itemNode.getChildNodes();
                // As in the history parse, time and name carry over between prgItems of the same
                // item and start as null.
                String videoName = null;
                String videoDate = null;
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    if (itemNodes.item(j).getNodeName().equals("prgItem")) {
                        NodeList childNodes = itemNodes.item(j).getChildNodes();
                        for (int k = 0; k < childNodes.getLength(); k++) {
                            Node node = childNodes.item(k);
                            String nodeName = node.getNodeName();
                            String node_value = node.getTextContent();
                            if (nodeName.equals("time")) {
                                videoDate = node_value;
                            } else if (nodeName.equals("name")) {
                                videoName = node_value;
                            }
                        }
                        // Unlike the history parse, a day's key is created only when it has at
                        // least one prgItem. Items that share a name attribute add to one list.
                        if (!dayMap.containsKey(key)) {
                            dayMap.put(key, new ArrayList<>());
                        }
                        ArrayList<String> list = dayMap.get(key);
                        list.add(videoDate);
                        list.add(videoName);
                    }
                }
            }
        }
        return dayMap;
    }

    /**
     * Returns null on empty input or a parse failure, and otherwise a map that may be empty.
     */
    public static Map<String, String> parseUpdateXml(String xmlData) {
        Map<String, String> map = null;
        if (TextUtils.isEmpty(xmlData))
            return map;

        InputStream inStream = new ByteArrayInputStream(xmlData.getBytes());
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(inStream);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            return map;
        }

        map = new HashMap<>();
        Element dataEle = document.getDocumentElement();
        NodeList nodeTree = dataEle.getChildNodes();
        for (int i = 0; i < nodeTree.getLength(); i++) {
            Node node =  nodeTree.item(i);
            String nodeName = node.getNodeName();
            // Only these four direct children are copied, keyed by their element name. A repeated
            // element overwrites the earlier one.
            switch (nodeName) {
                case "url":
                    map.put("url", node.getTextContent());
                    break;
                case "type":
                    map.put("type", node.getTextContent());
                    break;
                case "vercode":
                    map.put("vercode", node.getTextContent());
                    break;
                case "message":
                    map.put("message", node.getTextContent());
                    break;
            }
        }
        return map;
    }

    /**
     * Returns null on empty input or a parse failure.
     */
    public static String parseNotifyXml(String xmlData) {
        if (TextUtils.isEmpty(xmlData))
            return null;
        InputStream inStream = new ByteArrayInputStream(xmlData.getBytes());
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(inStream);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            return null;
        }
        Element dataEle = document.getDocumentElement();
        // getTextContent joins the text of all descendants of the root, so nested elements give
        // their text without tags.
        return dataEle.getTextContent();
    }
}
