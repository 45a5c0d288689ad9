/*
 * Passes the result of starting a Bluetooth LE advertisement to the owning transport. Each outcome
 * is posted to the transport's main handler, tagged with the request id, so the result is handled
 * on that handler's thread.
 */
package unnamed;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class AdvertiseResultCallback extends AdvertiseCallback {
    public final int requestId;
    public final Connection owner;

    public AdvertiseResultCallback(Connection transport, int requestId) {
        this.requestId = requestId;
        owner = transport;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        // Only posts work here; the error code is handled later, when the handler runs
        // BluetoothFailureRunnable.
        owner.mainHandler.post(new BluetoothFailureRunnable(
                this,
                requestId,
                errorCode,
                0));
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        owner.mainHandler.post(new AdvertiseStartRunnable(
                this,
                requestId,
                0));
    }
}
