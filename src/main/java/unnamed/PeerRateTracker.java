/*
 * Tracks handshake sessions, both those kept by key and one local session, and limits how often
 * queries to each peer are queued. Each session records in queryTimes when each peer was
 * last queried, at most 16 peers, and a new query to the same peer is held back for 8 seconds.
 * Peers listed in acknowledgedPeers are skipped. When the tracker is turned off, these per-session
 * records are cleared. A separate map holds up to 16 TransferStats, created on first use with -1
 * in every time and byte field.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class PeerRateTracker {
    public final SessionTracker settings;
    public final LinkedHashMap entries = new LinkedHashMap();
    public final LinkedHashMap statsByKey = new LinkedHashMap();
    public HandshakeSession localState;
    public boolean enabled;

    public PeerRateTracker(SessionTracker session) {
        this.settings = session;
    }

    /**
     * With start 1000 and a window of 8000, now 8999 is inside and 9000 is not; a now earlier than
     * start counts as outside, so a clock going backwards allows a new query.
     */
    public static boolean isWithinWindow(long start, long now, long window) {
        return start >= 0 && now >= start && now - start < window;
    }

    public final boolean canSend(HandshakeSession handshakeSession, String peer) {
        // True only if the session has info, the peer is not the session's own peer, and either
        // the session is the local one or the tracker is enabled while settings report running.
        return (handshakeSession == null || handshakeSession.info == null || ((handshakeSession != this.localState && !(this.enabled && this.settings.running)) || peer.equals(handshakeSession.peerId))) ? false : true;
    }

    public final void setActive(boolean active) {
        // Being enabled also requires the settings to be running, so turning it on while stopped
        // behaves like turning it off.
        this.enabled = active && this.settings.running;
        if (this.enabled) {
            return;
        }
        Iterator it = this.entries.values().iterator();
        while (it.hasNext()) {
            HandshakeSession handshakeSession = (HandshakeSession) it.next();
            handshakeSession.queryTimes.clear();
            handshakeSession.acknowledgedPeers.clear();
            handshakeSession.receiptStatuses.clear();
        }
    }

    public final void removeKey(String key) {
        this.statsByKey.remove(key);
        Iterator it = getAllStates().iterator();
        while (it.hasNext()) {
            HandshakeSession handshakeSession = (HandshakeSession) it.next();
            handshakeSession.queryTimes.remove(key);
            handshakeSession.acknowledgedPeers.remove(key);
        }
    }

    public final void tryAddQuery(HandshakeSession handshakeSession, String peer, long now, ArrayList queries) {
        if (canSend(handshakeSession, peer)) {
            HashSet hashSet = handshakeSession.acknowledgedPeers;
            HashMap hashMap = handshakeSession.queryTimes;
            if (hashSet.contains(peer)) {
                return;
            }
            Long last = (Long) hashMap.get(peer);
            // A peer with no record is accepted only while fewer than 16 are tracked; a known peer
            // is accepted once its last query is outside the 8-second window. The time is recorded
            // before the query is queued.
            if ((last != null || hashMap.size() < 16) && (last == null || !isWithinWindow(last.longValue(), now, 8000L))) {
                hashMap.put(peer, Long.valueOf(now));
                queries.add(new NamedBytes(peer, handshakeSession.info));
            }
        }
    }

    public final TransferStats getOrCreateStats(String key) {
        TransferStats transferStats = (TransferStats) this.statsByKey.get(key);
        // Once 16 keys exist, an unknown key gets null back, so callers must handle null.
        if (transferStats == null && this.statsByKey.size() < 16) {
            TransferStats created = new TransferStats();
            created.helloReceivedAt = -1L;
            created.firstSeen = -1L;
            created.lastSeen = -1L;
            created.startTime = -1L;
            created.lastTime = -1L;
            this.statsByKey.put(key, created);
            transferStats = created;
        }
        return transferStats;
    }

    public final ArrayList getAllStates() {
        // Builds a new list from the keyed sessions and adds the local session last, so removeKey
        // can walk every session, the local one included.
        ArrayList arrayList = new ArrayList(this.entries.values());
        HandshakeSession handshakeSession = this.localState;
        if (handshakeSession != null) {
            arrayList.add(handshakeSession);
        }
        return arrayList;
    }
}
