/*
 * Stand-in for mpv's MPVLib (is.xyz.mpv, a renderer that is not served here): no decoding or
 * drawing. It keeps the options and properties it is given, and reports to its observers what
 * mpv reports for the commands MpvPlayer sends: "loadfile" a playback restart (event 21), "stop"
 * an end of file (event 7).
 */
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPVLib {
    public static final int MPV_EVENT_END_FILE = 7;
    public static final int MPV_EVENT_PLAYBACK_RESTART = 21;

    private static final Map<String, String> options = new HashMap<>();
    private static final Map<String, Object> properties = new HashMap<>();
    private static final List<EventObserver> observers = new ArrayList<>();
    private static Surface surface;

    public static void create(Context context) {
        options.clear();
        properties.clear();
    }

    public static void init() {
    }

    public static void setOptionString(String name, String value) {
        options.put(name, value);
    }

    public static void setPropertyBoolean(String property, Boolean value) {
        properties.put(property, value);
        for (EventObserver observer : new ArrayList<>(observers)) {
            observer.eventProperty(property, value);
        }
    }

    public static Integer getPropertyInt(String property) {
        Object value = properties.get(property);
        return value instanceof Integer ? (Integer) value : null;
    }

    public static void command(String[] cmd) {
        if (cmd.length == 0)
            return;
        if ("loadfile".equals(cmd[0]) && cmd.length > 1) {
            properties.put("path", cmd[1]);
            properties.put("time-pos", 0);
            properties.put("percent-pos", 0);
            // Observers hear this at once on the caller's thread; real mpv reports events later
            // from its own event thread.
            notifyEvent(MPV_EVENT_PLAYBACK_RESTART);
        } else if ("stop".equals(cmd[0]) && properties.remove("path") != null) {
            properties.remove("time-pos");
            properties.remove("percent-pos");
            notifyEvent(MPV_EVENT_END_FILE);
        }
    }

    public static void attachSurface(Surface s) {
        surface = s;
    }

    public static void detachSurface() {
        surface = null;
    }

    public static void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public static void removeAllObserver() {
        observers.clear();
    }

    private static void notifyEvent(int eventId) {
        for (EventObserver observer : new ArrayList<>(observers)) {
            observer.event(eventId);
        }
    }
}
