/*
 * Reports progress as a fraction with current and total units, and completion.
 */
package ui.callbacks;

public interface ProgressListener {
    void onProgress(float fraction, long currentUnits, long totalUnits);
    void onDone();
}
