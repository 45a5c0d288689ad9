/*
 * Serializes one of two payloads to a DataOutputStream, with kind choosing the layout: kind 1
 * writes a SelamPacket header, and any other kind writes a whole MailboxStore snapshot. When the
 * payload is instead a Context, requestChat runs a two-step chat diagnostic join against a server
 * through LicenseManager.relayDiagnostics. The first step fetches a challenge, and the second signs
 * it with a freshly generated P-256 key. Each instance therefore suits only the method matching
 * its payload type, and any other call fails its cast.
 */
package unnamed;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MailPayloadWriter implements PayloadWriter {
    /**
     * Selects the branch in write: 1 means payload is a SelamPacket, and every other value treats
     * it as a MailboxStore.
     */
    public final int kind;
    public final Object payload;

    public MailPayloadWriter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        switch (this.kind) {
            case 1:
                SelamPacket packet = (SelamPacket) this.payload;
                // The leading tag separates volunteer probe packets from ordinary mail, so a
                // reader can choose the layout before reading any fields.
                output.writeUTF(packet.volunteer ? "selam-mail-volunteer-probe-v1" : "selam-mail-v1");
                output.writeByte(packet.version);
                output.writeUTF(packet.sessionId);
                output.writeUTF(packet.senderKey);
                output.writeUTF(packet.recipientKey);
                output.writeLong(packet.timestamp);
                StreamWriter.writeBytes(output, packet.salt);
                // The IV goes out as a four-byte length followed by its raw bytes.
                output.writeInt(packet.iv.length);
                output.write(packet.iv);
                return;
            default:
                MailboxStore store = (MailboxStore) this.payload;
                LinkedHashMap<String, IndexedValue> invites = store.pendingInvites;
                LinkedHashMap<String, ChatMessage> messages = store.records;
                output.writeUTF("mailbox-v2");
                output.writeUTF((String) store.identity.session.keyHash);
                output.writeBoolean(store.includeInvites);
                LinkedHashMap<String, ServiceEntry> entries = store.contacts;
                // Each section is preceded by its count, and a reader must take contacts, messages
                // and invites in exactly this order.
                output.writeInt(entries.size());
                for (ServiceEntry entry : entries.values()) {
                    output.writeUTF(entry.name);
                    output.writeUTF((String) entry.handler.key);
                    output.writeBoolean(entry.required);
                }
                output.writeInt(messages.size());
                for (ChatMessage message : messages.values()) {
                    String peer = message.peer;
                    boolean outgoing = message.outgoing;
                    output.writeUTF(peer);
                    output.writeUTF(message.text);
                    output.writeLong(message.timestamp);
                    output.writeBoolean(outgoing);
                    output.writeBoolean(message.acknowledged);
                    StreamWriter.writeBytes(output, message.packet.encode());
                    // A reply follows only for incoming messages, so a reader must check the
                    // outgoing flag written above before expecting one.
                    if (!outgoing) {
                        StreamWriter.writeBytes(output, message.reply.encode());
                    }
                }
                output.writeInt(invites.size());
                for (IndexedValue invite : invites.values()) {
                    // writeByte keeps only the low eight bits of the index, so for example 300 is
                    // stored as 44.
                    output.writeByte(invite.index);
                    StreamWriter.writeBytes(output, invite.value.encode());
                }
                return;
        }
    }

    /**
     * Any action other than "join" is forwarded unchanged, and "join" runs the challenge, sign and
     * join sequence below.
     */
    public JSONObject requestChat(String serverUrl, String action, JSONObject body)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, JSONException {
        Context context = (Context) this.payload;
        if (!action.equals("join")) {
            return LicenseManager.relayDiagnostics(context, serverUrl, action, body);
        }

        // A fresh key pair is made per join, and its public half travels in the same body whose
        // challenge the private half signs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        body.put("public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));

        JSONObject response = LicenseManager.relayDiagnostics(context, serverUrl, "challenge", body);
        String event = response.getString("event");
        String challenge = response.getString("challenge");
        // The challenge reply is rejected unless it names the app and carries a 16-character
        // lowercase-hex event and a 32-character lowercase-hex challenge.
        if (!"android_messenger".equals(response.optString("app", ""))
                || !event.matches("[0-9a-f]{16}")
                || !challenge.matches("[0-9a-f]{32}")) {
            Errors.throwChecked("Invalid Chat test invitation");
            return null;
        }

        int expectedHops = ChatContext.parseExpectedHops(response);
        // Only a hop count of 3 is echoed in the body, but every value is bound into the signed
        // text.
        if (expectedHops == 3) {
            body.put("expected_hops", 3);
        }

        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keyPair.getPrivate());
        // With 2 hops, the text is "selam/chat-diagnostic/join/v1/2", a newline, the event, a
        // newline and the challenge, all as ASCII, and the server must rebuild these exact bytes.
        signer.update(("selam/chat-diagnostic/join/v1/" + expectedHops + "\n" + event + "\n" + challenge)
                .getBytes(StandardCharsets.US_ASCII));
        // The body still holds public_key from the first step, so the join request pairs the key
        // with its signature.
        body.put("challenge", challenge).put("signature",
                Base64.getEncoder().encodeToString(signer.sign()));
        response = LicenseManager.relayDiagnostics(context, serverUrl, "join", body);
        // The join reply is accepted only if app, event and hop count all match the challenge
        // step, so a change between the two calls is caught.
        if ("android_messenger".equals(response.optString("app", ""))
                && event.equals(response.getString("event"))
                && ChatContext.parseExpectedHops(response) == expectedHops) {
            return response;
        }
        Errors.throwChecked("Chat test configuration changed");
        return null;
    }
}
