/*
 * Callback interface whose single method receives an int err result.
 */
package dnet;

public interface ITellFinish {
    void tellFinish(int err);
}
