/*
 * Declares no methods; implementing it adds only the type.
 */
package dnet;

public interface ITellPercent {
}
