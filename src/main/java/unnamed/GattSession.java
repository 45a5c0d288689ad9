/*
 * Mutable per-device state for one BLE link: the GATT handle and characteristics, connection and
 * notification flags, MTU, bytes in flight, timeout values, and a queue of pending writes. token gives
 * each instance its own random string.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayDeque;
import java.util.UUID;

public final class GattSession {
    public final BluetoothDevice device;
    /**
     * True when this side dialed the peer and is its GATT client (central); false for a link that
     * a peer opened to our GATT server.
     * GattWriteTask refuses incoming server writes and descriptor toggles, and GattResponseTask
     * refuses server reads, for sessions where this is true.
     */
    public final boolean central;
    public final String token = UUID.randomUUID().toString();
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic readCharacteristic;
    public boolean connected;
    public boolean ready;
    public boolean notificationsEnabled;
    public boolean readPending;
    public boolean pollDue;
    /**
     * Starts at 20; GattWriteTask overwrites it for server-side links from
     * Connection.mtuSizeByAddress, also defaulting to 20.
     */
    public int mtuSize = 20;
    public int bytesInFlight;
    public long lastActivity;
    public Runnable timeoutTask;
    public GattCallbackHandler callbackHandler;
    public final ArrayDeque pendingWrites = new ArrayDeque();
    public final SecureStore writer = new SecureStore();
    public int timeoutMs = 10_000;

    public GattSession(BluetoothDevice device, boolean central) {
        this.device = device;
        this.central = central;
    }
}
