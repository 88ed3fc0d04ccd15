/*
 * Reports whether an operation succeeded through one boolean callback.
 */
package app.ui.progress.callback;

public interface ResultCallback {
    void onResult(boolean success);
}
