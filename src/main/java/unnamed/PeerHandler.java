/*
 * State of one BLE link in a relay test (ChatTestSession.sessions): the link's HandlerFactory,
 * the peer's parsed invitation and announced match key, and the times each frame kind was last
 * heard or sent. The times start at -1, which withinWindow treats as outside every window, so the
 * first frame of each kind goes out at once.
 */
package unnamed;

public final class PeerHandler {
    public final HandlerFactory factory;
    public ProbeMatch match;
    public String topic = "";
    public long lastSeen = -1, lastControlSent = -1, lastAckSent = -1, lastMessageSent = -1,
            lastSelectedSent = -1;
    /**
     * Start and frame count of the current 5-second window of incoming frames.
     */
    public long burstStart;
    public int burstCount;

    public PeerHandler(HandlerFactory factory) {
        this.factory = factory;
    }
}
