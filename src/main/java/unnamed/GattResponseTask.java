/*
 * Answers a GATT server read request for one device, chosen by mode: 0 for a descriptor read, and
 * anything else for a characteristic read. Both look up the device's GattSession by address in the
 * manager's connectionsByAddress map and send exactly one response through the manager's gattServer.
 * Characteristic reads also drain the link's pendingWrites queue one frame at a time.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

import java.util.ArrayDeque;

public final class GattResponseTask implements Runnable {
    public final int mode;
    public final GattServerCallback server;
    public final BluetoothDevice device;
    public final int offset;
    public final Parcelable value;
    public final int requestId;

    public GattResponseTask(GattServerCallback server, BluetoothDevice device, int offset,
            Parcelable value, int requestId, int mode) {
        this.mode = mode; this.server = server; this.device = device;
        this.offset = offset; this.value = value; this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
        case 0: {
        BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) this.value;
        GattSession descriptorLink = server.manager.connectionsByAddress.get(device.getAddress());
        boolean readAllowed = descriptorLink != null && !descriptorLink.central
                && offset == 0 && Connection.CCCD_UUID.equals(descriptor.getUuid());
        // A disconnected or disallowed link reads as notifications disabled. A connected link
        // without notificationsEnabled gets the indication value, and any other link the
        // notification value.
        byte[] mode = !readAllowed || !descriptorLink.connected
                ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : !descriptorLink.notificationsEnabled
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        server.manager.gattServer.sendResponse(device, requestId,
                readAllowed ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE,
                0, readAllowed ? mode : null);
        return;
        }
        default: {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) this.value;
        GattSession readLink = server.manager.connectionsByAddress.get(device.getAddress());
        ArrayDeque<DataChunk> queue = readLink == null ? null : readLink.pendingWrites;
        // Any read that is not at offset 0 of the data characteristic, on a connected peripheral
        // (non-central) link with notifications on, fails with no value.
        if (readLink == null || readLink.central || !readLink.connected
                || !readLink.notificationsEnabled || offset != 0
                || !Connection.READ_UUID.equals(characteristic.getUuid())) {
            server.manager.gattServer.sendResponse(device, requestId,
                    BluetoothGatt.GATT_FAILURE, 0, null);
            return;
        }
        DataChunk chunk = queue.peek();
        // An empty queue is answered with an empty array and GATT success. Otherwise the head
        // chunk is encoded using its offset and the link's mtuSize.
        byte[] response = chunk == null ? new byte[0]
                : BleTransportUtil.encodeFragment(chunk.transferId, chunk.data, chunk.offset,
                        readLink.mtuSize);
        if (!server.manager.gattServer.sendResponse(device, requestId,
                BluetoothGatt.GATT_SUCCESS, 0, response)) {
            // If the response cannot be sent, the link is disconnected and the chunk is left
            // unchanged.
            server.manager.disconnectLink(readLink);
            return;
        }
        if (chunk == null) return;
        // Yanıttaki 6 baytlık başlık dışındaki veri gönderilmiş sayılır.
        chunk.offset += response.length - 6;
        // The chunk leaves the queue only when offset reaches its data length exactly. For
        // example, 100 data bytes sent in two 56-byte responses add 50 and then 50.
        if (chunk.offset == chunk.data.length) queue.remove();
        }
        }
    }
}
