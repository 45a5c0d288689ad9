/*
 * Per-connection GATT client callback for one GattSession that moves every event onto the
 * transport's main handler. Each callback wraps its arguments in a GattTask, MessageLoader or
 * ActionTask whose kind number selects the handling, and post then wraps that task in a kind 5
 * ActionTask together with this handler. Characteristic values are cloned before posting because
 * the posted task runs later. Only READ_UUID reads and NOTIFY_UUID notifications are forwarded;
 * reads and changes on other characteristics are dropped here.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public final class GattEventHandler extends BluetoothGattCallback {

    public final Connection manager;

    public final int generation;

    public final GattSession link;

    public GattEventHandler(int generation, GattSession link, Connection manager) {
        this.manager = manager;
        this.generation = generation;
        this.link = link;
    }

    // Hands the callback work over to the transport's main handler.
    public void post(Runnable action) {
        this.manager.mainHandler.post(new ActionTask(this, action, 5));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        this.post(new GattTask(this, status, newState, gatt, 0));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // mtu goes into the status slot and status into extra, which is the order GattTask kind 1
        // reads them in.
        this.post(new GattTask(this, mtu, status, gatt, 1));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.post(new MessageLoader(this, gatt, status, 1));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The older overload takes the value from the characteristic, and that value may be null.
        // The clone keeps later changes to the characteristic's value from reaching the posted
        // copy.
        byte[] buffer = characteristic.getValue();
        if (Connection.READ_UUID.equals(characteristic.getUuid())) {
            var data = buffer == null ? null : buffer.clone();
            this.post(new MessageLoader(this, status, data, 4));
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, int status) {
        if (Connection.READ_UUID.equals(characteristic.getUuid())) {
            var rx = data == null ? null : data.clone();
            this.post(new MessageLoader(this, status, rx, 4));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write results are posted for every characteristic, unlike reads and notifications.
        this.post(new MessageLoader(this, characteristic, status, 2));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Null values, and characteristics other than NOTIFY_UUID, are ignored.
        if (Connection.NOTIFY_UUID.equals(characteristic.getUuid()) && value != null) {
            value = value.clone();
            this.post(new ActionTask(this, value, 4));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (Connection.NOTIFY_UUID.equals(characteristic.getUuid())) {
            // Uses the same NOTIFY_UUID filter as the older overload, and clones the array before
            // posting.
            var message = data.clone();
            this.post(new ActionTask(this, message, 4));
        }

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.post(new MessageLoader(this, status, descriptor, 3));
    }
}
