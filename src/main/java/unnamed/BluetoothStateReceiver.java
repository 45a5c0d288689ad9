/*
 * Reacts to Bluetooth adapter state broadcasts by restarting or halting the Connection it was
 * built with. Pending retries on its retryHandler are cleared first in both cases.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class BluetoothStateReceiver extends BroadcastReceiver {
	public final Connection scanner;
	public BluetoothStateReceiver(final Connection scanner) {
		super();
		this.scanner = scanner;
	}

	@Override public void onReceive(final Context context, final Intent intent) {
		final Connection gatt = scanner;
		final Handler handler = gatt.retryHandler;
		final int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, -1);
		// When the adapter turns on while the transport was started but is not running, pending
		// retries are dropped, the retry counter is reset and the stack is rebuilt from a full
		// stop.
		if (state == android.bluetooth.BluetoothAdapter.STATE_ON && gatt.started && !gatt.running) {
			handler.removeCallbacksAndMessages(null);
			gatt.retryAttempt = 0;
			gatt.teardown();
			gatt.startBluetooth();
		} else if (state == android.bluetooth.BluetoothAdapter.STATE_OFF && gatt.started) {
			handler.removeCallbacksAndMessages(null);
			gatt.teardown();
			gatt.listener.onMessage("Bluetooth kapalı; açıldığında otomatik devam edilecek.");
		}
	}
}
