/*
 * Receives the decoded text of a scan from QrScanner.
 */
package app.scan;

public interface ScanCallback {
    void onScanned(String contents);
}
