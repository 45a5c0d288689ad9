/*
 * Holds one session record: a random 16-byte UUID, a 32-byte random salt, the category and area,
 * and a start time with its expiry.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class SessionToken {
    public final byte[] uuid;
    public final long timestamp;
    public final long expiresAt;
    public final EmergencyType category;
    public final byte[] salt;
    public final GeoPoint area;

    public SessionToken(long ts, EmergencyType category, GeoPoint area) {
        salt = new byte[32];
        CryptoConstants.secureRandom.nextBytes(salt);
        // The salt is drawn before the arguments are checked, so even a rejected call consumes
        // random bytes.
        if (ts <= 0 || category == null || area == null) throw new IllegalArgumentException();
        UUID u = UUID.randomUUID();
        uuid = ByteBuffer.allocate(16)
                .putLong(u.getMostSignificantBits())
                .putLong(u.getLeastSignificantBits())
                .array();
        timestamp = ts;
        // The expiry is the start plus 120 in the same unit as ts; ts 1000 gives expiresAt 1120.
        expiresAt = ts + 120L;
        this.category = category;
        this.area = area;
    }
}
