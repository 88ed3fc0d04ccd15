/*
 * Callbacks a DownloadController reports to: start, progress, then success or failure.
 */
package app.download.binary;

public interface DownloadListener2 {
    void onStart();
    void onProgress(float percentage, long down, long contentLength);
    void onSuccess(DownloadItem item);
    void onFailure(DownloadItem item);
}
