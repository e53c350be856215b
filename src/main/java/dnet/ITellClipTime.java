/*
 * Callback that receives one int clip time from its caller.
 */
package dnet;

public interface ITellClipTime {
    void tellClipTime(int clipTime);
}
