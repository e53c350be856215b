/*
 * Wraps a local SQLite database with three tables keyed by the img column: movie caches catalog
 * entries by category and page, recent keeps viewing history stamped with a last-access time, and
 * info keeps each title's playback duration and episode progress. The img and url columns hold
 * Base64 text of values encrypted with DESCoder. Readers decode them with DES_KEY and prefix
 * CoreData.BASE_URL to build image and playlist URLs, while the stored img string itself serves as
 * the item's key. Because img is the primary key of every table, writers come in insert and update
 * pairs, and callers use the exist methods to choose between them, since a second insert for the
 * same img fails.
 */
package com.prinolix.coredata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.common.util.DESCoder;
import com.prinolix.model.ItemBrief;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLiteUtil extends SQLiteOpenHelper {
    private final static String DB_NAME = "perfectvod";
    /**
     * Raising this number runs onUpgrade on existing installs, which drops all three tables.
     */
    private final static int DB_VERSION = 4;
    /**
     * The one key shared by saveRecent's encryption and every reader's decryption, so stored
     * values only decode with this same key.
     */
    private final static byte[] DES_KEY = "CHANGEME".getBytes();

    public SQLiteUtil(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // img is the primary key here and in the other two tables, so each title has at most one
        // row per table.
        String sql = "create table movie(type varchar(100), category varchar(100), page varchar(100), name varchar(100), img varchar(100) primary key, url varchar(100))";
        db.execSQL(sql);

        sql = "create table recent(type varchar(100), category varchar(100), name varchar(100), img varchar(100) primary key, url varchar(100), lastaccess datetime)";
        db.execSQL(sql);

        sql = "create table info(img varchar(100) primary key, duration int(8), duration_watched int(8), duration_remain int(8), " +
                "episode int(8), episode_watched int(8), episode_updated int(8))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade discards all cached catalog, history and progress data and recreates the
        // tables empty.
        String sql = "drop table if exists movie";
        db.execSQL(sql);

        sql = "drop table if exists recent";
        db.execSQL(sql);

        sql = "drop table if exists info";
        db.execSQL(sql);

        onCreate(db);
    }

    public void deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties only the movie cache; recent and info rows stay.
        String sql = "delete from movie";
        db.execSQL(sql);
    }

    public void saveMovie(String type, String cate, int page, String name, String img, String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The column list puts name before page, and bindArgs follow the same order, so each value
        // lands in its named column; img and url are expected already encoded, since the readers
        // decode them.
        String sql = "insert into movie(type, category, name, page, img, url) values(?,?,?,?,?,?)";
        Object[] bindArgs = {type, cate, name, page, img, url};
        db.execSQL(sql, bindArgs);
    }

    @SuppressLint("Range")
    public List<ItemBrief> selectMovieByCateAndPage(String category, int page) {
        List<ItemBrief> list = new ArrayList<>(8);

        SQLiteDatabase db = this.getReadableDatabase();
        // The page is bound as text because rawQuery only takes string arguments.
        String sql = "select name, img, url, type from movie where category = ? and page = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {category, String.valueOf(page)});
        while (cursor.moveToNext()) {
            ItemBrief item = new ItemBrief();
            item.setCate(category);

            String name = cursor.getString(cursor.getColumnIndex("name"));
            item.setName(name);

            String img = cursor.getString(cursor.getColumnIndex("img"));
            // The key keeps the stored, still-encoded img, which is what selectMovieByImg and the
            // recent and info methods look up by.
            item.setKey(img);
            try {
                // If decoding or decryption throws, img keeps the raw stored value, and the local
                // image and picture URL are built from that instead.
                img = new String(DESCoder.decrypt(Base64.decode(img, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.setLocalImg(img);
            // E.g. a decrypted img of "a.jpg" gives BASE_URL + "vod/pic/a.jpg", while the local
            // image path is just "a.jpg".
            item.setImg(CoreData.BASE_URL + "vod/pic/" + img);

            String url = cursor.getString(cursor.getColumnIndex("url"));
            try {
                // If this throws, url stays the raw stored text without the BASE_URL prefix.
                url = CoreData.BASE_URL + "vod/xml2/" + new String(DESCoder.decrypt(Base64.decode(url, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.setUrl(url);

            String type = cursor.getString(cursor.getColumnIndex("type"));
            item.setType(type);

            list.add(item);
        }
        cursor.close();
        return list;
    }

    @SuppressLint("Range")
    public ItemBrief selectMovieByImg(String img) {
        // Returns an ItemBrief even when no row matches, with its fields left unset; the primary
        // key means the loop runs at most once.
        ItemBrief item = new ItemBrief();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select category, name, url, type from movie where img = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {img});
        while (cursor.moveToNext()) {
            String cate = cursor.getString(cursor.getColumnIndex("category"));
            item.setCate(cate);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            item.setName(name);
            item.setKey(img);
            try {
                // The argument is both the lookup key and the source of the picture URL, so it is
                // decrypted here rather than read back from the row; this method sets no local
                // image.
                img = CoreData.BASE_URL + "vod/pic/" + new String(DESCoder.decrypt(Base64.decode(img, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.setImg(img);
            String url = cursor.getString(cursor.getColumnIndex("url"));
            try {
                url = CoreData.BASE_URL + "vod/xml2/" + new String(DESCoder.decrypt(Base64.decode(url, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.setUrl(url);
            String type = cursor.getString(cursor.getColumnIndex("type"));
            item.setType(type);
        }
        cursor.close();
        return item;
    }

    public int getRecentPages() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select img from recent";
        Cursor cursor = db.rawQuery(sql, new String[]{ });
        int count = cursor.getCount();
        cursor.close();
        // Ceiling of count / 10: 0 rows give 0 pages, 10 give 1 and 11 give 2.
        return (count + 9) / 10;
    }

    @SuppressLint("Range")
    public List<ItemBrief> selectRecentMovie(int page) {
        List<ItemBrief> list = new ArrayList<>(50);

        SQLiteDatabase db = this.getReadableDatabase();
        // Newest first, skipping page * 10 rows and taking up to 50, e.g. page 2 starts at row 20.
        String sql = "select lastaccess, name, img, url, type from recent order by lastaccess desc limit " + page * 10 + ",50";
        Cursor cursor = db.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            String lastAccess = cursor.getString(cursor.getColumnIndex("lastaccess"));
            // Rows without a last-access time are left out, so the list can be shorter than the
            // rows fetched.
            if (lastAccess == null || lastAccess.equals(""))
                continue;
            ItemBrief item = new ItemBrief();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            item.setName(name);
            String img = cursor.getString(cursor.getColumnIndex("img"));
            item.setKey(img);
            try {
                img = new String(DESCoder.decrypt(Base64.decode(img, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.setLocalImg(img);
            item.setImg(CoreData.BASE_URL + "vod/pic/" + img);

            String url = cursor.getString(cursor.getColumnIndex("url"));
            try {
                // Unlike the movie queries, the decrypted url is used as it is with no BASE_URL
                // prefix, matching saveRecent, which encrypts the url it is given.
                url = new String(DESCoder.decrypt(Base64.decode(url, Base64.DEFAULT), DES_KEY), StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            item.setUrl(url);
            String type = cursor.getString(cursor.getColumnIndex("type"));
            item.setType(type);
            list.add(item);
        }
        cursor.close();
        return list;
    }
    
    @SuppressLint("Range")
    public JSONArray recentMovie2JSONArray() {
        JSONArray jArr = new JSONArray();
        SQLiteDatabase db = this.getReadableDatabase();
        // Exports the 30 newest history rows with img and url still in their stored encoded form,
        // skipping rows without a last-access time.
        String sql = "select lastaccess, name, img, url, type from recent order by lastaccess desc limit 30";
        Cursor cursor = db.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            String lastAccess = cursor.getString(cursor.getColumnIndex("lastaccess"));
            if (lastAccess == null || lastAccess.equals(""))
                continue;
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String img = cursor.getString(cursor.getColumnIndex("img"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String type = cursor.getString(cursor.getColumnIndex("type"));

            Map<String, String> map = new HashMap<>();
            map.put("name", name);
            map.put("img", img);
            map.put("url", url);
            map.put("type", type);
            JSONObject json = new JSONObject(map);
            jArr.put(json);
        }
        cursor.close();
        return jArr;
    }

    @SuppressLint("Range")
    public int[] getDurationByImg(String img) {
        // Stays all zeros when no info row exists for img.
        int[] r = new int[3];       // {duration, duration_watched, duration_remain}

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select duration, duration_watched, duration_remain from info where img = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {img});
        while (cursor.moveToNext()) {
            r[0] = cursor.getInt(cursor.getColumnIndex("duration"));
            r[1] = cursor.getInt(cursor.getColumnIndex("duration_watched"));
            r[2] = cursor.getInt(cursor.getColumnIndex("duration_remain"));
        }
        cursor.close();
        return r;
    }

    @SuppressLint("Range")
    public int[] getEpisodeByImg(String img) {
        int[] r = new int[3];       // {episode, episode_watched, episode_updated}
        // Defaults every field to 1 when no info row exists for img.
        r[0] = 1;
        r[1] = 1;
        r[2] = 1;

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select episode, episode_watched, episode_updated from info where img = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {img});
        while (cursor.moveToNext()) {
            r[0] = cursor.getInt(cursor.getColumnIndex("episode"));
            r[1] = cursor.getInt(cursor.getColumnIndex("episode_watched"));
            r[2] = cursor.getInt(cursor.getColumnIndex("episode_updated"));
        }
        cursor.close();
        return r;
    }

    @SuppressLint("Range")
    public boolean existRecentByImg(String img) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select img from recent where img = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {img});
        // img is the primary key, so the count is 0 or 1.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public void saveRecent(String type, String name, String img, String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // If encryption throws, the plain url is stored instead; img is stored as passed, with
            // no encoding here.
            url = new String(Base64.encode(DESCoder.encrypt(url.getBytes(), DES_KEY), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // datetime('now') stamps the row with the current UTC time, which drives the newest-first
        // order of the recent readers.
        String sql = "insert into recent(type, name, img, url, lastaccess) values(?,?,?,?,datetime('now'))";
        Object[] bindArgs = {type, name, img, url};
        db.execSQL(sql, bindArgs);
    }

    public void updateLastAccessByImg(String img) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "update recent set lastaccess=datetime('now') where img=?";
        // Refreshing the time moves an existing entry to the front of the recent lists without
        // adding a row.
        db.execSQL(sql, new Object[] {img});
    }

    public void deleteRecentByImg(String img) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "delete from recent where img=?";
        db.execSQL(sql, new Object[] {img});
    }

    public void deleteAllRecent() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "delete from recent";
        db.execSQL(sql);
    }

    @SuppressLint("Range")
    public boolean existInfoByImg(String img) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select img from info where img = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {img});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public void saveDuration(String img, int totalDuration, int watchedDuration, int remainDuration) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Inserts a new info row with the episode columns left null; an img that already has a row
        // needs updateDurationByImg instead.
        String sql = "insert into info(img, duration, duration_watched, duration_remain) values(?,?,?,?)";
        Object[] bindArgs = {img, totalDuration, watchedDuration, remainDuration};
        db.execSQL(sql, bindArgs);
    }

    public void updateDurationByImg(String img, int totalDuration, int watchedDuration, int remainDuration) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "update info set duration=?, duration_watched=?, duration_remain=? where img=?";
        Object[] bindArgs = {totalDuration, watchedDuration, remainDuration, img};
        db.execSQL(sql, bindArgs);
    }

    public void saveEpisodeUpdated(String img, int episodeUpdated) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Creates the info row with only episode_updated set; the duration and episode_watched
        // columns stay null until they are updated.
        String sql = "insert into info(img, episode_updated) values(?,?)";
        Object[] bindArgs = {img, episodeUpdated};
        db.execSQL(sql, bindArgs);
    }

    public void updateEpisodeUpdatedByImg(String img, int episodeUpdated) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "update info set episode_updated=? where img=?";
        Object[] bindArgs = {episodeUpdated, img};
        db.execSQL(sql, bindArgs);
    }

    public void saveEpisodeWatched(String img, int episodeWatched) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Like saveEpisodeUpdated, but sets only episode_watched; a row that already exists needs
        // updateEpisodeWatchedByImg.
        String sql = "insert into info(img, episode_watched) values(?,?)";
        Object[] bindArgs = {img, episodeWatched};
        db.execSQL(sql, bindArgs);
    }

    public void updateEpisodeWatchedByImg(String img, int episodeWatched) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "update info set episode_watched=? where img=?";
        Object[] bindArgs = {episodeWatched, img};
        db.execSQL(sql, bindArgs);
    }
}
