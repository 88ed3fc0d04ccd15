/*
 * Callback that reports a single integer count on request.
 */
package ui.callbacks;

public interface Countable {
    int count();
}
