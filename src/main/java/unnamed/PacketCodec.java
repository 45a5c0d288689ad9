/*
 * Builds and checks the signed binary packets of the alert exchange. Every packet starts with an
 * 18-byte header: protocol byte 2, a type byte and a 16-byte session UUID. signBytes appends a
 * one-byte signature length and an ECDSA signature, and verifySignature checks everything before
 * that length byte. createPacket writes a type 3 announcement whose digest is a random secret
 * hashed twice, and parsePacket accepts it with a trailing step count and a proof that hashes to
 * that digest. buildReceipt answers with a type 4 receipt, which buildAck checks and turns into an
 * entry keyed by the responder's key.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

public abstract class PacketCodec {
    static final byte PROTOCOL = 2;
    static final int MAX_CLOCK_SKEW = 5_000;
    static final int MAX_PACKET_AGE = 120_000;
    static final int DIGEST_LENGTH = 32;
    /**
     * Encoded public keys must begin with these bytes; readPublicKey checks them before decoding.
     */
    public static final byte[] ecPublicKeyPrefix = Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE");
    public static final SecureRandom random = new SecureRandom();

    /**
     * Negative or oversized lengths throw IllegalArgumentException instead of reading past the
     * data.
     */
    public static byte[] readBytes(ByteBuffer buffer, int size) {
        if (size < 0 || size > buffer.remaining())
            throw new IllegalArgumentException();
        byte[] value = new byte[size];
        buffer.get(value);
        return value;
    }

    /**
     * Checks a packet made of header, 32-byte digest and signature against a known announcement.
     * The session UUID and digest must match, the signature over header and digest must verify
     * with the announcement's key, and no bytes may follow. The first two bytes are skipped
     * without being checked.
     */
    public static boolean verifyPacket(KeyMaterial material, byte[] packet) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        ((Buffer) buffer).position(2);
        UUID sender = new UUID(buffer.getLong(), buffer.getLong());
        return sender.equals(material.sessionId) && MessageDigest.isEqual(
                readBytes(buffer, DIGEST_LENGTH), material.digest)
                && verifySignature(packet, buffer.position(), buffer, material.publicKey)
                && !buffer.hasRemaining();
    }

    /**
     * The payload is 133 bytes: timestamp 8, kind 1, location flag 1, digest 32 and encoded public
     * key 91, plus 4 for the two location shorts. The result holds the signed packet, the SHA-256
     * of the bytes before the signature, step count 2 and the raw secret. The secret is not in the
     * signed bytes, so parsePacket can take it as a proof hashed twice.
     */
    public static KeyMaterial createPacket(Session session, KeyPair identity) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        int size = 133;
        byte[] secret = new byte[DIGEST_LENGTH];
        random.nextBytes(secret);
        // The packet carries the random secret hashed twice; the secret itself is kept in the result.
        byte[] digest = secret;
        for (int i = 1; i < 3; i++) digest = sha256(digest);
        UUID sender = session.id;
        GeoPoint location = session.area;
        if (location != null) size += 4;
        ByteBuffer buffer = newHeader((byte) 3, sender, size);
        buffer.putLong(session.startTime)
                .put((byte) session.category.ordinal())
                .put((byte) (location == null ? 0 : 1));
        if (location != null)
            buffer.putShort(location.latitude).putShort(location.longitude);
        // The buffer reserves 91 bytes for the encoded key, the length readPublicKey reads.
        buffer.put(digest).put(identity.getPublic().getEncoded());
        return new KeyMaterial(sender, session.startTime, session.category,
                location, identity.getPublic(), signBytes(buffer.array(), identity.getPrivate()),
                sha256(buffer.array()), 2, secret);
    }

    public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Allocates 18 header bytes plus the payload and writes the header; the caller fills exactly
     * payloadSize bytes.
     */
    public static ByteBuffer newHeader(int code, UUID sessionId, int payloadSize) {
        return ByteBuffer.allocate(18 + payloadSize).put(PROTOCOL)
                .put((byte) code).putLong(sessionId.getMostSignificantBits())
                .putLong(sessionId.getLeastSignificantBits());
    }

    /**
     * Returns null for a packet outside the time window or with an unknown kind, a bad flag, a bad
     * signature or a bad proof. The timestamp must be positive, at most 5,000 ms ahead of now and
     * newer than 120,000 ms ago.
     */
    public static KeyMaterial parsePacket(byte[] packet, long now) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        ((Buffer) buffer).position(2);
        UUID sender = new UUID(buffer.getLong(), buffer.getLong());
        long timestamp = buffer.getLong();
        int kindOrdinal = buffer.get() & 0xff;
        int locationFlag = buffer.get() & 0xff;
        if (timestamp <= 0 || timestamp > now + MAX_CLOCK_SKEW
                || timestamp <= now - MAX_PACKET_AGE
                || locationFlag > 1 || kindOrdinal >= EmergencyType.values().length)
            return null;
        GeoPoint location = locationFlag == 0 ? null
                : new GeoPoint(buffer.getShort(), buffer.getShort());
        byte[] digest = readBytes(buffer, DIGEST_LENGTH);
        PublicKey key = readPublicKey(buffer);
        int signatureStart = buffer.position();
        // Exactly 33 bytes must remain after the signature: a step count and a 32-byte proof, both
        // outside the signed bytes.
        if (!verifySignature(packet, signatureStart, buffer, key) || buffer.remaining() != 33)
            return null;
        int proofStart = buffer.position();
        // The proof hashed steps times must equal the digest. Example: the creator's secret needs
        // 2 steps, its SHA-256 needs 1 and the digest itself needs 0; 3 or more is refused.
        int steps = buffer.get() & 0xff;
        if (steps >= 3) return null;
        byte[] proof = readBytes(buffer, DIGEST_LENGTH);
        byte[] check = proof;
        for (int i = 0; i < steps; i++) check = sha256(check);
        if (!MessageDigest.isEqual(digest, check)) return null;
        // Keeps the signed part without the proof and hashes the bytes before the signature, the
        // same value createPacket computed.
        return new KeyMaterial(sender, timestamp, EmergencyType.values()[kindOrdinal], location,
                key, Arrays.copyOf(packet, proofStart), sha256(Arrays.copyOf(packet, signatureStart)),
                steps, proof);
    }

    /**
     * Reads exactly 91 bytes, requires the prefix, and decodes an EC key. The key is rejected
     * unless re-encoding gives the same bytes, so each key is accepted in one byte form only.
     */
    public static PublicKey readPublicKey(ByteBuffer buffer) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encoded = readBytes(buffer, 91);
        if (!Arrays.equals(ecPublicKeyPrefix, Arrays.copyOf(encoded, ecPublicKeyPrefix.length)))
            throw new InvalidKeyException();
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        if (!Arrays.equals(key.getEncoded(), encoded)) throw new InvalidKeyException();
        return key;
    }

    /**
     * Checks a receipt from buildReceipt against the announcement it answers. The session UUID and
     * digest must match, the status ordinal must exist, the responder's signature must verify and
     * nothing may follow. The id is "ack." plus unpadded URL-safe Base64 of SHA-256 over the
     * responder's key, so repeated receipts from one key share an id.
     */
    public static Pair buildAck(KeyMaterial material, byte[] packet)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        ((Buffer) buffer).position(2);
        UUID sender = new UUID(buffer.getLong(), buffer.getLong());
        if (!sender.equals(material.sessionId)
                || !MessageDigest.isEqual(readBytes(buffer, DIGEST_LENGTH), material.digest))
            return null;
        int statusOrdinal = buffer.get() & 0xff;
        if (statusOrdinal >= DeviceStatus.values().length) return null;
        PublicKey key = readPublicKey(buffer);
        if (!verifySignature(packet, buffer.position(), buffer, key) || buffer.hasRemaining())
            return null;
        String id = "ack." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(sha256(key.getEncoded()));
        return new Pair(id, DeviceStatus.values()[statusOrdinal]);
    }

    public static byte[] signBytes(byte[] data, PrivateKey privateKey) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        // The output is the data, then one length byte, then the signature, the form
        // verifySignature reads.
        return ByteBuffer.allocate(data.length + 1 + signature.length).put(data)
                .put((byte) signature.length).put(signature).array();
    }

    public static byte[] buildReceipt(KeyMaterial material, KeyPair identity, DeviceStatus status)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // The receipt payload is 124 bytes: the announcement's 32-byte digest, a status byte and
        // this device's 91-byte key.
        ByteBuffer buffer = newHeader((byte) 4, material.sessionId, 124);
        buffer.put(material.digest).put((byte) status.ordinal()).put(identity.getPublic().getEncoded());
        return signBytes(buffer.array(), identity.getPrivate());
    }

    /**
     * Reads the length byte and signature at the buffer position, requiring 8 to 72 bytes, and
     * verifies the signature over packet bytes 0 to signedLength. Callers pass the position before
     * the length byte, so the signature covers everything before it. A length out of range returns
     * false instead of throwing.
     */
    public static boolean verifySignature(byte[] packet, int signedLength, ByteBuffer buffer,
                                   PublicKey publicKey) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        int signatureLength = buffer.get() & 0xff;
        if (signatureLength < 8 || signatureLength > 72 || buffer.remaining() < signatureLength)
            return false;
        byte[] signature = readBytes(buffer, signatureLength);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(packet, 0, signedLength);
        return verifier.verify(signature);
    }
}
