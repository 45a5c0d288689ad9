/*
 * Parses and validates a JSON probe report of at most 512 characters and derives a key so two
 * reports can be compared. Any validation failure is rethrown unchecked, so construction either
 * gives a fully checked object or throws.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ProbeMatch {
	public final String event;
	public final String probe;
	public final String node;
	public final String nonce;
	public final boolean source;
	public final int hops;
	public final String raw;
	public final String matchKey;

	public ProbeMatch(final String raw) {
		try {
			if (raw == null || raw.length() > 512)
				throw new IOException();
			final JSONObject json = new JSONObject(raw);
			// If expected_hops is present, the three-hop form applies, which needs exactly seven
			// keys and expected_hops equal to 3. The two-hop form needs exactly six keys.
			hops = json.has("expected_hops")
					? 3
					: 2;
			// Counting keys rejects any extra field; app must be android_messenger and source must
			// be a boolean.
			if (json.length() != (hops == 3 ? 7 : 6)
					|| !"android_messenger".equals(json.get("app"))
					|| !(json.get("source") instanceof Boolean)
					|| hops == 3
							&& !Integer.valueOf(3)
									.equals(json.get("expected_hops")))
				throw new IOException();
			event = readHexField(json, "event", 16);
			probe = readHexField(json, "probe", 32);
			node = readHexField(json, "node", 16);
			nonce = readHexField(json, "nonce", 32);
			source = json.getBoolean("source");
			this.raw = raw;
			// The key is the hex of ASCII text joining event, probe and hop count; for hops 2 the
			// text ends with "/2".
			matchKey = ChatTestSession.toHex(("eser/chat/probe/match/v1/"
					+ event + probe + "/" + hops).getBytes(StandardCharsets.US_ASCII));
		} catch (final Exception exception) {
			throw sneakyThrow(exception);
		}
	}

	public static String readHexField(final JSONObject json, final String name,
                                     final int characters) {
		try {
			final Object value = json.get(name);
			// Each field must be lowercase hex of exactly the given length: 16 characters for
			// event and node, 32 for probe and nonce.
			if (!(value instanceof String)
					|| !((String) value).matches("[0-9a-f]{" + characters + "}"))
				throw new IOException();
			return (String) value;
		} catch (final Exception exception) {
			throw sneakyThrow(exception);
		}
	}

	public boolean matches(final ProbeMatch other) {
		// Two reports match when event, probe and hops agree through matchKey and node, nonce and
		// source are also equal.
		return other != null && matchKey.equals(other.matchKey) && node.equals(other.node)
				&& nonce.equals(other.nonce) && source == other.source;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
