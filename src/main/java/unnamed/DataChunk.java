/*
 * Holds a payload with its transfer id and send offset; the constructor copies the array, so later
 * edits by the caller don't reach it.
 */
package unnamed;

public final class DataChunk {
    public final byte[] data;
    public final int transferId;
    public int offset;

    public DataChunk(int transferId, byte[] data) {
        this.transferId = transferId;
        this.data = data.clone();
    }
}
