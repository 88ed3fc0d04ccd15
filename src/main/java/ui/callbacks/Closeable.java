/*
 * Callback for anything that can be closed on request.
 */
package ui.callbacks;

public interface Closeable {
    void close();
}
