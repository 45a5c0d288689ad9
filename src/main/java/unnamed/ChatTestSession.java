/*
 * Runs a multi-hop chat delivery test between nearby peers, tied to the test invitation that the
 * hopTest held when the session was created. A private MailboxStore holds the test contact,
 * and each link has its own PeerHandler state in sessions. Sealed frames carry the messages: type
 * 1 announces the match key, type 2 carries the raw invitation, type 3 carries a forwarded packet
 * or an acknowledgement, and type 4 confirms which packet was chosen. takePendingMessages builds
 * outgoing frames for one link and handleIncoming decrypts and applies incoming ones. Both first
 * call isSessionValid, which resets the session once it expires or its conditions stop holding.
 * Progress is reported through hopTest.onPeerReport.
 */
package unnamed;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ChatTestSession {
    /**
     * The app's main mailbox, used for contacts, blocking checks, identity and the invite setting;
     * chat is the separate test mailbox.
     */
    public final MailboxStore mailbox;
    public final ChatContext hopTest;
    public final TimeSource clock;

    public final TimeSource monotonicClock;
    public final long createdAt;
    /**
     * Parsed from the invitation JSON captured at construction, or from an empty string when no
     * test was active; isSessionValid compares its raw text against later snapshots.
     */
    public final ProbeMatch localSession;
    /**
     * Maps a link key to its PeerHandler. Both frame methods ignore keys that are missing here,
     * and reset clears the map.
     */
    public final HashMap sessions = new HashMap();
    public MailboxStore chat;
    public final String contactId;
    public boolean hostMode;
    public ProbeMatch selectedPeer;
    /**
     * activeSender is the link account whose packet this node accepted, and pendingSender is the
     * link account this node forwarded a packet to; both stay empty until set.
     */
    public String activeSender = "", pendingSender = "";
    public ProbeMatch peerCandidate;
    public ProbeMatch candidateSession;
    /**
     * Hex digest of the packet this node accepted or forwarded; it is sent in type 4 frames and
     * compared against incoming ones.
     */
    public String expectedDigest = "";
    /**
     * Hop index of the accepted packet. The value -1 means nothing has been accepted yet, which
     * makes hop 0 the only hop takePendingMessages may forward.
     */
    public int selectedIndex = -1;
    public SelamPacket selectedReceipt;
    public String selectedHash = "";
    public byte[] signature = new byte[0];
    /**
     * Each flag is only ever set to true, so every report or acknowledgement it guards happens at
     * most once per session.
     */
    public boolean sourceAcked, sentAck, receivedSent, closed;
    public ProbeMatch approvedPeer;

    public ChatTestSession(MailboxStore mailbox, ChatContext hopTest,
                           String contactId, TimeSource clock,
                           TimeSource monotonicClock) {
        this.mailbox = mailbox;
        this.hopTest = hopTest;
        this.clock = clock;
        this.monotonicClock = monotonicClock;
        this.createdAt = SystemClock.elapsedRealtime();
        String raw;
        // The active flag and the invitation are read under the store's lock so that both come
        // from the same moment.
        synchronized (hopTest) {
            raw = hopTest.isTestActive() ? hopTest.invitationJson : "";
        }
        this.localSession = new ProbeMatch(raw);
        ProbeMatch local = this.localSession;
        // The contact id is kept only when this node is the test source; every other node keeps an
        // empty id.
        this.contactId = local.source ? contactId : "";
        this.chat = new MailboxStore(mailbox.identity, new MemoryDataHolder(), true);
        this.hostMode = mailbox.includeInvites;
        this.chat.setIncludeInvites(hostMode);
        // A source must already have the selected contact, or construction fails through
        // Errors.throwChecked. The source copies the contact's key into the test mailbox and sends
        // a message on the synthetic topic, keeping the resulting packet as selectedReceipt.
        if (local.source) {
            ServiceEntry selected = findContact(contactId);
            if (selected == null) {
                Errors.throwChecked("Select a Chat contact for this test");
            }
            this.selectedPeer = local;
            this.chat.addContact("Test", (String) selected.handler.key);
            this.selectedReceipt = this.chat.sendMessage(contactId,
                    syntheticTopic(local), System.currentTimeMillis())
                    .packet;
        }
    }

    /**
     * Builds the bytes that the terminal node signs and the source verifies: a fixed label, then
     * event, probe, node, nonce and the hash, each written as length-prefixed modified UTF-8. Both
     * sides must write the same fields in the same order, or the signature check fails.
     */
    public static byte[] buildTerminalReceipt(ProbeMatch session,
                                              String hash) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(output)) {
            out.writeUTF("eser/chat/test/terminal-receipt/v1");
            out.writeUTF(session.event);
            out.writeUTF(session.probe);
            out.writeUTF(session.node);
            out.writeUTF(session.nonce);
            out.writeUTF(hash);
        }
        return output.toByteArray();
    }

    /**
     * Hashes the input with StreamWriter.digest and then hex-encodes the digest, high nibble first;
     * the mask after the unsigned shift handles negative bytes, so -1 gives "ff". A 32-byte digest
     * yields the 64 lowercase characters that callers check for.
     */
    public static String toHex(byte[] input) {
        StringBuilder output = new StringBuilder(64);
        for (byte value : StreamWriter.digest(input)) {
            output.append(Character.forDigit(value >>> 4 & 15, 16)).append(Character.forDigit(value & 15, 16));
        }
        return output.toString();
    }

    public static String syntheticTopic(ProbeMatch session) {
        return "eser/chat/synthetic/v1/" + session.event + "/" + session.probe
                + "/" + session.node + "/" + session.nonce;
    }

    /**
     * Frame body: one kind byte followed by the value as length-prefixed UTF.
     */
    public static byte[] buildControlMessage(int kind,
                                             String value) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(output)) {
            out.writeByte(kind);
            out.writeUTF(value);
        }
        return output.toByteArray();
    }

    /**
     * Each failed check calls reset, which sets closed, so after the first failure every later
     * call returns false.
     */
    public final boolean isSessionValid() {
        long started = createdAt;
        long now = SystemClock.elapsedRealtime();
        // A test session expires after ten minutes.
        if (closed || now < started || now - started >= 600_000) {
            reset();
            return false;
        }
        ProbeMatch local = this.localSession;
        String currentTestSession;
        synchronized (hopTest) {
            currentTestSession = hopTest.isTestActive() ? hopTest.invitationJson : "";
        }
        // The invitation must match, character for character, the one seen at construction, so
        // ending or replacing the test ends this session.
        if (!local.raw.equals(currentTestSession)) {
            reset();
            return false;
        }
        if (local.source && findContact(contactId) == null) {
            reset();
            return false;
        }
        // On the terminal node, where approvedPeer equals the local invitation, the contact that
        // sent the accepted packet must still exist.
        if (local.matches(approvedPeer)
                && selectedReceipt != null
                && findContact(selectedReceipt.senderKey) == null) {
            reset();
            return false;
        }
        // A relay that accepted a packet loses the session if invite forwarding was turned off
        // before any approval arrived.
        if (hostMode && !mailbox.includeInvites && !local.source
                && selectedIndex >= 0 && approvedPeer == null) {
            reset();
            return false;
        }
        // When all checks pass, the test mailbox takes on the main mailbox's current invite
        // setting.
        hostMode = mailbox.includeInvites;
        this.chat.setIncludeInvites(hostMode);
        return true;
    }

    /**
     * Only closed keeps the object dead after this call; flags, selected peers and digests keep
     * their values.
     */
    public final void reset() {
        closed = true;
        sessions.clear();
        chat = null;
        selectedReceipt = null;
        signature = new byte[0];
    }

    /**
     * A link is active when it has a parsed peer invitation, announced the same match key, and was
     * heard from within the last 35 seconds.
     */
    public final boolean isPeerActive(PeerHandler peer) {
        return peer.match != null && peer.topic.equals(localSession.matchKey)
                && withinWindow(peer.lastSeen, 35_000);
    }

    public final ServiceEntry findContact(String id) {
        ServiceEntry entry = (ServiceEntry) mailbox.contacts.get(id);
        return entry == null || entry.required ? null : entry;
    }

    /**
     * A negative timestamp, such as the -1 used to force a resend, is always outside the window.
     * Example: with now at 10000, timestamp 6000 and a maximum age of 5000, the age of 4000 is
     * inside the window.
     */
    public final boolean withinWindow(long timestamp, long maxAgeMillis) {
        long now = SystemClock.elapsedRealtime();
        return timestamp >= 0 && now >= timestamp
                && now - timestamp < maxAgeMillis;
    }

    /**
     * Returns the sealed frames due on one link, each kind at most once per 5 seconds, and at most
     * one packet frame per call. The list is empty for an unknown link, an invalid session or a
     * blocked account.
     */
    public final ArrayList takePendingMessages(
            String sessionKey)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        PeerHandler session = (PeerHandler) sessions.get(sessionKey);
        ArrayList output = new ArrayList();
        if (session == null) {
            return output;
        }
        HandlerFactory record = session.factory;
        if (!isSessionValid() || this.mailbox.isBlocked(record.session.accountId)) {
            return output;
        }
        long now = SystemClock.elapsedRealtime();
        ProbeMatch local = this.localSession;
        // The type 1 announcement is sent before the peer is known to be in the same test, so two
        // links can find out that their match keys are equal.
        if (!withinWindow(session.lastControlSent, 5_000)) {
            session.lastControlSent = now;
            output.add(record.seal(buildControlMessage(1, local.matchKey)));
        }
        if (!session.topic.equals(local.matchKey)
                || !withinWindow(session.lastSeen, 35_000)) {
            return output;
        }
        // The full invitation is sent only after the peer announced the same match key within the
        // last 35 seconds.
        if (!withinWindow(session.lastAckSent, 5_000)) {
            session.lastAckSent = now;
            output.add(record.seal(buildControlMessage(2, local.raw)));
        }
        if (!isPeerActive(session)) {
            return output;
        }
        // Confirms the accepted packet back to its sender with its digest and index, whenever the
        // last confirmation is 5 seconds old.
        if (selectedIndex >= 0 && activeSender.equals(record.session.accountId)
                && session.match.matches(peerCandidate)
                && !withinWindow(session.lastSelectedSent, 5_000)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (DataOutputStream dataOutput = new DataOutputStream(body)) {
                dataOutput.writeByte(4);
                dataOutput.writeUTF(expectedDigest);
                dataOutput.writeByte(selectedIndex);
            }
            output.add(record.seal(body.toByteArray()));
            session.lastSelectedSent = now;
        }
        if (withinWindow(session.lastMessageSent, 5_000)) {
            return output;
        }
        for (Object item : chat.collectOutgoing(record.session, System.currentTimeMillis())) {
            IndexedValue message = (IndexedValue) item;
            SelamPacket packet = message.value;
            boolean invitation = packet.version == 1;
            // The item index counts down from 4, so the hop number is 4 minus the index; for
            // example, index 3 gives hop 1.
            int hop = 4 - message.index;
            if (invitation) {
                // An invitation is forwarded only as the next hop after the accepted one, below
                // local.hops, and before any acknowledgement. It goes to its recipient exactly on
                // the last hop, never back to activeSender, and always to the same pendingSender
                // and link. Middle hops need a remembered link. Example: with hops 3 and
                // selectedIndex 0, only hop 1 qualifies, and because it is not the last hop (2),
                // the recipient must not be this link's account.
                if (selectedPeer == null
                        || selectedIndex + 1 != hop || hop >= local.hops
                        || sourceAcked
                        || packet.recipientKey.equals(record.session.accountId)
                        != (hop == local.hops - 1)
                        || activeSender.equals(record.session.accountId)
                        || !pendingSender.isEmpty()
                        && (!pendingSender.equals(record.session.accountId)
                        || !session.match.matches(candidateSession))
                        || hop < local.hops - 1 && !record.session.remember) {
                    continue;
                }
                // Records the target and the digest so that a matching type 4 frame can later
                // confirm this forward.
                pendingSender = record.session.accountId;
                candidateSession = session.match;
                expectedDigest = toHex(packet.encode());
            } else if (approvedPeer == null || selectedPeer == null
                    || !activeSender.equals(record.session.accountId)
                    || !session.match.matches(peerCandidate)
                    || local.source) {
                continue;
            }
            // Returns after the first eligible packet; lastMessageSent then holds the next one
            // back for 5 seconds.
            session.lastMessageSent = now;
            output.add(record.seal(StreamWriter.serialize(new SerializedPayloadWriter(this, invitation, message))));
            return output;
        }
        return output;
    }

    public final void handleIncoming(
            String sessionKey, byte[] raw) throws IOException, GeneralSecurityException {
        // Decrypts a frame from one link and applies it by type. Unknown links, an invalid
        // session, blocked accounts, rate overflow, replays and malformed frames are all dropped
        // without a reply.
        PeerHandler session = (PeerHandler) sessions.get(sessionKey);
        if (session == null) {
            return;
        }
        HandlerFactory record = session.factory;
        if (!isSessionValid()
                || this.mailbox.isBlocked(record.session.accountId)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // At most 48 frames per peer in each 5 second window.
        if (now - session.burstStart >= 5_000) {
            session.burstStart = now;
            session.burstCount = 0;
        }
        if (++session.burstCount > 48) {
            return;
        }
        // Encrypted frame: marker 5, a 12-byte nonce, then the ciphertext.
        byte[] contents = null;
        // Frames without the marker, or outside 31 to 6200 bytes, are dropped.
        if (raw.length > 0 && raw[0] == 5 && raw.length >= 31
                && raw.length <= 6_200) {
            byte[] nonceBytes = Arrays.copyOfRange(raw, 1, 13);
            String nonceText = StreamWriter.encoder.encodeToString(
                    nonceBytes);
            // A nonce already seen on this link is dropped, so a replayed frame is not applied
            // again. The set keeps at most 128 nonces and drops whichever one its iterator returns
            // first. When decryption throws, the nonce is not recorded.
            if (!record.seenNonces.contains(nonceText)) {
                contents = HandlerFactory.newCipher(record.key, nonceBytes, Cipher.DECRYPT_MODE)
                        .doFinal(raw, 13, raw.length - 13);
                if (record.seenNonces.size() >= 128) {
                    record.seenNonces.remove(record.seenNonces.iterator().next());
                }
                record.seenNonces.add(nonceText);
            }
        }
        if (contents == null) {
            return;
        }
        DataInputStream input = StreamWriter.openReader(contents);
        int type = input.readUnsignedByte();
        // A new topic in a type 1 frame drops the parsed peer invitation and sets lastAckSent to
        // -1, so the type 2 frame goes out again on the next call.
        if (type == 1) {
            String updatedTopic = input.readUTF();
            StreamWriter.expectEnd(input);
            if (!updatedTopic.equals(session.topic)) {
                session.topic = updatedTopic;
                session.match = null;
                session.lastAckSent = -1;
            }
            session.lastSeen = now;
            return;
        }
        ProbeMatch local = this.localSession;
        String originalTopic = local.matchKey;
        boolean isSource = local.source;
        String node = local.node;
        String matchKey = local.matchKey;
        // All other types require that the peer announced this node's match key within the last 35
        // seconds.
        if (!session.topic.equals(originalTopic)
                || !withinWindow(session.lastSeen, 35_000)) {
            return;
        }
        if (type == 2) {
            ProbeMatch remote = new ProbeMatch(
                    input.readUTF());
            StreamWriter.expectEnd(input);
            // A type 2 frame is accepted only for the same match key from a different node. A new
            // or changed invitation resets both timers, so the invitation and packets are resent
            // promptly.
            if (matchKey.equals(remote.matchKey)
                    && !node.equals(remote.node)) {
                if (!remote.matches(session.match)) {
                    session.lastAckSent = -1;
                    session.lastMessageSent = -1;
                }
                session.match = remote;
            }
            return;
        }
        if (!isPeerActive(session)) {
            return;
        }
        ChatContext store = this.hopTest;
        if (type == 4) {
            String hash = input.readUTF();
            int index = input.readUnsignedByte();
            StreamWriter.expectEnd(input);
            // A type 4 frame confirms this node's forward once: it must come from pendingSender on
            // the candidate link, carry the same digest, and give the index one past
            // selectedIndex.
            if (!sentAck && record.session.accountId.equals(pendingSender)
                    && session.match.matches(candidateSession)
                    && hash.equals(expectedDigest)
                    && index == selectedIndex + 1) {
                sentAck = true;
                store.onPeerReport(session.match.raw,
                        index, "sent", null);
            }
            return;
        }
        if (type == 3) {
            ProbeMatch remote = new ProbeMatch(
                    input.readUTF());
            String ack = input.readUTF();
            byte[] ackSignature = StreamWriter.readBytes(input, 80);
            byte[] sealed = StreamWriter.readBytes(input, 4_098);
            StreamWriter.expectEnd(input);
            // Type 3 frames must come from the source's invitation with the same match key. The
            // sealed block must start with 2 and be at least 3 bytes long; its second byte is the
            // index, which may be at most 4.
            if (!remote.source || !matchKey.equals(remote.matchKey)
                    || sealed.length < 3 || sealed[0] != 2) {
                return;
            }
            SelamPacket packet = SelamPacket.parse(Arrays.copyOfRange(sealed, 2, sealed.length), true);
            String packetSession = packet.sessionId;
            String recipient = packet.recipientKey;
            String sender = packet.senderKey;
            byte invitation = packet.version;
            long timestamp = packet.timestamp;
            clock.getClass();
            if (timestamp <= System.currentTimeMillis()
                    || (sealed[1] & 255) > 4) {
                return;
            }
            // With no acknowledgement and no signature, this is a forwarded invitation packet.
            if (invitation == 1 && ack.isEmpty() && ackSignature.length == 0) {
                String sessionKeyOfSender = record.session.accountId;
                String packetHex = toHex(packet.encode());
                int index = 4 - (sealed[1] & 255);
                KeyPairHolder identity = this.mailbox.identity;
                boolean forMe = recipient.equals((String) identity.session.keyHash);
                // Drops the packet when this node is the source or the same node as the remote, or
                // when the recipient is this node on any hop but the last. It also drops an index
                // at or past hops, or a relay with invites off. Hop 0 must arrive from the
                // source's own link with its sender key, and later hops need a remembered link
                // from a non-source peer. A packet from the node this node forwarded to is dropped
                // as well.
                if (isSource || node.equals(remote.node)
                        || forMe != (index == local.hops - 1)
                        || index >= local.hops
                        || !forMe && !this.mailbox.includeInvites
                        || index == 0 && (!remote.matches(session.match)
                        || !sender.equals(sessionKeyOfSender))
                        || index > 0 && (!record.session.remember
                        || session.match.source)
                        || pendingSender.equals(sessionKeyOfSender)) {
                    return;
                }
                // The first accepted packet fixes the selection; later deliveries are only checked
                // against it.
                if (activeSender.isEmpty()) {
                    if (forMe) {
                        ServiceEntry stored = findContact(sender);
                        if (stored == null) {
                            return;
                        }
                        InviteCode handler = stored.handler;
                        // The terminal node accepts the packet only if the topic derived from it
                        // equals the synthetic topic of the remote invitation.
                        if (!syntheticTopic(remote)
                                .equals(StreamWriter.deriveToken(identity, handler, packet))) {
                            return;
                        }
                        chat.addContact("Test", (String) handler.key);
                    }
                    if (!chat.handleIncoming(sealed, System.currentTimeMillis())) {
                        return;
                    }
                    selectedPeer = remote;
                    activeSender = sessionKeyOfSender;
                    peerCandidate = session.match;
                    selectedIndex = index;
                    expectedDigest = packetHex;
                    selectedReceipt = packet;
                    if (forMe) {
                        ChatMessage chatRecord = (ChatMessage) chat.records.get(
                                sender + "." + packetSession);
                        if (chatRecord == null) {
                            return;
                        }
                        SelamPacket signedPacket = chatRecord.reply;
                        if (signedPacket == null) {
                            return;
                        }
                        // The terminal node hashes the stored signed packet, signs a terminal
                        // receipt over that hash with its identity key using SHA256withECDSA, and
                        // keeps the signature.
                        selectedHash = toHex(signedPacket.encode());
                        approvedPeer = local;
                        PrivateKey privateKey = identity.identityPair.getPrivate();
                        byte[] data = buildTerminalReceipt(
                                local, selectedHash);
                        Signature signature = Signature.getInstance("SHA256withECDSA");
                        signature.initSign(privateKey);
                        signature.update(data);
                        this.signature = signature.sign();
                        if (selectedHash != null && selectedHash.matches("[a-f0-9]{64}")) {
                            store.onPeerReport(selectedPeer.raw,
                                    0, "terminal", selectedHash);
                        }
                    }
                }
                // A repeat delivery must match every recorded selection value, or it is ignored.
                if (!sessionKeyOfSender.equals(activeSender)
                        || !session.match.matches(peerCandidate)
                        || selectedIndex != index
                        || !packetHex.equals(expectedDigest)
                        || !remote.matches(selectedPeer)) {
                    return;
                }
                // "received" is reported only once. Setting lastSelectedSent to -1 makes the next
                // takePendingMessages call send a type 4 confirmation at once.
                if (!receivedSent) {
                    receivedSent = true;
                    store.onPeerReport(session.match.raw,
                            index, "received", null);
                }
                session.lastSelectedSent = -1;
                return;
            }
            // An acknowledgement on its way back to the source: ack holds the terminal's
            // invitation and ackSignature holds its signature.
            if (invitation == 2 && !ack.isEmpty() && ackSignature.length > 0) {
                ProbeMatch sourceSession = new ProbeMatch(ack);
                // The acknowledgement must answer the exact packet this node sent: the same
                // session id, sender and recipient swapped, the same timestamp, and a ciphertext
                // equal to the digest of selectedReceipt's encoding.
                if (!remote.matches(selectedPeer)
                        || !matchKey.equals(sourceSession.matchKey)
                        || sourceSession.source
                        || !record.session.accountId.equals(pendingSender)
                        || !session.match.matches(candidateSession)
                        || approvedPeer != null
                        && !approvedPeer.matches(sourceSession)
                        || selectedReceipt == null
                        || !selectedReceipt.sessionId.equals(packetSession)
                        || !selectedReceipt.senderKey.equals(recipient)
                        || !selectedReceipt.recipientKey.equals(sender)
                        || selectedReceipt.timestamp != timestamp
                        || !MessageDigest.isEqual(StreamWriter.digest(
                        selectedReceipt.encode()),
                        packet.ciphertext)) {
                    return;
                }
                String sourceHash = toHex(packet.encode());
                // The source accepts the acknowledgement only if the signature over the terminal
                // receipt verifies with the selected contact's public key.
                if (isSource) {
                    ServiceEntry selectedContact = findContact(
                            contactId);
                    if (sourceAcked || selectedContact == null
                            || !StreamWriter.verifySignature((PublicKey) selectedContact.handler.subscription,
                            buildTerminalReceipt(sourceSession, sourceHash), ackSignature)
                            || !chat.handleIncoming(sealed, System.currentTimeMillis())) {
                        return;
                    }
                    sourceAcked = true;
                    approvedPeer = sourceSession;
                    selectedHash = sourceHash;
                    if (sourceHash.matches("[a-f0-9]{64}")) {
                        store.onPeerReport(sourceSession.raw,
                                0, "source", sourceHash);
                    }
                    return;
                }
                // A relay keeps the terminal's signature and hash, but only while invites are on
                // and a packet has been selected.
                if (!this.mailbox.includeInvites || sourceAcked || selectedPeer == null
                        || !chat.handleIncoming(sealed, System.currentTimeMillis())) {
                    return;
                }
                approvedPeer = sourceSession;
                signature = ackSignature;
                selectedHash = sourceHash;
                sourceAcked = true;
            }
        }
    }
}
