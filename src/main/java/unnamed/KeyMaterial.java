/*
 * A parsed or freshly created relay announcement (type 3). prefix is the signed packet without the
 * trailing step count and proof, digest is the SHA-256 of the bytes before the signature, and
 * count is the number of hash steps that still lead from proof to the announced digest (2 at the
 * origin, one less after each relay). publicKey is the origin's key, which signs the announcement
 * and its cancel.
 */
package unnamed;

import java.security.PublicKey;
import java.util.UUID;

public final class KeyMaterial {
    public final UUID sessionId;
    public final long timestamp;
    public final EmergencyType category;
    public final GeoPoint area;
    public final PublicKey publicKey;
    public final byte[] prefix;
    public final byte[] digest;
    public final int count;
    public final byte[] proof;

    public KeyMaterial(UUID sessionId, long timestamp, EmergencyType category, GeoPoint area,
                       PublicKey publicKey, byte[] prefix, byte[] digest, int count, byte[] proof) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.category = category;
        this.area = area;
        this.publicKey = publicKey;
        this.prefix = prefix;
        this.digest = digest;
        this.count = count;
        this.proof = proof;
    }
}
