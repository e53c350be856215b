/*
 * Process-wide static state shared across the app: server URLs, category maps, the database
 * helper, account fields and decode indexes, plus two helpers that format play time and check an
 * image file.
 */
package com.prinolix.coredata;

import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public class CoreData {
    public static String BASE_URL;
    public static String VODROOT_URL;
    public static String VODPIC_URL;
    public static String VODXML_URL;
    public static String ROOT_CONTENT;
    public static String SEARCH_URL;
    public static final Map<String, String> mapCateType = new HashMap<>();
    public static final Map<String, String> mapCatePage = new HashMap<>();
    public static SQLiteUtil sqliteUtil;
    public static String g_account = "";
    public static String g_password = "";
    public static String g_mac = "";
    public static long activatedTime = 0;
    public static int decodeIndex = -1;
    public static int serverDecodeIndex = -1;

    /**
     * Turns seconds into H:MM:SS with the hour unpadded, e.g. 3725 gives hour 1, minute 2 and
     * second 5, and returns "1:02:05".
     */
    public static String formatTime(int startTime) {
        int minute = startTime / 60;
        int hour = minute / 60;
        int second = startTime % 60;
        minute %= 60;
        return hour + ":" + (minute < 10 ? "0" : "") + minute + ":" + (second >= 10 ? "" : "0") + second;
    }

    public static boolean isPictureValid(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read, so no pixel memory is allocated; a failed decode leaves
        // outWidth and outHeight at -1, which makes the method return false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return !options.mCancel && options.outWidth != -1 && options.outHeight != -1;
    }
}
