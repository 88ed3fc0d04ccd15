/*
 * Callback that receives a single boolean flag value.
 */
package ui.callbacks;

public interface FlagListener {
    void onFlag(boolean flag);
}
