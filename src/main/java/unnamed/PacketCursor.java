/*
 * Mutable holder of a byte array, a byte offset, a transfer id and a timestamp, with no logic of
 * its own.
 */
package unnamed;

/// Byte buffer with a read position, a transfer id and a time value.
public final class PacketCursor {
  public byte[] data;
  public int offset;
  public int transferId;
  public long timestamp;
}
