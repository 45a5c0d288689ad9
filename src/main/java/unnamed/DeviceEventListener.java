/*
 * Callbacks for transport events. onAttached and onDetached default to doing nothing, so
 * implementers must supply only the message, data, warning and status handlers.
 */
package unnamed;

public interface DeviceEventListener {
    default void onAttached(Connection transport) {}

    void onMessage(String message);

    void onData(String address, byte[] body);

    void onWarning(String warning);

    void onStatus(String status);

    default void onDetached(Connection transport) {}
}
