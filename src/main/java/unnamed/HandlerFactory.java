/*
 * Per-link crypto of a relay test: the peer's handshake result and the AES-256 key both ends of
 * the link derive from ECDH of their agreement keys and the two handshake nonces. seal builds the
 * frame [5][12-byte nonce][AES-GCM ciphertext] that ChatTestSession.handleIncoming opens, and
 * seenNonces holds the last 128 nonces received on the link in arrival order.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class HandlerFactory {
    private static final SecureRandom RANDOM = new SecureRandom();

    public final SessionHolder session;
    public final SecretKey key;
    public final LinkedHashSet seenNonces = new LinkedHashSet();

    /**
     * session is what MailboxStore.parseHandshake returned for the peer's hello; localNonce is the
     * nonce this side sent and peerNonce the one the peer sent. The nonces are ordered by their
     * bytes, so both ends feed them to the key derivation the same way.
     */
    public HandlerFactory(KeyPairHolder identity, SessionHolder session, byte[] localNonce,
                          byte[] peerNonce) throws GeneralSecurityException {
        this.session = session;
        boolean localFirst = ByteBuffer.wrap(localNonce).compareTo(ByteBuffer.wrap(peerNonce)) <= 0;
        byte[] first = localFirst ? localNonce : peerNonce;
        byte[] second = localFirst ? peerNonce : localNonce;
        byte[] salt = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, salt, first.length, second.length);
        this.key = StreamWriter.deriveKey(identity.ephemeralPair.getPrivate(),
                (PublicKey) session.session.account, salt,
                "selam-mail-volunteer-link-v1".getBytes(StandardCharsets.US_ASCII));
    }

    public byte[] seal(byte[] plain) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] sealed = newCipher(key, nonce, Cipher.ENCRYPT_MODE).doFinal(plain);
        byte[] frame = new byte[13 + sealed.length];
        frame[0] = 5;
        System.arraycopy(nonce, 0, frame, 1, 12);
        System.arraycopy(sealed, 0, frame, 13, sealed.length);
        return frame;
    }

    public static Cipher newCipher(SecretKey key, byte[] nonce, int mode) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
