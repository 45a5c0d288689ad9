/*
 * Holds a typed byte payload with a send offset; the constructor copies the array, so later
 * edits by the caller don't reach it.
 */
package unnamed;

public final class DataChunk {
    public final byte[] data;
    public final int type;
    public int offset;

    public DataChunk(int type, byte[] data) {
        this.type = type;
        this.data = data.clone();
    }
}
