/*
 * Immutable pairing of an int index with a SelamPacket.
 */
package unnamed;

public final class IndexedValue {
    public final int index;
    public final SelamPacket value;

    public IndexedValue(int index, SelamPacket value) {
        this.index = index;
        this.value = value;
    }
}
