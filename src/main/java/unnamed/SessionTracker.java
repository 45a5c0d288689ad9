/*
 * Tracks one local SOS session alongside sessions received from others, and enforces cooldowns,
 * expiry windows and size limits on both. startSession first purges stale state, then refuses to
 * start within 180000 ms of the previous start. Outside fallback mode it also creates an EC
 * secp256r1 key pair and stores it in the shared PeerRateTracker. endSession clears that state and
 * returns a close packet for the caller to send. remember stores a received session, and
 * canAcceptSession and canRecord gate new entries by size. purgeExpired must be called regularly
 * to drop expired entries from every map.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class SessionTracker {
    /**
     * Owner to list of timestamps, used when storeMultiple is set; canRecord caps it at 4 entries
     * per owner and 128 owners.
     */
    public final HashMap history = new HashMap();
    /**
     * Owner to a single timestamp, used when storeMultiple is off; canRecord stops new owners once
     * 128 are stored.
     */
    public final HashMap timestamps = new HashMap();
    public long lastStartTime;
    /**
     * Received sessions keyed by id, kept in insertion order; canAcceptSession refuses new ids
     * once 32 are held.
     */
    public final LinkedHashMap<UUID, Session> records = new LinkedHashMap<>();
    /**
     * Session id to the time after which it may be forgotten; canAcceptSession rejects any id
     * still listed here.
     */
    public final HashMap expirations = new HashMap();
    public final HashMap peerStatuses = new HashMap();
    public final HashMap queriedPeers = new HashMap();
    public final PeerRateTracker relay = new PeerRateTracker(this);
    public Session session;
    public boolean fallback;
    public boolean running;

    public SessionTracker(long timestamp) {
        this.lastStartTime = timestamp;
    }

    /**
     * Writes an 18-byte header: version byte 1, the command byte, then the UUID's two longs in
     * big-endian order. The buffer comes back positioned at 18, so callers put extraSize more
     * bytes after it. For example, command 5 with extraSize 0 gives an 18-byte array.
     */
    public static ByteBuffer createPacket(int command, UUID sessionId, int extraSize) {
        ByteBuffer buffer = ByteBuffer.allocate(18 + extraSize);
        buffer.put((byte) 1);
        buffer.put((byte) command);
        buffer.putLong(sessionId.getMostSignificantBits());
        buffer.putLong(sessionId.getLeastSignificantBits());
        return buffer;
    }

    public final void remember(Session session, long timestamp, boolean storeMultiple) {
        UUID sessionId = session.id;
        String owner = session.senderAddress;
        if (storeMultiple) {
            ((List) history.computeIfAbsent(owner, k -> new ArrayList())).add(timestamp);
        } else {
            timestamps.put(owner, timestamp);
        }
        // The id outlives the session by 120000 ms, so a late repeat of the same id is still
        // refused by canAcceptSession.
        expirations.put(sessionId, session.startTime + 120000);
        records.put(sessionId, session);
    }

    public final boolean isActive() {
        return session != null && !fallback;
    }

    /**
     * All four must hold: the id is unseen, fewer than 32 records, fewer than 128 expirations, and
     * the id is not the local session's own.
     */
    public final boolean canAcceptSession(UUID sessionId) {
        return !expirations.containsKey(sessionId)
                && records.size() < 32
                && expirations.size() < 128
                && (session == null || !sessionId.equals(session.id));
    }

    /**
     * Returns null when no session is open. Otherwise it returns a command-5 packet with no
     * payload and drops the local key parameters and session caches, so the caller must send the
     * bytes.
     */
    public final byte[] endSession() {
        if (session == null) {
            return null;
        }

        byte[] message = createPacket(5, session.id, 0).array();
        session = null;
        relay.localState = null;
        queriedPeers.clear();
        peerStatuses.clear();
        return message;
    }

    public final Session startSession(EmergencyType emergencyType, GeoPoint location, long timestamp, boolean fallbackMode) {
        purgeExpired(timestamp);
        // The purge above runs even when the input is then rejected.
        if (timestamp <= 0 || emergencyType == null) {
            return null;
        }

        // A new session may only start once the cooldown since the previous start has passed.
        if (lastStartTime > 0 && timestamp - lastStartTime < 180000) {
            // Example: with lastStartTime 1000000 and timestamp 1100000, the gap is 100000, below
            // 180000, so nothing starts. A lastStartTime of 0 skips the check.
            return null;
        }

        Session newSession = new Session(UUID.randomUUID(), emergencyType, location, timestamp, null);
        // If key setup fails, the method returns before touching session, fallback or
        // lastStartTime, so a failed attempt starts no cooldown.
        if (!fallbackMode) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair localKeyPair = generator.generateKeyPair();
                relay.localState = new HandshakeSession(PacketCodec.createPacket(newSession, localKeyPair), localKeyPair, null);
            } catch (GeneralSecurityException | RuntimeException error) {
                relay.localState = null;
                return null;
            }
        }

        // State is committed only after key setup has succeeded.
        fallback = fallbackMode;
        lastStartTime = timestamp;
        session = newSession;
        peerStatuses.clear();
        queriedPeers.clear();
        return session;
    }

    public final void purgeExpired(long now) {
        // The local session survives only while now lies in [startTime - 5000, startTime + 120000).
        // With startTime 200000, a now of 194999 ends it, 195000 keeps it, and 320000 ends it.
        if (session != null && (now < session.startTime - 5000 || now - session.startTime >= 120000)) {
            endSession();
        }

        records.values().removeIf(new ExpiryPredicate(now, 2));
        expirations.values().removeIf(new ExpiryPredicate(now, 3));
        timestamps.values().removeIf(new ExpiryPredicate(now, 4));
        // Old timestamps are pruned from each owner's list first, so the next line can drop the
        // owners whose lists became empty; the order of these two lines matters.
        history.values().forEach(new ExpiredItemRemover(now));
        history.values().removeIf(new EmptyListPredicate());

        relay.entries.values().removeIf(new PredicateFilter(2, relay));
        // Local key parameters are dropped whenever the owner has no session left after the purge.
        if (relay.settings.session == null) {
            relay.localState = null;
        }
    }

    /**
     * Without storeMultiple, refuses an owner already present or any new owner once 128 are
     * stored. With it, refuses a fifth timestamp for an owner, or a new owner once 128 lists
     * exist. Example: an owner with 4 timings gets false.
     */
    public final boolean canRecord(String owner, boolean storeMultiple) {
        if (!storeMultiple) {
            if (timestamps.containsKey(owner) || timestamps.size() >= 128) {
                return false;
            }
        } else {
            List timings = (List) history.get(owner);
            if (timings == null ? history.size() >= 128 : timings.size() >= 4) {
                return false;
            }
        }

        return true;
    }

    /**
     * Turning running off drops records and relay sessions and deactivates the relay. Sender
     * timings are cleared outright when no local parameters exist; otherwise they are kept with
     * the peer's hello time (helloReceivedAt) reset to -1. Turning it on only sets the flag.
     */
    public final void setRunning(boolean running) {
        this.running = running;
        if (!running) {
            records.clear();
            relay.setActive(false);
            relay.entries.clear();
            if (relay.localState == null) {
                relay.statsByKey.clear();
                return;
            }

            for (Object timing : relay.statsByKey.values()) {
                ((TransferStats) timing).helloReceivedAt = -1;
            }
        }
    }

    /**
     * True while a non-fallback local session is open. Otherwise it needs the relay enabled, the
     * owner running, and at least one relay session holding info.
     */
    public final boolean hasReadyKey() {
        if (isActive()) {
            return true;
        }

        if (!relay.enabled || !relay.settings.running) {
            return false;
        }

        for (Object params : relay.entries.values()) {
            if (((HandshakeSession) params).info != null) {
                return true;
            }
        }

        return false;
    }
}
