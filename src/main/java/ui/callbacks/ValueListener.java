/*
 * Receives a named string value together with an integer type.
 */
package ui.callbacks;

public interface ValueListener {
    void onValue(String name, String value, int type);
}
