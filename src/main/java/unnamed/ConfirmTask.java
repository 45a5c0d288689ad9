/*
 * GATT server event posted by GattServerCallback, chosen by mode. Mode 1 records the MTU a central
 * negotiated, as the fragment size the peripheral link for that address will use. Mode 0 is the
 * end of a notification or indication: it frees the single indication slot, completes the
 * fragment in flight and lets the waiting peripheral links send.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public final class ConfirmTask implements Runnable {
    public final int mode;
    public final GattServerCallback owner;
    public final BluetoothDevice device;
    /**
     * The MTU for mode 1, the GATT status for mode 0.
     */
    public final int value;

    public ConfirmTask(GattServerCallback owner, BluetoothDevice device, int value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.device = device;
        this.value = value;
    }

    @Override
    public final void run() {
        Connection manager = owner.manager;
        String address = device.getAddress();
        GattSession link = manager.connectionsByAddress.get(address);
        switch (mode) {
            case 1: {
                // The payload size is the MTU minus 3, clamped to 20 to 512, as in GattTask kind 1.
                int size = Math.max(20, Math.min(512, value - 3));
                manager.mtuSizeByAddress.put(address, size);
                if (link != null && !link.central) {
                    link.mtuSize = size;
                }
                return;
            }
            default: {
                if (link == null || link.central) {
                    return;
                }
                boolean freed = manager.activeLink == link;
                if (freed) {
                    manager.activeLink = null;
                }
                manager.onWriteComplete(link, value);
                if (freed) {
                    manager.pumpPending();
                }
            }
        }
    }
}
