/*
 * Runs one Connection action picked by mode, so a single Runnable class can be posted for
 * scanning updates, draining pending work, delayed starts and scan retries.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Connection target;

    public ActionRunnable(Connection bleTransport, int mode) {
        this.mode = mode;
        this.target = bleTransport;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        Connection bleTransport = this.target;
        switch (mode) {
            case 0:
                bleTransport.updateScan();
                return;
            case 1:
                bleTransport.pumpPending();
                return;
            case 2:
                // Starts the stack only if the transport was started but is not yet running, so a
                // late or repeated post does nothing.
                if (bleTransport.started && !bleTransport.running) {
                    bleTransport.startBluetooth();
                    return;
                }
                return;
            default:
                // Clears the reference to the pending retry before updateScan runs, since this
                // post is that retry firing.
                bleTransport.scanRetryTask = null;
                bleTransport.updateScan();
                return;
        }
    }
}
