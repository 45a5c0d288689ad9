/*
 * Thin static wrappers around the Android GATT calls that take the value as a byte array. Client
 * writes return the platform status code. Server indications return their status, and
 * notifications discard it.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

// GATT write, indicate and notify calls using the byte-array APIs.
public abstract class GattWriter {
  public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
    // Write type 2 is WRITE_TYPE_DEFAULT, a write that waits for the peer's response.
    return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
  }

  public static int indicateCharacteristic(
      BluetoothGattServer server,
      BluetoothDevice device,
      BluetoothGattCharacteristic characteristic,
      byte[] value) {
    // true requests an indication, which the peer must acknowledge.
    return server.notifyCharacteristicChanged(device, characteristic, true, value);
  }

  public static void notifyCharacteristic(
      BluetoothGattServer server,
      BluetoothDevice device,
      BluetoothGattCharacteristic characteristic,
      byte[] value) {
    // false sends an unacknowledged notification.
    server.notifyCharacteristicChanged(device, characteristic, false, value);
  }
}
