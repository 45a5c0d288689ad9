/*
 * Mutable holder for one peer message: sender session, sequence number, nonce, MAC, payload,
 * expiry and named byte attributes.
 */
package unnamed;

import java.util.HashMap;

public final class PeerMessage {
	public SessionHolder sender;
	public long sequence;
	public byte[] nonce;
	public byte[] mac;
	public byte[] payload;
	public long expiry;
	public final HashMap<String, byte[]> attributes = new HashMap<>();
	public PeerMessage() {
		super();
	}
}
