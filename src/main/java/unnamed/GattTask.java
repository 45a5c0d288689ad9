/*
 * Runs GATT callback work that was posted to the transport's main handler, with kind choosing the
 * branch. Kind 0 handles a client connection change: on success with a connected state it starts
 * service discovery, and on failure, on disconnect or when discovery is refused it drops the link.
 * Kind 1 applies a negotiated MTU and enables notifications while the link is neither connected
 * nor ready. Kind 2 is set only by the server-callback constructor; it clears the device's pending
 * entry and drops its link unless this side is central on that link.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class GattTask implements Runnable {

    /**
     * kind selects the branch in run and decides how owner and device are cast and how status and
     * extra are read.
     */
    public final int kind;

    public final Object owner;

    public final Object device;

    /**
     * For kind 0 this holds the GATT status, for kind 2 the new state; for kind 1 the MTU, because
     * GattEventHandler passes the mtu in this slot.
     */
    public final int status;

    /**
     * For kind 0 this holds the new connection state; for kinds 1 and 2 it holds the GATT status
     * (of the MTU exchange for kind 1).
     */
    public final int extra;

    public GattTask(GattServerCallback owner, BluetoothDevice device, int newState, int status) {
        this.kind = 2;
        this.owner = owner;
        this.device = device;
        this.status = newState;
        this.extra = status;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                    var handler = (GattEventHandler) this.owner;
                    var gatt = (BluetoothGatt) this.device;
                    var link = handler.link;
                    var manager = handler.manager;
                    // When the state is connected and discoverServices returns false, the link is
                    // also dropped; other states that are not disconnected are left alone.
                    if (this.status == BluetoothGatt.GATT_SUCCESS && this.extra != BluetoothProfile.STATE_DISCONNECTED) {
                        if (this.extra == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) {
                            manager.disconnectLink(link);
                        }
                    } else {
                        manager.disconnectLink(link);
                    }

                    return;
                }
            case 1: {
                    var handler = (GattEventHandler) this.owner;
                    var gatt = (BluetoothGatt) this.device;
                    var link = handler.link;
                    var manager = handler.manager;
                    if (this.extra == BluetoothGatt.GATT_SUCCESS) {
                        // The payload size is the MTU minus 3, clamped to 20 to 512. For example,
                        // an MTU of 185 gives 182, 23 gives 20, and 517 gives 512. A failed
                        // exchange leaves the earlier mtuSize in place.
                        link.mtuSize = Math.max(20, Math.min(512, this.status - 3));
                    }

                    // Notifications are enabled whether or not the MTU exchange succeeded, as long
                    // as the link is neither connected nor ready.
                    if (!link.connected && !link.ready) {
                        manager.enableNotifications(gatt, link);
                    }

                    return;
                }
            default: {
                    var handler = (GattServerCallback) this.owner;
                    var device = (BluetoothDevice) this.device;
                    var manager = handler.manager;
                    // The lookup is by address and yields null when the transport holds no link
                    // for this device.
                    var link = manager.connectionsByAddress.get(device.getAddress());
                    if (this.status == BluetoothProfile.STATE_DISCONNECTED || this.extra != BluetoothGatt.GATT_SUCCESS) {
                        manager.mtuSizeByAddress.remove(device.getAddress());
                        if (link != null && !link.central) {
                            manager.disconnectLink(link);
                        }
                    }

                    return;
                }
        }
    }

    public GattTask(GattEventHandler owner, int status, int extra, BluetoothGatt gatt, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.status = status;
        this.extra = extra;
        this.device = gatt;
    }
}
