/*
 * Global static settings and session state: credentials, service URLs, decoder choice, clock
 * offset and shared date formats.
 */
package com.example.jphd.coredata;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CoreData {

    public static String g_account = "";
    public static String g_password = "";
    public static String g_mac = "";

    public static String EPG_URL;
    public static String TODAY_URL;
    public static String FUTURE_URL;
    public static String HISTORY_URL;
    public static String FAKE_OPTION_URL;

    public static String NOTIFY_URL;                         //通知地址
    public static String UPDATE_URL;                         //更新地址

    public static String AUTH_URL;

    /**
     * Decoder names; an index of -1 means none has been chosen yet.
     */
    public static final String[] DECODES = {"sys", "mpv", "mpv", "vlc", "exo"};
    public static int decodeIndex = -1;
    public static int serverDecodeIndex = -1;

    public static String master = "127.0.0.1:6000";

    /**
     * Milliseconds added to System.currentTimeMillis when deciding whether a schedule entry has
     * started.
     */
    public static long timeDiff = 0;

    public static final int END_TIME = Integer.MAX_VALUE;
    public static final int FUTURE_TIME = 2115947647;

    /**
     * Shared SimpleDateFormat instances are not thread-safe, so concurrent use needs outside
     * coordination.
     */
    public static SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
    /**
     * No separator between date and time, so callers concatenate a date string and an "HH:mm"
     * time.
     */
    public static SimpleDateFormat sdfZero = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.ENGLISH);

    public static final int LINE_NUM = 3;
    public static int lineIndex = 0;

    public static long activatedTime;

    /**
     * Nine hours expressed in seconds: 9 × 3600.
     */
    public static int SECONDS_NINE_HOURS = 32400;

    public static float fontSize = 1.0f;

    public CoreData()
    {

    }
}
