/*
 * Timed task of one GattSession, posted on the transport's main handler. The fragment form
 * (built with the role and the item in flight) drops the link when a fragment write or indication
 * stays unanswered; mode 2 drops it when a poll read stays unanswered; mode 3 is the idle poll of
 * a central in notification mode, which arms pollDue so that pumpSend reads the peer again.
 */
package unnamed;

public final class GattCallbackHandler implements Runnable {
    public final int mode;
    public final Connection manager;
    public final GattSession link;
    /**
     * "central" or "peripheral"; only a label for the fragment timeout.
     */
    public final String role;
    public final DataChunk item;

    /**
     * Fragment timeout (mode 1).
     */
    public GattCallbackHandler(Connection manager, GattSession link, String role, DataChunk item) {
        this.mode = 1;
        this.manager = manager;
        this.link = link;
        this.role = role;
        this.item = item;
    }

    /**
     * Mode 2 is the poll read timeout and mode 3 the idle poll.
     */
    public GattCallbackHandler(int mode, GattSession link, Connection manager) {
        this.mode = mode;
        this.manager = manager;
        this.link = link;
        this.role = null;
        this.item = null;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 3:
                if (link.callbackHandler != this) {
                    return;
                }
                link.callbackHandler = null;
                link.pollDue = true;
                manager.pumpSend(link);
                return;
            default:
                // Fragment or poll read timeout: a task that was replaced or cancelled, or a link
                // that is already gone, changes nothing.
                if (link.timeoutTask == this && manager.isActive(link)) {
                    link.timeoutTask = null;
                    manager.disconnectLink(link);
                }
        }
    }
}
