/*
 * DataHolder that keeps the bytes in memory only, for a mailbox that must not outlive the process
 * (the private test mailbox of ChatTestSession). Starts empty, so the store loads as new.
 */
package unnamed;

public final class MemoryDataHolder implements DataHolder {
    public byte[] data;

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }
}
