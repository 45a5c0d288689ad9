/*
 * Runnable that delivers an advertise or scan start failure to the owning Connection, with mode
 * 0 for advertising and any other mode for scanning. id is compared with the transport generation,
 * so failures from a replaced callback are ignored.
 */
package unnamed;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;

public final class BluetoothFailureRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final int id;
	public final int errorCode;
	public BluetoothFailureRunnable(final Object target, final int id, final int errorCode, final int mode) {
		this.mode = mode;
		this.target = target;
		this.id = id;
		this.errorCode = errorCode;
	}

	@Override public void run() {
		switch (mode) {
			case 0: {
				final AdvertiseResultCallback callback = (AdvertiseResultCallback) target;
				final Connection transport = callback.owner;
				if (transport.generation == id && transport.advertiseCallback == callback) {
					// Only FEATURE_UNSUPPORTED passes false as the flag; every other error code
					// passes true.
					transport.stopWithError("Bluetooth reklamı başlayamadı (" + errorCode + ").",
							errorCode != AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
				}
				break;
			}
			default: {
				final ScanCallbackRelay callback = (ScanCallbackRelay) target;
				final Connection transport = callback.owner;
				if (transport.generation == id && transport.scanCallback == callback) {
					final boolean retryable = errorCode != ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED;
					// An unsupported scan feature marks scanning as blocked and not retryable,
					// while other codes stay retryable.
					transport.scanBlocked = !retryable;
					// 6: the scan was started too frequently
					transport.stopScanWithError("Bluetooth taraması başlayamadı (" + errorCode + ").",
							retryable,
							errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY);
				}
				break;
			}
		}
	}
}
