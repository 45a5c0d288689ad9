/*
 * Writes a tagged record: tag 3, the selected peer's name, then the approved peer's name and the
 * signature, both left empty when omitSecondary is set. An inner block is built in memory and
 * written after them through StreamWriter. It holds tag 2, the entry's index and its encoded
 * value.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SerializedPayloadWriter implements PayloadWriter {
    public final boolean omitSecondary;
    public final ChatTestSession source;
    public final IndexedValue entry;

    public SerializedPayloadWriter(ChatTestSession chatTestSession, boolean omitSecondary, IndexedValue indexedValue) {
        this.source = chatTestSession;
        this.omitSecondary = omitSecondary;
        this.entry = indexedValue;
    }

    @Override // unnamed.PayloadWriter
    public final void write(DataOutputStream output) throws IOException {
        IndexedValue indexedValue = this.entry;
        ChatTestSession chatTestSession = this.source;
        output.writeByte(3);
        output.writeUTF(chatTestSession.selectedPeer.raw);
        boolean omit = this.omitSecondary;
        // writeUTF writes a two-byte length before the modified UTF-8 bytes and throws
        // UTFDataFormatException above 65,535 encoded bytes.
        output.writeUTF(omit ? "" : chatTestSession.approvedPeer.raw);
        StreamWriter.writeBytes(output, omit ? new byte[0] : chatTestSession.signature);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Built in a separate buffer so the whole inner block can be handed to StreamWriter as one
        // byte array.
        try (DataOutputStream entryOutput = new DataOutputStream(byteArrayOutputStream)) {
            entryOutput.writeByte(2);
            // writeByte keeps only the low 8 bits, so an index of 256 is written as 0.
            entryOutput.writeByte(indexedValue.index);
            entryOutput.write(indexedValue.value.encode());
        }
        StreamWriter.writeBytes(output, byteArrayOutputStream.toByteArray());
    }
}
