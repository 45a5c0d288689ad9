/*
 * Runs posted Bluetooth LE client work on the transport's main handler, with kind choosing the
 * branch. Kind 0 is a scan result from ScanCallbackRelay: a peer whose advertised salt is above
 * ours is dialed as central. The other kinds come from GattEventHandler: 1 services discovered
 * (check the peer's service, then ask for a larger MTU), 2 a characteristic write done, 3 the CCC
 * descriptor written (the link is connected), 4 the result of a poll read.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

public final class MessageLoader implements Runnable {
    /**
     * Links a central keeps at most, the same cap GattWriteTask applies to server links.
     */
    private static final int MAX_LINKS = 8;

    public final int kind;
    /**
     * The ScanCallbackRelay for kind 0, the GattEventHandler otherwise.
     */
    public final Object owner;
    /**
     * Kind 0: scan id, kind 1: BluetoothGatt, kind 2: characteristic, kinds 3 and 4: status.
     */
    public final Object first;
    /**
     * Kind 0: ScanResult, kinds 1 and 2: status, kind 3: descriptor, kind 4: value read or null.
     */
    public final Object second;

    public MessageLoader(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            onScanResult();
            return;
        }
        GattEventHandler handler = (GattEventHandler) owner;
        Connection manager = handler.manager;
        GattSession link = handler.link;
        switch (kind) {
            case 1: {
                BluetoothGatt gatt = (BluetoothGatt) first;
                int status = (Integer) second;
                BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS
                        ? gatt.getService(manager.serviceUuid.getUuid()) : null;
                BluetoothGattCharacteristic write = service == null ? null
                        : service.getCharacteristic(Connection.WRITE_UUID);
                // A peer without our service or its write characteristic is dropped here.
                if (write == null) {
                    manager.disconnectLink(link);
                    return;
                }
                link.writeCharacteristic = write;
                // GattTask kind 1 continues once the MTU exchange ends; if it cannot be asked
                // for, notifications are enabled right away.
                if (!gatt.requestMtu(517) && !link.connected && !link.ready) {
                    manager.enableNotifications(gatt, link);
                }
                return;
            }
            case 2: {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) first;
                if (Connection.WRITE_UUID.equals(characteristic.getUuid())) {
                    manager.onWriteComplete(link, (Integer) second);
                }
                return;
            }
            case 3: {
                int status = (Integer) first;
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) second;
                if (status == BluetoothGatt.GATT_SUCCESS
                        && Connection.CCCD_UUID.equals(descriptor.getUuid())) {
                    manager.markConnected(link);
                } else {
                    manager.disconnectLink(link);
                }
                return;
            }
            default: {
                int status = (Integer) first;
                byte[] value = (byte[]) second;
                Runnable timeout = link.timeoutTask;
                if (timeout != null) {
                    manager.mainHandler.removeCallbacks(timeout);
                    link.timeoutTask = null;
                }
                link.readPending = false;
                if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                    manager.disconnectLink(link);
                    return;
                }
                // A non-empty read carries a fragment, so the next read follows at once; an
                // empty one means the peer has nothing more queued.
                if (value.length > 0) {
                    manager.handleFragment(link, value);
                    link.pollDue = true;
                }
                manager.pumpSend(link);
            }
        }
    }

    private void onScanResult() {
        ScanCallbackRelay relay = (ScanCallbackRelay) owner;
        Connection manager = relay.owner;
        int scanId = (Integer) first;
        ScanResult result = (ScanResult) second;
        if (scanId != manager.generation || manager.scanCallback != relay || !manager.running) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        byte[] salt = record == null ? null : record.getServiceData(manager.serviceUuid);
        if (device == null || salt == null || salt.length != manager.randomSalt.length) {
            return;
        }
        String address = device.getAddress();
        if (manager.connectionsByAddress.containsKey(address)
                || manager.connectionsByAddress.size() >= MAX_LINKS) {
            return;
        }
        // disconnectLink records when a dropped central link may be dialed again.
        Timestamped backoff = (Timestamped) manager.scanThrottle.entries.get(address);
        if (backoff != null && backoff.lastTime > SystemClock.elapsedRealtime()) {
            return;
        }
        // Only the side whose salt is lower dials, so two peers never connect to each other
        // twice; GattWriteTask refuses a subscription from a device we are central to.
        if (compareUnsigned(manager.randomSalt, salt) >= 0) {
            return;
        }
        GattSession link = new GattSession(device, true);
        manager.connectionsByAddress.put(address, link);
        link.gatt = device.connectGatt(manager.context, false,
                new GattEventHandler(manager.generation, link, manager), BluetoothDevice.TRANSPORT_LE);
        if (link.gatt == null) {
            manager.disconnectLink(link);
        }
    }

    private static int compareUnsigned(byte[] a, byte[] b) {
        for (int i = 0; i < a.length; i++) {
            int diff = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
