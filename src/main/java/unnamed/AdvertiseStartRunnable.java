/*
 * Runnable posted from Bluetooth callbacks. Mode 0 handles a successful advertise start and any
 * other mode handles the GATT server's service result, both by reading and changing fields of the
 * owning Connection. In mode 0 id is a generation number, and otherwise it is a status where
 * zero means success.
 */
package unnamed;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;

public final class AdvertiseStartRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final int id;
	public AdvertiseStartRunnable(final Object target, final int id, final int mode) {
		this.mode = mode;
		this.target = target;
		this.id = id;
	}

	@Override public void run() {
		switch (mode) {
			case 0: {
				final AdvertiseResultCallback callback = (AdvertiseResultCallback) target;
				final Connection transport = callback.owner;
				// The generation and callback-identity checks drop results from an advertiser that
				// has since been replaced. Success also requires the transport to be both started
				// and running.
				if (transport.generation == id && transport.advertiseCallback == callback && transport.running && transport.started) {
					transport.retryAttempt = 0;
					transport.advertising = true;
					transport.maybeNotifyReady();
				}
				break;
			}
			default: {
				final GattServerCallback callback = (GattServerCallback) target;
				final Connection transport = callback.manager;
				if (id == 0) {
					// The transport's wantScan flag is set before advertising starts, so a
					// repeated success result cannot start advertising twice.
					if (!transport.wantScan) {
						transport.wantScan = true;
						transport.advertiseCallback = new AdvertiseResultCallback(transport, callback.generation);
						try {
							transport.advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true)
									.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
									.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).build(),
									new AdvertiseData.Builder().addServiceData(transport.serviceUuid, transport.randomSalt)
											.build(),
									transport.advertiseCallback);
							transport.updateScan();
						} catch (final SecurityException exception) {
							transport.stopWithError("Bluetooth izinleri veya tarama durumu değişti.", false);
						} catch (final IllegalStateException exception) {
							transport.stopWithError("Bluetooth izinleri veya tarama durumu değişti.", true);
						}
					}
				} else transport.stopWithError("GATT hizmeti açılamadı.", true);
				break;
			}
		}
	}
}
