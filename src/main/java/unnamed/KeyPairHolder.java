/*
 * Pairs an identity key pair with an ephemeral key pair and builds an InviteCode from their public
 * keys at construction, passing on its IOException.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyPair;

public final class KeyPairHolder {
	public final KeyPair identityPair;
	public final KeyPair ephemeralPair;
	public final InviteCode session;
	public KeyPairHolder(final KeyPair identityPair, final KeyPair ephemeralPair) throws IOException {
		this.identityPair = identityPair;
		this.ephemeralPair = ephemeralPair;
		session = new InviteCode(identityPair.getPublic(), ephemeralPair.getPublic());
	}
}
