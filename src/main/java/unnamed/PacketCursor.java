/*
 * Mutable holder of a byte array, a byte offset, a bit offset and a timestamp, with no logic of
 * its own.
 */
package unnamed;

/// Byte buffer with read positions and a time value.
public final class PacketCursor {
  public byte[] data;
  public int offset;
  public int bitOffset;
  public long timestamp;
}
