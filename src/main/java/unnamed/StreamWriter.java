/*
 * Static helpers for the binary formats: SHA-256 digests, a URL-safe Base64 encoder without
 * padding, length-prefixed byte blocks (an int length, then the bytes) with a maximum on read,
 * a check that nothing follows, payload serialization, EC public key decoding and signature
 * checks. Also the message crypto of the mailbox: building, opening and acknowledging
 * SelamPackets, and the ECDH/HKDF key derivation they and the relay-test links use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StreamWriter {
    /** URL-safe and unpadded, so its output can be used in file names and key aliases. */
    public static final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    private static final SecureRandom RANDOM = new SecureRandom();

    private StreamWriter() {
    }

    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the length as an int, then the bytes. */
    public static void writeBytes(DataOutputStream output, byte[] data) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }

    /** Reads a block written by writeBytes; a negative length or one above max throws. */
    public static byte[] readBytes(DataInputStream input, int max) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > max) throw new IOException("Block length " + length + " out of range");
        byte[] data = new byte[length];
        input.readFully(data);
        return data;
    }

    public static DataInputStream openReader(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Throws if any byte is left in the input. */
    public static void expectEnd(DataInputStream input) throws IOException {
        if (input.read() != -1) throw new IOException("Unexpected trailing data");
    }

    /** Runs the writer against a fresh stream and returns what it wrote. */
    public static byte[] serialize(PayloadWriter writer) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(buffer)) {
            writer.write(output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buffer.toByteArray();
    }

    /** Decodes an X.509-encoded EC public key. */
    public static PublicKey decodePublicKey(byte[] encoded)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** Checks a SHA256withECDSA signature over data. */
    public static boolean verifySignature(PublicKey key, byte[] data, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * Builds the signed v1 packet for one message: a random 16-byte session id (22 Base64
     * characters), an expiry one day after now, a random salt and 12-byte IV, and the body
     * encrypted with AES-GCM under the message key, with the packet header (signedBytes) as
     * associated data. A body whose ciphertext falls outside what SelamPacket.parse accepts (more
     * than 16 and at most 1,216 bytes) is refused: the store would be saved but could never be
     * loaded again.
     */
    public static SelamPacket createPacket(KeyPairHolder identity, InviteCode recipient, String body,
                                           long now, boolean volunteer)
            throws IOException, GeneralSecurityException {
        byte[] plain = body.getBytes(StandardCharsets.UTF_8);
        if (plain.length == 0 || plain.length + 16 > 1_216) {
            throw new IOException(AppUpdater.localized(
                    "Mesaj boş ya da çok uzun",
                    "The message is empty or too long"));
        }
        byte[] sessionId = new byte[16];
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(sessionId);
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        SelamPacket header = new SelamPacket(volunteer, (byte) 1, encoder.encodeToString(sessionId),
                (String) identity.session.keyHash, (String) recipient.keyHash, now + 86_400_000L,
                salt, iv, new byte[0], new byte[0]);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, messageKey(identity, recipient, header),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(header.signedBytes());
        byte[] ciphertext = cipher.doFinal(plain);
        return new SelamPacket(volunteer, (byte) 1, header.sessionId, header.senderKey,
                header.recipientKey, header.timestamp, salt, iv, ciphertext, new byte[0])
                .sign(identity.identityPair.getPrivate());
    }

    /**
     * Opens a v1 packet from a contact: the sender's identity key must verify the signature
     * first, then the body is decrypted with the same message key createPacket used.
     */
    public static String deriveToken(KeyPairHolder identity, InviteCode sender, SelamPacket packet)
            throws IOException, GeneralSecurityException {
        if (packet.version != 1
                || !verifySignature((PublicKey) sender.subscription, signedData(packet), packet.signature)) {
            throw new IOException(AppUpdater.localized("Geçersiz imza", "Invalid signature"));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, messageKey(identity, sender, packet),
                new GCMParameterSpec(128, packet.iv));
        cipher.updateAAD(packet.signedBytes());
        return new String(cipher.doFinal(packet.ciphertext), StandardCharsets.UTF_8);
    }

    /**
     * The v2 acknowledgment of a received packet: same session id and timestamp, sender and
     * recipient swapped, empty salt and IV, and the SHA-256 of the packet's encoding as its
     * 32-byte ciphertext, signed with this account's identity key.
     */
    public static SelamPacket createReply(KeyPairHolder identity, SelamPacket packet)
            throws IOException, GeneralSecurityException {
        return new SelamPacket(packet.volunteer, (byte) 2, packet.sessionId, packet.recipientKey,
                packet.senderKey, packet.timestamp, new byte[0], new byte[0], digest(packet.encode()),
                new byte[0]).sign(identity.identityPair.getPrivate());
    }

    /**
     * True when ack is createReply's answer to original, signed by the contact it was sent to.
     */
    public static boolean isValidAck(InviteCode sender, SelamPacket original, SelamPacket ack)
            throws IOException, GeneralSecurityException {
        return ack.version == 2 && ack.sessionId.equals(original.sessionId)
                && ack.senderKey.equals(original.recipientKey)
                && ack.recipientKey.equals(original.senderKey)
                && ack.timestamp == original.timestamp
                && MessageDigest.isEqual(ack.ciphertext, digest(original.encode()))
                && verifySignature((PublicKey) sender.subscription, signedData(ack), ack.signature);
    }

    /**
     * AES-256 key from ECDH between own and peer key, run through HKDF-SHA256 with the given salt
     * and info.
     */
    public static SecretKey deriveKey(PrivateKey own, PublicKey peer, byte[] salt, byte[] info)
            throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(peer, true);
        byte[] shared = agreement.generateSecret();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(shared);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return new SecretKeySpec(mac.doFinal(), "AES");
    }

    /**
     * Key for one message between this account and a contact: ECDH of this account's agreement
     * key with the contact's, salted with the packet's salt and bound to its session id, sender
     * and recipient, so both ends derive the same key.
     */
    private static SecretKey messageKey(KeyPairHolder identity, InviteCode peer, SelamPacket packet)
            throws GeneralSecurityException {
        byte[] info = ("selam-mail-v1/message/" + packet.sessionId + "/" + packet.senderKey + "/"
                + packet.recipientKey).getBytes(StandardCharsets.US_ASCII);
        return deriveKey(identity.ephemeralPair.getPrivate(), (PublicKey) peer.account, packet.salt, info);
    }

    /** The bytes a packet signature covers: signedBytes, then the ciphertext block. */
    private static byte[] signedData(SelamPacket packet) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(buffer)) {
            output.write(packet.signedBytes());
            writeBytes(output, packet.ciphertext);
        }
        return buffer.toByteArray();
    }
}
