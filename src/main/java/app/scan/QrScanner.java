/*
 * Starts a ZXing scan from a RootViewActivity and forwards the scanned text to a ScanCallback.
 * startScan registers this object as the activity's barcode result handler, so the activity must
 * pass the scan result to onScanResult.
 */
package app.scan;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.RootViewActivity;

import ui.callbacks.ScanResultListener;

public class QrScanner implements ScanResultListener {
    public ScanCallback callback;

    public QrScanner() {
    }

    public void startScan(final RootViewActivity activity, ScanCallback callback) {
        // Without a callback, no scan is started.
        if (callback == null) return;

        this.callback = callback;
        activity.barcodeResultHandler = this;
        IntentIntegrator integrator = new IntentIntegrator(activity);

        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    public void onScanResult(IntentResult result) {
        result.getContents();
        if (this.callback != null) {
            this.callback.onScanned(result.getContents());
        }
    }
}
