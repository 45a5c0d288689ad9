/*
 * Signed packet of the selam-mail protocol: parse reads and validates wire bytes, sign returns a
 * copy carrying an SHA256withECDSA signature, and encode writes the packet back out. The signed
 * data is signedBytes followed by the ciphertext as written by StreamWriter.writeBytes. encode
 * writes that same sequence ahead of the signature, so the signed bytes can be recomputed from the
 * encoded form. The volunteer flag selects a separate protocol label.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public final class SelamPacket {
	public final boolean volunteer;
	public final byte version;
	public final String sessionId;
	public final String senderKey;
	public final String recipientKey;
	public final long timestamp;
	public final byte[] salt;
	public final byte[] iv;
	public final byte[] ciphertext;
	public final byte[] signature;
	public SelamPacket(final boolean volunteer, final byte version, final String sessionId, final String senderKey,
			final String recipientKey, final long timestamp, final byte[] salt, final byte[] iv,
			final byte[] ciphertext, final byte[] signature) {
		this.volunteer = volunteer;
		this.version = version;
		this.sessionId = sessionId;
		this.senderKey = senderKey;
		this.recipientKey = recipientKey;
		this.timestamp = timestamp;
		this.salt = salt;
		this.iv = iv;
		this.ciphertext = ciphertext;
		this.signature = signature;
	}

	public static SelamPacket parse(final byte[] data, final boolean volunteer) throws IOException {
		// Input over 4096 bytes is rejected before any parsing.
		if (data.length > 4096) Errors.throwChecked(AppUpdater.localized("Paket fazla uzun", "The packet is too long"));
		final DataInputStream in = StreamWriter.openReader(data);
		final String labelValue = in.readUTF();
		// The leading label must match the mode exactly, so a volunteer probe cannot be parsed as
		// a normal packet, or the reverse.
		final String expectedLabel = volunteer ? "selam-mail-volunteer-probe-v1" : "selam-mail-v1";
		if (!expectedLabel.equals(labelValue))
			Errors.throwChecked(AppUpdater.localized("Sürüm uyuşmuyor", "The protocol versions do not match"));
		final byte version = in.readByte();
		final String sessionId = in.readUTF();
		final String senderKey = in.readUTF();
		final String recipientKey = in.readUTF();
		final long timestamp = in.readLong();
		// Each byte field is read with its own bound (150 for salt, 12 for iv, 1216 for
		// ciphertext, 80 for signature), and expectEnd rejects trailing bytes.
		final byte[] salt = StreamWriter.readBytes(in, 150);
		final byte[] iv = StreamWriter.readBytes(in, 12);
		final byte[] ciphertext = StreamWriter.readBytes(in, 1216);
		final byte[] signature = StreamWriter.readBytes(in, 80);
		StreamWriter.expectEnd(in);
		// Session ids must be 22 characters and both keys 43, sender and recipient must differ, a
		// signature must be present, and only versions 1 and 2 are accepted.
		if (sessionId.length() != 22 || senderKey.length() != 43 || recipientKey.length() != 43
				|| senderKey.equals(recipientKey) || signature.length == 0
				|| version != 1 && version != 2)
			Errors.throwChecked(AppUpdater.localized("Geçersiz başlık", "Invalid packet header"));
		// Version 1 needs a 12-byte iv, a non-empty salt and more than 16 bytes of ciphertext.
		// Version 2 instead needs exactly 32 bytes of ciphertext and an empty salt and iv.
		if (version == 1 && (iv.length != 12 || salt.length == 0 || ciphertext.length <= 16))
			throw new IOException();
		if (version == 2
				&& (ciphertext.length != 32 || salt.length != 0 || iv.length != 0))
			throw new IOException();
		return new SelamPacket(volunteer, version, sessionId, senderKey, recipientKey, timestamp, salt, iv, ciphertext,
				signature);
	}

	public byte[] encode() throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(output)) {
			// The body is built on its own so it holds exactly the bytes that sign feeds to the
			// signature.
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (DataOutputStream bodyOut = new DataOutputStream(body)) {
				bodyOut.write(signedBytes());
				StreamWriter.writeBytes(bodyOut, ciphertext);
			}
			out.write(body.toByteArray());
			StreamWriter.writeBytes(out, signature);
		}
		return output.toByteArray();
	}

	public byte[] signedBytes() {
		return StreamWriter.serialize(new MailPayloadWriter(1, this));
	}

	public SelamPacket sign(final PrivateKey key)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(output)) {
			out.write(signedBytes());
			StreamWriter.writeBytes(out, ciphertext);
		}
		// The signature covers signedBytes plus the ciphertext block. This packet's own signature
		// field is ignored, and a new packet is returned, leaving this one unchanged.
		final Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(key);
		signature.update(output.toByteArray());
		return new SelamPacket(volunteer, version, sessionId, senderKey, recipientKey, timestamp, salt, iv, ciphertext,
				signature.sign());
	}
}
