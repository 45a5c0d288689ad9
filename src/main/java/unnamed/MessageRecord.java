/*
 * Holds one message's text, attachments, sender, priority, flags and hops, all fixed at
 * construction. The payload and the boxed code start as null and can be set later.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class MessageRecord {
    public final String text;

    public final List attachments;

    public final String sender;

    public final int priority;

    public final int flags;

    public final int hops;

    public PeerMessage payload;

    public Integer code;

    public MessageRecord(byte[] data, String text, ArrayList attachments, String sender, int flags, int priority, int hops) {
        this.text = text;
        this.attachments = attachments;
        this.sender = sender;
        this.priority = priority;
        this.flags = flags;
        this.hops = hops;
    }
}
