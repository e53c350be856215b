/*
 * Stand-in for mpv's EventObserver (is.xyz.mpv, the mpv player library for Android, which is not
 * served here): the callbacks that MpvPlayer overrides.
 */
package is.xyz.mpv;

public interface EventObserver {
    void eventProperty(String property);

    void eventProperty(String property, long value);

    void eventProperty(String property, boolean value);

    void eventProperty(String property, String value);

    void event(int eventId);
}
