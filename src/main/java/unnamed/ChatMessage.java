/*
 * One stored chat message: the peer's key hash, the text, the local time, whether this account
 * sent it, whether it was acknowledged (set later when the ack arrives), the packet and, for a
 * received message, the prepared reply packet (null for own messages).
 */
package unnamed;

public final class ChatMessage {
    public final String peer;
    public final String text;
    public final long timestamp;
    public final boolean outgoing;
    public boolean acknowledged;
    public final SelamPacket packet;
    public final SelamPacket reply;

    public ChatMessage(String peer, String text, long timestamp, boolean outgoing, boolean acknowledged,
                       SelamPacket packet, SelamPacket reply) {
        this.peer = peer;
        this.text = text;
        this.timestamp = timestamp;
        this.outgoing = outgoing;
        this.acknowledged = acknowledged;
        this.packet = packet;
        this.reply = reply;
    }
}
