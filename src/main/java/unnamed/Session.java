/*
 * One SOS alert, either the device's own (sender null) or one received from a nearby device. The
 * start time is the sender's clock in epoch milliseconds; alerts expire 120,000 ms after it. The
 * delivery status is the only mutable part: a received alert starts as RECEIVED and only moves up
 * when the user answers it.
 */
package unnamed;

import java.util.UUID;

public final class Session {
    public final UUID id;
    public final EmergencyType category;
    /**
     * Approximate area shared by the sender, or null when none was shared.
     */
    public final GeoPoint area;
    public final long startTime;
    /**
     * Link token of the device the alert came from; null for the own alert.
     */
    public final String senderAddress;
    public DeviceStatus status = DeviceStatus.RECEIVED;

    public Session(UUID id, EmergencyType category, GeoPoint area, long startTime,
                   String senderAddress) {
        this.id = id;
        this.category = category;
        this.area = area;
        this.startTime = startTime;
        this.senderAddress = senderAddress;
    }
}
