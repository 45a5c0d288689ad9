/*
 * Forwards BLE scan callbacks onto the transport's main handler, tagging each posted task with the
 * scanId this relay was created with.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public final class ScanCallbackRelay extends ScanCallback {

    public final Connection owner;

    public final int scanId;

    public ScanCallbackRelay(Connection owner, int scanId) {
        this.scanId = scanId;
        this.owner = owner;
    }

    @Override
    public void onScanFailed(final int scanError) {
        // Both callbacks only post, so failure and result handling happen on mainHandler's thread
        // rather than the scanner's callback thread.
        this.owner.mainHandler.post(new BluetoothFailureRunnable(this, this.scanId, scanError, 1));
    }

    @Override
    public void onScanResult(int callbackType, ScanResult scanUpdate) {
        this.owner.mainHandler.post(new MessageLoader(this, this.scanId, scanUpdate, 0));
    }
}
