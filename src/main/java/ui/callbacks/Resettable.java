/*
 * Callback for anything that can be reset on request.
 */
package ui.callbacks;

public interface Resettable {
    void reset();
}
