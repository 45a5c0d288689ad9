/*
 * Handles one GATT server write request, built by one of two constructors: characteristic writes
 * (kind 0) and descriptor writes (kind 1). A characteristic write is accepted only from a known,
 * connected, non-central session on the write characteristic, and its bytes go to
 * Connection.handleFragment. A descriptor write that enables notifications or indications on the
 * CCC descriptor may create a new GattSession, then flushes that session's inbox. Both paths reply
 * through gattServer.sendResponse when asked, and a failed reply disconnects the session.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.LinkedHashMap;

public final class GattWriteTask implements Runnable {
    public final int kind;
    public final GattServerCallback owner;
    public final BluetoothDevice device;
    public final Parcelable attribute;
    public final byte[] value;
    public final boolean isPreparedWrite;
    public final int offset;
    public final boolean responseNeeded;
    public final int requestId;

    public GattWriteTask(GattServerCallback owner, BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean preparedWrite, int offset, byte[] value, boolean responseNeeded, int requestId) {
        kind = 0;
        this.owner = owner;
        this.device = device;
        attribute = characteristic;
        isPreparedWrite = preparedWrite;
        this.offset = offset;
        this.value = value;
        this.responseNeeded = responseNeeded;
        this.requestId = requestId;
    }

    /**
     * The parameter order differs from the other constructor: value comes before the descriptor.
     */
    public GattWriteTask(GattServerCallback owner, BluetoothDevice device, byte[] value, BluetoothGattDescriptor descriptor, boolean preparedWrite, int offset, boolean responseNeeded, int requestId) {
        kind = 1;
        this.owner = owner;
        this.device = device;
        this.value = value;
        this.attribute = descriptor;
        isPreparedWrite = preparedWrite;
        this.offset = offset;
        this.responseNeeded = responseNeeded;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean responseNeeded = this.responseNeeded;
        int offset = this.offset;
        boolean preparedWrite = this.isPreparedWrite;
        Parcelable attribute = this.attribute;
        byte[] value = this.value;
        GattServerCallback owner = this.owner;

        switch (kind) {
            case 0:
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) attribute;
                Connection manager = owner.manager;
                // An unknown address gives null, and a null session makes the write rejected.
                GattSession session = manager.connectionsByAddress.get(device.getAddress());
                // The value must be a single, non-prepared write at offset 0 of 7 to 512 bytes: a
                // 6-byte value is rejected, 7 bytes pass, 513 are rejected.
                boolean accepted = session != null
                        && !session.central
                        && session.connected
                        && Connection.WRITE_UUID.equals(characteristic.getUuid())
                        && !preparedWrite
                        && offset == 0
                        && value != null
                        && value.length > 6
                        && value.length <= 512;

                if (responseNeeded) {
                    BluetoothGattServer gattServer = manager.gattServer;
                    int responseCode = accepted ? BluetoothGatt.GATT_SUCCESS
                            : BluetoothGatt.GATT_FAILURE;
                    // The reply carries only a status, with offset 0 and no value. If it fails for
                    // a session that exists and is not central, the link is dropped and the
                    // fragment is discarded.
                    boolean responseOk = gattServer.sendResponse(device, requestId, responseCode, 0, null);
                    if (!responseOk && session != null && !session.central) {
                        manager.disconnectLink(session);
                        return;
                    }
                }

                // The fragment is processed only after the reply has gone out.
                if (accepted) {
                    manager.handleFragment(session, value);
                }
                return;

            default:
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) attribute;
                Connection manager2 = owner.manager;
                GattSession session2 = manager2.connectionsByAddress.get(device.getAddress());
                LinkedHashMap connections = manager2.connectionsByAddress;

                boolean enabled = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean indicates = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                // A conflict is an existing session that is central or whose
                // notificationsEnabled differs from the requested state, or a new device when 8
                // links already exist. Example: a session with notificationsEnabled true that
                // receives ENABLE_INDICATION_VALUE has enabled false, so it conflicts and is
                // rejected.
                boolean conflict = (session2 != null && (session2.central || session2.notificationsEnabled != enabled))
                        || (session2 == null && connections.size() >= 8);
                boolean acceptedToggle = !conflict
                        && Connection.CCCD_UUID.equals(descriptor.getUuid())
                        && !preparedWrite
                        && offset == 0
                        && (enabled || indicates);

                // The new session is registered before the reply is sent. An indication-only
                // subscription stores notificationsEnabled false.
                if (acceptedToggle && session2 == null) {
                    session2 = new GattSession(device, false);
                    session2.notificationsEnabled = enabled;
                    // The MTU recorded for this address in mtuSizeByAddress is used, or 20 if none is
                    // recorded.
                    Integer desiredMtu = (Integer) manager2.mtuSizeByAddress.getOrDefault(device.getAddress(), 20);
                    session2.mtuSize = desiredMtu;
                    connections.put(device.getAddress(), session2);
                }

                if (responseNeeded) {
                    BluetoothGattServer gattServer = manager2.gattServer;
                    int responseCode = acceptedToggle ? BluetoothGatt.GATT_SUCCESS
                            : BluetoothGatt.GATT_FAILURE;
                    boolean responseOk = gattServer.sendResponse(device, requestId, responseCode, 0, null);
                    // This also drops a session created just above when its reply fails.
                    if (!responseOk && session2 != null && !session2.central) {
                        manager2.disconnectLink(session2);
                        return;
                    }
                }

                // DISABLE_NOTIFICATION_VALUE never counts as an accepted toggle, since enabled and
                // indicates are both false for it, so it lands in the else branch and drops a
                // known non-central link.
                if (acceptedToggle) {
                    manager2.markConnected(session2);
                } else if (session2 != null
                        && !session2.central
                        && Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    manager2.disconnectLink(session2);
                }
        }
    }
}
