/*
 * Connects one DownloadController's callbacks to the FileQueue. Start and progress go to
 * ProgressUtils, while success and failure both move the queue on to its next entry.
 */
package app.download.binary;

public class TransferListener implements DownloadListener2 {
    public final FileQueue queue;

    @Override
    public void onStart() {
        ProgressUtils.notifyListener(this);
    }

    @Override
    public void onSuccess(DownloadItem item) {
        this.queue.advance();
    }

    @Override
    public void onFailure(DownloadItem item) {
        this.queue.advance();
    }

    @Override
    public void onProgress(float progress, long downloadedBytes, long contentLength) {
        ProgressUtils.notifyProgress(this, progress, downloadedBytes, contentLength);
    }

    public TransferListener(FileQueue queue) {
        this.queue = queue;
    }
}
