/*
 * Predicate whose test depends on kind. Kinds 0 and 1 match a ChatMessage whose peer equals the
 * String value. Any other kind keeps a HandshakeSession whose material session id is not a key in
 * the records map of the PeerRateTracker's SessionTracker. An item of the wrong type for its kind fails
 * the cast with ClassCastException.
 */
package unnamed;

import java.util.function.Predicate;

public final class PredicateFilter implements Predicate {
    public final int kind;
    public final Object value;

    public PredicateFilter(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public boolean test(Object item) {
        switch (kind) {
            case 0: {
                    return ((ChatMessage) item).peer.equals((String) value);
                }
            case 1: {
                    return ((ChatMessage) item).peer.equals((String) value);
                }
            default: {
                    return !((PeerRateTracker) value).settings.records.containsKey(((HandshakeSession) item).material.sessionId);
                }
        }
    }
}
