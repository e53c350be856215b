/*
 * Turns XML text from the server into app data: a category list, brief item rows saved through
 * SQLiteUtil for one page, and a single item detail with its play links. All three parsers go
 * through parseText. parseCategoryXml fills CoreData.mapCateType from category to type, and
 * parseItemBriefXml reads that map, so categories must be parsed first for brief rows to get a
 * type. Encrypted detail fields are Base64-decoded, DES-decrypted with DES_KEY and read as UTF-8.
 */
package com.prinolix.coredata;

import android.text.TextUtils;
import android.util.Base64;

import com.common.util.DESCoder;
import com.common.util.Log;
import com.prinolix.model.Category;
import com.prinolix.model.ItemDetail;
import com.prinolix.model.Link;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XmlParser {
    /**
     * Key for every DES decryption in parseItemDetailXml; getBytes() with no argument uses the
     * platform default charset.
     */
    private static final byte[] DES_KEY = "CHANGEME".getBytes();

    /**
     * 解析xml字符串，外部实体一律解析为空
     * @param xml xml字符串
     */
    private static Document parseText(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        // Every DTD or external entity reference is answered with an empty stream, so the parser
        // reads no outside content for it.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader.read(new StringReader(xml));
    }

    /**
     * 解析分类xml
     * @param xml xml字符串
     */
    public static List<Category> parseCategoryXml(String xml) {
        // Null or empty input gives null rather than an empty list, so callers need a null check.
        if (TextUtils.isEmpty(xml)) return null;
        List<Category> categories = new ArrayList<>(8);
        try {
            Document document = parseText(xml);
            Element element = document.getRootElement();
            // Only direct children named file become categories; other children are skipped.
            for (Iterator i = element.elementIterator(); i.hasNext();) {
                Element node = (Element)i.next();
                String tagName = node.getName();
                if ("file".equals(tagName)) {
                    Category category = new Category();
                    String name = node.elementTextTrim("name");
                    String url = node.elementTextTrim("url");
                    String type = node.elementTextTrim("type");
                    category.setName(name);
                    // The split keeps every path segment: for a url ending a/b/action/1.xml the
                    // second-to-last segment, action, becomes cate below.
                    String[] split = url.split("/");
                    // Builds a template from the url up to and including its last slash, then a %d
                    // format placeholder, then the extension from the last dot, so
                    // a/b/action/1.xml becomes a/b/action/%d.xml.
                    category.setUrl(url.substring(0, url.lastIndexOf('/')+1)+"%d"+url.substring(url.lastIndexOf(".")));
                    category.setType(type);
                    category.setCate(split[split.length-2]);
                    categories.add(category);
                    // parseItemBriefXml later gets only the cate from its root attribute and looks
                    // up the type stored here.
                    CoreData.mapCateType.put(category.getCate(), type);
                }
            }
            return categories;
        } catch (Exception e) {
            // Any failure, such as a missing url element, discards the whole list and returns
            // null, not the categories parsed so far.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析XML将最简介绍信息加入到数据库
     * @param xml xml字符串
     * @param pageno 页号
     * @param db 数据库
     */
    public static boolean parseItemBriefXml(String xml, int pageno, SQLiteUtil db) {
        if (TextUtils.isEmpty(xml)) return false;

        try {
            Document document = parseText(xml);
            Element element = document.getRootElement();
            // The root name attribute is the category key, matched against cate values stored by
            // parseCategoryXml.
            String cate = element.attributeValue("name");
            String type = CoreData.mapCateType.get(cate);
            for (Iterator i = element.elementIterator(); i.hasNext();) {
                Element node = (Element)i.next();
                String tagName = node.getName();
                if ("file".equals(tagName)) {
                    String name = node.elementTextTrim("name");
                    String img = node.elementTextTrim("img");
                    String url = node.elementTextTrim("url");
                    // Each file row is saved with the caller's pageno; rows saved before a later
                    // exception are not undone here.
                    db.saveMovie(type, cate, pageno, name, img, url);
                }
                else if ("page".equals(tagName)) {
                    // The page text is stored untrimmed under the category key.
                    String pages = node.getText();
                    CoreData.mapCatePage.put(cate, pages);
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解析影片详情xml
     * @param xml xml字符串
     */
    public static ItemDetail parseItemDetailXml(String xml) {
        if (TextUtils.isEmpty(xml)) return null;
        try {
            ItemDetail detail = new ItemDetail();
            Document document = parseText(xml);
            Element root = document.getRootElement();
            detail.setName(root.attributeValue("name"));
            for (Iterator i = root.elementIterator(); i.hasNext();) {
                Element node = (Element)i.next();
                String nodeName = node.getName();
                // Each file child writes the same detail fields, so with several file elements the
                // last one wins.
                if ("file".equals(nodeName)) {
                    detail.setTaskid(node.elementTextTrim("taskid"));
                    detail.setVtype(node.elementTextTrim("v_type"));
                    detail.setReleasedate(node.elementTextTrim("releasedate"));
                    detail.setActor(node.elementTextTrim("actor"));
                    detail.setDirector(node.elementTextTrim("director"));
                    detail.setCountry(node.elementTextTrim("country"));
                    detail.setDescription(node.elementTextTrim("description"));
                    String keyImg = node.elementTextTrim("Img");
                    // key keeps the encrypted Base64 text of Img, while img holds the decrypted
                    // value placed after BASE_URL and vod/pic/.
                    detail.setKey(keyImg);
                    String img = new String(DESCoder.decrypt(Base64.decode(keyImg, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
                    detail.setImg(CoreData.BASE_URL + "vod/pic/" + img);
                    detail.setLanguage(node.elementTextTrim("language"));
                    detail.setRating(node.elementTextTrim("rating"));
                    // listLinks is rebuilt for each file element and collects link entries from
                    // every links child.
                    Iterator<Element> links = node.elementIterator("links");
                    List<Link> listLinks = new ArrayList<>();
                    while (links.hasNext()) {
                        Element linksNode = links.next();
                        if ("links".equals(linksNode.getName())) {
                            Iterator<Element> elementIterator = linksNode.elementIterator("link");
                            while (elementIterator.hasNext()) {
                                Element linkNode = elementIterator.next();
                                Link link = new Link();
                                link.setServertype(linkNode.elementTextTrim("servertype"));
                                // filmid and the three server fields use the same Base64, DES and
                                // UTF-8 chain as Img; a bad value throws and the method returns
                                // null.
                                link.setFilmid(new String(DESCoder.decrypt(Base64.decode(linkNode.elementTextTrim("filmid"),
                                        Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8));
                                link.setFilmname(linkNode.elementTextTrim("filmname"));
                                link.setFormat(linkNode.elementTextTrim("format"));
                                link.setType(linkNode.elementTextTrim("type"));
                                link.setVodid(linkNode.elementTextTrim("vodid"));
                                link.setServer1(new String(DESCoder.decrypt(Base64.decode(linkNode.elementTextTrim("server1"),
                                        Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8));
                                link.setServer2(new String(DESCoder.decrypt(Base64.decode(linkNode.elementTextTrim("server2"),
                                        Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8));
                                link.setServer3(new String(DESCoder.decrypt(Base64.decode(linkNode.elementTextTrim("server3"),
                                        Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8));
                                link.setDuration(linkNode.elementTextTrim("duration"));
                                String width = linkNode.elementTextTrim("width");
                                // An empty width or height becomes 0; a non-numeric value throws
                                // NumberFormatException and the whole detail is discarded.
                                link.setWidth(width.isEmpty() ? 0 : Integer.parseInt(width));
                                String height = linkNode.elementTextTrim("height");
                                link.setHeight(height.isEmpty() ? 0 : Integer.parseInt(height));
                                listLinks.add(link);
                                Log.i(link.getServer1());
                            }
                        }
                    }
                    detail.setLinks(listLinks);
                }
            }
            return detail;
        } catch (Exception e) {
            // On any exception the partly filled detail is dropped and null is returned.
            e.printStackTrace();
        }

        return null;
    }
}
