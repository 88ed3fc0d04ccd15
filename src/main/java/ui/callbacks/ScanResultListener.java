/*
 * Callback that receives the IntentResult of a ZXing barcode scan.
 */
package ui.callbacks;

import com.google.zxing.integration.android.IntentResult;

public interface ScanResultListener {
    void onScanResult(IntentResult scanResult);
}
