/*
 * The mailbox rules that conversations and transfer rest on, between two or three phones' MailboxStores joined by
 * handing frames across (as MailService does over Bluetooth): a hello proves the peer's identity for
 * this connection only, a message or acknowledgement counts only from a known contact's key, and
 * the store never saves what it could not load again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
    private static final byte[] NONCE = "0123456789abcdef".getBytes();
    private final long now = System.currentTimeMillis();
    private MailboxStore me, friend, stranger;

    @Before
    public void setUp() throws Exception {
        AppUpdater.forcedLanguage = "en";
        me = phone();
        friend = phone();
        stranger = phone();
        me.addContact("Bob", code(friend));
        friend.addContact("Alice", code(me));
    }

    @After
    public void tearDown() {
        AppUpdater.forcedLanguage = null;
    }

    @Test
    public void helloIsBoundToTheNonceAndTheSignersCode() throws Exception {
        byte[] hello = friend.createHandshake(NONCE);
        assertEquals(key(friend), MailboxStore.parseHandshake(hello, NONCE).accountId);
        // A hello recorded on an earlier connection does not answer this one's nonce.
        refused(() -> MailboxStore.parseHandshake(hello, "fedcba9876543210".getBytes()));
        // The body's last byte is the relay flag; changing it breaks the signature.
        byte[] altered = hello.clone();
        int bodyEnd = 5 + ((hello[1] & 0xff) << 24 | (hello[2] & 0xff) << 16 | (hello[3] & 0xff) << 8 | hello[4] & 0xff);
        altered[bodyEnd - 1] ^= 1;
        refused(() -> MailboxStore.parseHandshake(altered, NONCE));
    }

    @Test
    public void onlyAContactsSignedPacketsAndAcksCount() throws Exception {
        ChatMessage sent = me.sendMessage(key(friend), "hello", now);
        SelamPacket packet = sent.packet;
        // A stranger's own message is ignored; one claiming to come from Bob is refused.
        SelamPacket own = StreamWriter.createPacket(stranger.identity, me.identity.session, "hi", now, false);
        assertFalse(me.handleIncoming(frame(own), now));
        assertEquals(1, me.records.size());
        SelamPacket posing = new SelamPacket(false, (byte) 1, own.sessionId, key(friend), own.recipientKey,
                own.timestamp, own.salt, own.iv, own.ciphertext, new byte[0]).sign(stranger.identity.identityPair.getPrivate());
        refused(() -> me.handleIncoming(frame(posing), now));
        // A stranger cannot acknowledge for Bob.
        assertFalse(me.handleIncoming(frame(StreamWriter.createReply(stranger.identity, packet)), now));
        assertFalse(((ChatMessage) me.records.get(MailboxStore.keyOf(packet))).acknowledged);

        // Bob's genuine packet, altered on the way, is refused; intact it is stored once.
        byte[] changed = packet.ciphertext.clone();
        changed[0] ^= 1;
        SelamPacket altered = new SelamPacket(false, (byte) 1, packet.sessionId, packet.senderKey, packet.recipientKey,
                packet.timestamp, packet.salt, packet.iv, changed, packet.signature);
        refused(() -> friend.handleIncoming(frame(altered), now));
        assertTrue(friend.handleIncoming(frame(packet), now));
        assertFalse(friend.handleIncoming(frame(packet), now));
        assertEquals(1, friend.records.size());
        // Once stale, neither the packet nor its acknowledgement is taken any more.
        SelamPacket ack = ((ChatMessage) friend.records.values().iterator().next()).reply;
        assertFalse(me.handleIncoming(frame(ack), packet.timestamp));
        assertTrue(me.handleIncoming(frame(ack), now));
        assertTrue(((ChatMessage) me.records.get(MailboxStore.keyOf(packet))).acknowledged);
    }

    @Test
    public void storeRefusesWhatItCouldNotLoadAgain() throws Exception {
        char[] longest = new char[1200];
        Arrays.fill(longest, 'x');
        try {
            me.sendMessage(key(friend), new String(longest) + "x", now);
            fail("too long a message was stored");
        } catch (Exception expected) {
            assertEquals("The message is empty or too long", expected.getMessage());
        }
        assertEquals(0, me.records.size());
        me.sendMessage(key(friend), new String(longest), now);
        MailboxStore reopened = new MailboxStore(me.identity, me.storage, false);
        assertEquals(new String(longest), ((ChatMessage) reopened.records.values().iterator().next()).text);
        assertEquals("Bob", ((ServiceEntry) reopened.contacts.get(key(friend))).name);
        // Another account's keys do not open this store.
        try {
            new MailboxStore(stranger.identity, me.storage, false);
            fail("opened another account's store");
        } catch (Exception expected) {
            assertEquals("The storage key does not match", expected.getMessage());
        }
    }

    private static MailboxStore phone() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return new MailboxStore(new KeyPairHolder(generator.generateKeyPair(), generator.generateKeyPair()),
                new MemoryDataHolder(), false);
    }

    private static String code(MailboxStore store) {
        return (String) store.identity.session.key;
    }

    private static String key(MailboxStore store) {
        return (String) store.identity.session.keyHash;
    }

    /** The mail frame MailService sends: [2][hop index 4][packet]. */
    private static byte[] frame(SelamPacket packet) throws Exception {
        byte[] encoded = packet.encode();
        byte[] frame = new byte[encoded.length + 2];
        frame[0] = 2;
        frame[1] = 4;
        System.arraycopy(encoded, 0, frame, 2, encoded.length);
        return frame;
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void refused(Step step) {
        try {
            step.run();
        } catch (Exception expected) {
            return;
        }
        fail("accepted");
    }
}
