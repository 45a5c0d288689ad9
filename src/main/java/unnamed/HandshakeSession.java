/*
 * Holds per-peer handshake state: key material, a key pair, an optional peer id, and the info and
 * receipt derived from them. The constructor builds info from the material's prefix, a count byte
 * and the 32-byte proof. When a peer is given, the proof is hashed, the count is lowered by one,
 * and a receipt is built. The two maps and the set start empty.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.HashSet;

public final class HandshakeSession {
    public final KeyMaterial material;
    public final KeyPair keyPair;
    public final String peerId;
    public final byte[] info;
    public byte[] receipt;

    public final HashMap queryTimes = new HashMap();
    public final HashMap receiptStatuses = new HashMap();
    public final HashSet acknowledgedPeers = new HashSet();

    public HandshakeSession(KeyMaterial material, KeyPair keyPair, String peerId)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        this.material = material;
        this.keyPair = keyPair;
        this.peerId = peerId;

        int delta = peerId != null ? 1 : 0;
        byte[] prefix = material.prefix;
        int count = material.count;
        byte[] payload;
        // With a peer and a count of zero, info stays null.
        if (delta != 0 && count == 0) {
            this.info = null;
        } else {
            byte[] key = material.proof;
            if (delta != 0) {
                key = PacketCodec.sha256(key);
            }
            // The 33 bytes are one count byte plus the 32-byte proof. With a 4-byte prefix and count 5
            // for a peer, this gives a 37-byte buffer with count byte 4.
            payload = ByteBuffer.allocate(prefix.length + 33)
                    .put(prefix)
                    .put((byte) (count - delta))
                    .put(key)
                    .array();
            this.info = payload;
        }

        if (peerId != null) {
            // receipt is set only when a peer is given and otherwise stays null.
            this.receipt = PacketCodec.buildReceipt(material, keyPair, DeviceStatus.RECEIVED);
        }
    }
}
