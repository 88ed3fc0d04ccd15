/*
 * Callback that receives a single name string.
 */
package ui.callbacks;

public interface NameListener {
    void onName(String name);
}
