/*
 * Callback that receives an int message type from its caller.
 */
package dnet;

public interface ITellMessage {
    void tellMessage(int type);
}
