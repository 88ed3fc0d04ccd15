/*
 * Static helpers that accept a DownloadListener2 and progress figures; as written, neither method
 * acts on them.
 */
package app.download.binary;

public final class ProgressUtils {
    public static void notifyListener(final DownloadListener2 listener) {

    }

    public static void notifyProgress(final DownloadListener2 listener, final float percentage, final long down, final long contentLength) {

    }
}
