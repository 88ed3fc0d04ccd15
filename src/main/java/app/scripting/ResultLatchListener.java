/*
 * Scan callback that stores the scanned value in a shared holder and then counts down a latch, so
 * a thread waiting on the latch finds the value already set.
 */
package app.scripting;

import app.scan.ScanCallback;
import app.util.ValueHolder;

import java.util.concurrent.CountDownLatch;

public final class ResultLatchListener implements ScanCallback {
    private final ValueHolder result;
    private final CountDownLatch latch;

    @Override
    public final void onScanned(String value) {
        result.value = value;
        latch.countDown();
    }

    public ResultLatchListener(ValueHolder result, CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }
}
