/*
 * Receives Bluetooth GATT server callbacks and turns each into a task object posted to the
 * transport's mainHandler, so none of the handling runs inside the callback itself. Read requests
 * become GattResponseTask, writes become GattWriteTask, connection changes become GattTask, and
 * service, MTU and notification events become AdvertiseStartRunnable or ConfirmTask with a mode
 * number. The tasks reach the Connection through this object's manager field.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

public final class GattServerCallback extends BluetoothGattServerCallback {
        public final Connection manager;
        public final int generation;

        public GattServerCallback(Connection manager, int generation) {
            this.manager = manager; this.generation = generation;
        }

        public final void enqueue(Runnable task) {
            // GATT geri çağrıları aktarımın işleyicisine gönderilir.
            manager.mainHandler.post(new ActionTask(this, task, 6));
        }

        @Override
        public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            enqueue(new GattTask(this, device, newState, status));
        }

        @Override
        public final void onServiceAdded(int status, BluetoothGattService service) {
            enqueue(new AdvertiseStartRunnable(this, status, 1));
        }

        @Override
        public final void onMtuChanged(BluetoothDevice device, int mtu) {
            // MTU changes and notification-sent events share ConfirmTask, told apart by mode 1 and
            // 0. Its int argument carries the new MTU or the status.
            enqueue(new ConfirmTask(this, device, mtu, 1));
        }

        @Override
        public final void onNotificationSent(BluetoothDevice device, int status) {
            enqueue(new ConfirmTask(this, device, status, 0));
        }

        @Override
        public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                int offset, BluetoothGattCharacteristic characteristic) {
            // Characteristic reads use GattResponseTask mode 1, and descriptor reads use mode 0.
            enqueue(new GattResponseTask(this, device, offset, characteristic,
                    requestId, 1));
        }

        @Override
        public final void onDescriptorReadRequest(BluetoothDevice device, int requestId,
                int offset, BluetoothGattDescriptor descriptor) {
            enqueue(new GattResponseTask(this, device, offset, descriptor, requestId,
                    0));
        }

        @Override
        public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            enqueue(new GattWriteTask(this, device, characteristic, preparedWrite,
                    offset, value, responseNeeded, requestId));
        }

        @Override
        public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            // Descriptor writes use the GattWriteTask constructor that takes the value before the
            // descriptor, which tells them apart from characteristic writes.
            enqueue(new GattWriteTask(this, device, value, descriptor, preparedWrite,
                    offset, responseNeeded, requestId));
        }
}
