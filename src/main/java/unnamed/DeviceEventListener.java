/*
 * Callbacks for transport events. onStarting and onReady default to doing nothing, so
 * implementers must supply only the message, data, link-up and link-down handlers.
 */
package unnamed;

public interface DeviceEventListener {
    default void onStarting(Connection transport) {}

    void onMessage(String message);

    void onData(String address, byte[] body);

    void onLinkUp(String token);

    void onLinkDown(String token);

    default void onReady(Connection transport) {}
}
