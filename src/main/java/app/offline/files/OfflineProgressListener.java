package app.offline.files;

/**
 * Callback interface to inform about file synchronization progress.
 */
public interface OfflineProgressListener {
    void onProgress(int done, int total);
    void onDone();
}
