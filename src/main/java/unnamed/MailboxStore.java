/*
 * Keeps the local mailbox: contacts keyed by key hash, chat records keyed by sender key and
 * session id, and packets held for relaying to other peers. Every change is persisted to storage.
 * The constructor loads the stored bytes, and each mutating method calls save, which serializes
 * the whole store and reloads the stored state if writing fails. Outgoing messages go from
 * sendMessage into records and out through collectOutgoing, and are marked acknowledged when
 * handleIncoming accepts a matching ack. Incoming packets become records with a prepared reply.
 * Public methods lock on the store instance, so outside code reading the maps must lock the same
 * object.
 */
package unnamed;

import static unnamed.AppUpdater.localized;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class MailboxStore {
    /**
     * Caps enforced when loading and adding: at most 1,000 contacts, 6,000 stored messages and 96
     * held relay packets.
     */
    private static final int MAX_CONTACTS = 1_000;
    private static final int MAX_MESSAGES = 6_000;
    private static final int MAX_INVITES = 96;
    /**
     * load accepts both magic strings; only v2 data carries a blocked flag per contact.
     */
    private static final String V1_MAGIC = "mailbox-v1";
    private static final String V2_MAGIC = "mailbox-v2";
    /**
     * Written first in every handshake body and checked first when parsing, so a signature made
     * over some other data does not pass as a hello.
     */
    private static final String HELLO_CONTEXT = "selam-mail-hello-v2";

    public final KeyPairHolder identity;
    public final DataHolder storage;
    public final boolean strictPeers;
    /**
     * Record ceiling used by trimRecords and the full checks; load bounds the stored count
     * separately by MAX_MESSAGES, which has the same value.
     */
    public final int maxRecords = 6_000;
    public final LinkedHashMap contacts = new LinkedHashMap();
    /**
     * Maps keyOf(packet) to ChatMessage; insertion order lets trimRecords drop the oldest entries
     * first.
     */
    public final LinkedHashMap records = new LinkedHashMap();
    /**
     * Packets addressed to other accounts, held for relaying, keyed by packet version plus keyOf
     * and wrapped in an IndexedValue whose index is the received version byte minus one.
     */
    public final LinkedHashMap pendingInvites = new LinkedHashMap();

    /**
     * Incremented once per successful save.
     */
    public int revision;
    /**
     * When true, packets for other recipients are accepted and offered to peers; the flag is
     * stored and sent in the handshake.
     */
    public boolean includeInvites;

    /**
     * Loading here means mismatched or corrupt stored data makes the constructor throw instead of
     * returning a store.
     */
    public MailboxStore(KeyPairHolder identity, DataHolder storage, boolean strictPeers) {
        this.identity = identity;
        this.storage = storage;
        this.strictPeers = strictPeers;
        load(storage.getData());
    }

    /**
     * Adds or replaces the contact for the invitation's key hash and saves. The name must be 1 to
     * 64 characters after trimming, and the code must not be this account's own key. When the
     * limit is reached, replacing an existing key is still allowed. A replaced entry keeps its
     * blocked flag, so re-adding a blocked person does not unblock them. Any failure, parse errors
     * included, is rethrown unchanged without a checked declaration.
     */
    public synchronized void addContact(String name, String inviteText) {
        try {
            String displayName = name.trim();
            InviteCode invite = InviteCode.parse(inviteText);
            if (displayName.isEmpty() || displayName.length() > 64
                    || identity.session.keyHash.equals(invite.keyHash)) {
                throw new IOException(localized(
                        "Geçerli kişi adı ve karşı tarafın kodu gerekli",
                        "Enter a valid contact name and the other person’s invitation code"));
            }
            if (contacts.size() >= MAX_CONTACTS && !contacts.containsKey(invite.keyHash)) {
                throw new IOException(localized(
                        "Kişi sınırına ulaşıldı",
                        "The contact limit has been reached"));
            }
            ServiceEntry old = (ServiceEntry) contacts.get(invite.keyHash);
            contacts.put(invite.keyHash, new ServiceEntry(displayName, invite, old != null && old.required));
            save();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Unknown keys count as not blocked; this class treats the required flag as blocked.
     */
    public synchronized boolean isBlocked(String accountKey) {
        ServiceEntry contact = (ServiceEntry) contacts.get(accountKey);
        return contact != null && contact.required;
    }

    /**
     * Skips the save when the value is unchanged; turning relaying off also discards every held
     * packet.
     */
    public synchronized void setIncludeInvites(boolean enabled) {
        if (enabled == includeInvites) return;
        includeInvites = enabled;
        if (!enabled) pendingInvites.clear();
        save();
    }

    /**
     * Creates a packet for a known, unblocked contact and records it under keyOf, which for an own
     * message is this account's key plus the session id. trimRecords runs first to free space. If
     * the store is still at maxRecords, for example because every record is an unacknowledged
     * outgoing message that has not expired, sending fails and asks for pending messages to be
     * delivered.
     */
    public synchronized ChatMessage sendMessage(String accountKey, String body, long now) {
        try {
            ServiceEntry recipient = (ServiceEntry) contacts.get(accountKey);
            if (recipient == null)
                throw new IOException(localized("Kişi kullanılamıyor", "This contact is unavailable"));
            if (recipient.required) {
                throw new IOException(localized(
                        "Engellenen kişiye mesaj gönderilemez",
                        "You cannot send messages to a blocked contact"));
            }
            trimRecords(now);
            if (records.size() >= maxRecords) {
                throw new IOException(localized(
                        "Kayıt alanı dolu: bekleyen mesajlar iletilmeli",
                        "Message storage is full. Pending messages must be delivered first."));
            }
            SelamPacket packet = StreamWriter.createPacket(identity, recipient.handler, body, now, strictPeers);
            ChatMessage message = new ChatMessage(accountKey, body, now, true, false, packet, null);
            records.put(keyOf(packet), message);
            save();
            return message;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Lists the packets to hand to one connected peer, direct ones first, then relayable ones.
     * Unacknowledged outgoing packets and the replies prepared for received messages get index 4;
     * held relay packets keep their stored index. A packet passes only if it is fresh, the peer is
     * neither this account nor the packet's sender, and either the peer is the recipient or the
     * peer accepts relaying and the index is above zero. Example: a held packet received with
     * version byte 1 has index 0, so it goes only to its recipient.
     */
    public synchronized ArrayList collectOutgoing(SessionHolder peer, long now) {
        // Drops expired relay packets first; this may save.
        purgeExpired(now);
        ArrayList direct = new ArrayList();
        ArrayList relay = new ArrayList();
        ArrayList all = new ArrayList();
        Iterator messageIt = records.values().iterator();
        while (messageIt.hasNext()) {
            ChatMessage message = (ChatMessage) messageIt.next();
            if (message.outgoing && !message.acknowledged) all.add(new IndexedValue(4, message.packet));
            if (!message.outgoing) all.add(new IndexedValue(4, message.reply));
        }
        if (includeInvites) all.addAll(pendingInvites.values());
        Iterator candidateIt = all.iterator();
        while (candidateIt.hasNext()) {
            IndexedValue wrapped = (IndexedValue) candidateIt.next();
            SelamPacket packet = wrapped.value;
            boolean allowed = isFresh(packet, now)
                    && !peer.accountId.equals(identity.session.keyHash)
                    && !packet.senderKey.equals(peer.accountId)
                    && (packet.recipientKey.equals(peer.accountId)
                    || (peer.remember && wrapped.index > 0));
            if (allowed) {
                boolean isDirect = wrapped.value.recipientKey.equals(peer.accountId);
                (isDirect ? direct : relay).add(wrapped);
            }
        }
        // Direct entries come before relay entries, each keeping record-then-invite order.
        direct.addAll(relay);
        return direct;
    }

    /**
     * Accepts one raw packet and returns whether the store changed. The first byte must be 2 and
     * the version byte at most 4; the rest is parsed as a SelamPacket. Stale packets and echoes of
     * this account's own packets are dropped.
     */
    public synchronized boolean handleIncoming(byte[] packetBytes, long now)
            throws IOException, GeneralSecurityException {
        if (packetBytes.length < 3 || packetBytes.length > 4_098
                || packetBytes[0] != 2) return false;
        int version = packetBytes[1] & 0xff;
        if (version > 4) return false;
        SelamPacket packet = SelamPacket.parse(
                Arrays.copyOfRange(packetBytes, 2, packetBytes.length),
                strictPeers);
        if (!isFresh(packet, now) || packet.senderKey.equals(identity.session.keyHash)) return false;
        // A packet for another account is held only when relaying is on and the version byte is
        // not 0; duplicates and a full set of 96 are refused.
        if (!packet.recipientKey.equals(identity.session.keyHash)) {
            if (!includeInvites || version == 0) return false;
            purgeExpired(now);
            String key = (int) packet.version + "." + keyOf(packet);
            if (pendingInvites.containsKey(key) || pendingInvites.size() >= MAX_INVITES) return false;
            // collectOutgoing relays this packet to non-recipients only when the stored index is
            // above zero.
            pendingInvites.put(key, new IndexedValue(version - 1, packet));
            save();
            return true;
        }
        // From here the packet is addressed to this account; unknown or blocked senders are
        // ignored.
        ServiceEntry sender = (ServiceEntry) contacts.get(packet.senderKey);
        if (sender == null || sender.required) return false;
        // Packet version 2 is an acknowledgment. Its recipient is this account, so recipientKey
        // plus the session id rebuilds keyOf of the own message it answers. It is accepted once,
        // while that message is still unacknowledged, and only if StreamWriter.isValidAck accepts
        // it for the contact and the original packet.
        if (packet.version == 2) {
            String pendingKey = packet.recipientKey + "." + packet.sessionId;
            ChatMessage message = (ChatMessage) records.get(pendingKey);
            if (message != null && message.outgoing && !message.acknowledged
                    && StreamWriter.isValidAck(sender.handler, message.packet, packet)) {
                message.acknowledged = true;
                save();
                return true;
            }
            return false;
        }
        // Other packets become incoming records. A repeated sender and session id is ignored, and
        // if storage is still full after trimming, the packet is dropped rather than evicting
        // pending outgoing messages.
        String key = keyOf(packet);
        if (records.containsKey(key)) return false;
        trimRecords(now);
        if (records.size() >= maxRecords) return false;
        // The text and a reply packet are produced now and stored with the record, so
        // collectOutgoing can offer the reply later.
        String text = StreamWriter.deriveToken(identity, sender.handler, packet);
        SelamPacket reply = StreamWriter.createReply(identity, packet);
        records.put(key, new ChatMessage(packet.senderKey, text, now, false, false, packet, reply));
        save();
        return true;
    }

     /**
      * Builds the signed hello for a session. The body holds the context string, the nonce with
      * its length, this account's name string and the relay setting. The identity key signs it
      * with SHA256withECDSA. The result is a type byte 4 followed by the body and signature
      * blocks, the layout parseHandshake reads.
      */
     public synchronized byte[] createHandshake(byte[] nonce) throws IOException, InvalidKeyException,
             NoSuchAlgorithmException, SignatureException {
        // The nonce must be exactly 16 bytes, the size parseHandshake expects.
        if (nonce == null || nonce.length != 16) throw new IOException();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         DataOutputStream bodyOut = new DataOutputStream(body);
         bodyOut.writeUTF(HELLO_CONTEXT);
         bodyOut.writeInt(nonce.length);
         bodyOut.write(nonce);
         bodyOut.writeUTF((String) identity.session.key);
         bodyOut.writeBoolean(includeInvites);
         bodyOut.close();
         byte[] bodyBytes = body.toByteArray();
         PrivateKey key = identity.identityPair.getPrivate();
         Signature signer = Signature.getInstance("SHA256withECDSA");
         signer.initSign(key);
         signer.update(bodyBytes);
         byte[] sig = signer.sign();
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(out);
         dataOut.writeByte(4);
         StreamWriter.writeBytes(dataOut, bodyBytes);
         StreamWriter.writeBytes(dataOut, sig);
         dataOut.close();
         return out.toByteArray();
    }

     /**
      * Checks a peer's hello against the nonce this side issued and returns the peer's invitation
      * code and relay setting. It throws on input over 1,100 bytes, a wrong type byte, body or
      * signature blocks over their limits of 760 and 80, trailing bytes, a wrong context, a
      * different nonce or a bad signature. The name string that createHandshake writes is parsed
      * here as an InviteCode, and that code's key verifies the signature, so a peer can sign only
      * as the identity its code names.
      */
     public static SessionHolder parseHandshake(byte[] packetBytes, byte[] nonce) throws IOException,
             InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        if (packetBytes.length > 1_100 || nonce == null) throw new IOException();
         DataInputStream in = StreamWriter.openReader(packetBytes);
         if (in.readUnsignedByte() != 4) throw new IOException();
         byte[] bodyBytes = StreamWriter.readBytes(in, 760);
         byte[] sig = StreamWriter.readBytes(in, 80);
         StreamWriter.expectEnd(in);
         DataInputStream body = StreamWriter.openReader(bodyBytes);
         if (!HELLO_CONTEXT.equals(body.readUTF())) throw new IOException();
         byte[] receivedNonce = StreamWriter.readBytes(body, 16);
         // A nonce other than the one issued for this connection marks the hello as old or
         // replayed.
         if (!MessageDigest.isEqual(receivedNonce, nonce)) {
             Errors.throwChecked(localized(
                     "Eski veya yeniden oynatılan tanışma",
                     "The connection request is outdated or has already been used"));
             return null;
         }
         InviteCode code = InviteCode.parse(body.readUTF());
         boolean allowInvites = body.readBoolean();
         StreamWriter.expectEnd(body);
         if (!StreamWriter.verifySignature((PublicKey)code.subscription, bodyBytes, sig)) throw new IOException();
         return new SessionHolder(code, allowInvites);
    }

    /**
     * Replaces the whole state with the stored bytes; null means an empty store with relaying off.
     * The layout is magic, account key, relay flag, then counted lists of contacts, messages and
     * relay packets, each count bounded by readCount, with nothing after them. Messages received
     * from others carry a second packet, the reply. A wrong magic or another account's key throws
     * after the maps were cleared.
     */
    public void load(byte[] data) {
        try {
            contacts.clear();
            records.clear();
            pendingInvites.clear();
            includeInvites = false;
            if (data == null) return;
            DataInputStream in = StreamWriter.openReader(data);
            String magic = in.readUTF();
            boolean v2 = V2_MAGIC.equals(magic);
            if (!(v2 || V1_MAGIC.equals(magic)) || !((String) identity.session.keyHash).equals(in.readUTF())) {
                Errors.throwChecked(localized(
                        "Depo anahtarı eşleşmedi",
                        "The storage key does not match"));
                return;
            }
            includeInvites = in.readBoolean();
            for (int size = readCount(in, MAX_CONTACTS); size > 0; size--) {
                String name = in.readUTF();
                InviteCode code = InviteCode.parse(in.readUTF());
                // v1 contacts load as not blocked.
                boolean required = v2 && in.readBoolean();
                contacts.put(code.keyHash, new ServiceEntry(name, code, required));
            }
            for (int size = readCount(in, MAX_MESSAGES); size > 0; size--) {
                String account = in.readUTF();
                String body = in.readUTF();
                long at = in.readLong();
                boolean out = in.readBoolean();
                boolean done = in.readBoolean();
                SelamPacket packet = SelamPacket.parse(StreamWriter.readBytes(in, 4_096), strictPeers);
                SelamPacket reply = out ? null : SelamPacket.parse(StreamWriter.readBytes(in, 4_096), strictPeers);
                records.put(keyOf(packet), new ChatMessage(account, body, at, out, done, packet, reply));
            }
            for (int size = readCount(in, MAX_INVITES); size > 0; size--) {
                int version = in.readUnsignedByte();
                SelamPacket packet = SelamPacket.parse(StreamWriter.readBytes(in, 4_096), strictPeers);
                // Rebuilds the same key handleIncoming uses, so a reloaded packet still blocks
                // duplicates.
                pendingInvites.put((int) packet.version + "." + keyOf(packet),
                        new IndexedValue(version, packet));
            }
            StreamWriter.expectEnd(in);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Writes the whole store and bumps revision. If writing fails, the maps are reloaded from what
     * storage still holds, so memory matches the stored state, and the error is rethrown.
     */
    public void save() {
        try {
            storage.setData(StreamWriter.serialize(new MailPayloadWriter(2, this)));
            revision++;
        } catch (Exception error) {
            load(storage.getData());
            throw error;
        }
    }

    /**
     * Removes held relay packets that ExpiryPredicate rejects at this time, and saves only
     * when something was removed.
     */
    public synchronized void purgeExpired(long now) {
        if (pendingInvites.values().removeIf(
                new ExpiryPredicate(this, now)))
            save();
    }

    /**
     * Runs only once records has reached maxRecords, and aims for maxRecords minus min(100, max(1,
     * maxRecords / 10)); with 6,000 the target is 5,900. The first pass, oldest first, drops
     * acknowledged outgoing messages and any record whose packet time has passed. If the size is
     * still above target, a second pass drops any incoming or acknowledged record. Live
     * unacknowledged outgoing messages are never dropped, so callers recheck the size afterwards.
     */
    public synchronized void trimRecords(long now) {
        if (records.size() < maxRecords) return;
        int remove = Math.min(100, Math.max(1, maxRecords / 10));
        int target = maxRecords - remove;
        Iterator it = records.values().iterator();
        while (records.size() > target && it.hasNext()) {
            ChatMessage message = (ChatMessage) it.next();
            if (message.outgoing && message.acknowledged
                    || isPendingExpired(message, now)
                    || !message.outgoing && message.packet.timestamp <= now) it.remove();
        }
        it = records.values().iterator();
        while (records.size() > target && it.hasNext()) {
            ChatMessage message = (ChatMessage) it.next();
            if (!message.outgoing || message.acknowledged) it.remove();
        }
    }

    /**
     * Rejects negative counts and counts over max, so a corrupt count cannot drive a huge loop.
     */
    public static int readCount(DataInputStream in, int max) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > max) {
            Errors.throwChecked(localized(
                    "Geçersiz kayıt sayısı",
                    "Invalid number of stored records"));
            return 0;
        }
        return count;
    }

    /**
     * A packet's timestamp works as its expiry. It must lie after now and no more than 86,460,000
     * ms ahead, so a packet stamped exactly now is already stale.
     */
    public static boolean isFresh(SelamPacket packet, long now) {
        return packet.timestamp > now && packet.timestamp <= now
                + 86460000L;
    }

    /**
     * True for an own message that was never acknowledged and whose packet time has passed.
     */
    public static boolean isPendingExpired(ChatMessage message, long now) {
        return message.outgoing && !message.acknowledged
                && message.packet.timestamp <= now;
    }

    /**
     * The record key joins sender key and session id with a dot; acks rebuild it from recipient
     * key and session id.
     */
    public static String keyOf(SelamPacket packet) {
        return packet.senderKey + "." + packet.sessionId;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
