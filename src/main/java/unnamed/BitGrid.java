/*
 * Holds either a byte matrix (kind 1) or a byte array read as a big-endian bit stream (kind 0);
 * which constructor ran decides which casts on cells work. In reader mode byteIndex and bitOffset
 * track the next unread bit, and readBits and remainingBits move and measure that position. In
 * matrix mode the same two fields hold width and height instead, and toString reads them back.
 */
package unnamed;

/// Bit matrix, or a bit reader over raw bytes.
public final class BitGrid {
  public final int kind;
  public final Object cells;
  public int bitOffset;
  public int byteIndex;

  public byte getCell(int x, int y) {
    return ((byte[][])cells)[y][x];
  }

  public BitGrid(int width, int height) {
    kind = 1;
    cells = new byte[height][width];
    // In matrix mode these two fields store width and height, not a read position.
    byteIndex = width;
    bitOffset = height;
  }

  public BitGrid(byte[] data) {
    kind = 0;
    cells = data;
  }

  public void setCell(int x, int y, int value) {
    ((byte[][])cells)[y][x] = (byte)value;
  }

  public int remainingBits() {
    // Example: a 4-byte array with byteIndex 1 and bitOffset 3 gives 8*3-3 = 21 unread bits.
    return 8 * (((byte[])cells).length - byteIndex) - bitOffset;
  }

  public int readBits(int count) {
    byte[] data = (byte[])cells;
    int bits = 0;
    // Valid counts are 1 to 32 and no more than the bits left.
    if (count < 1 || count > 32 || count > remainingBits()) {
      Errors.throwUnchecked(String.valueOf(count));
      return 0;
    }
    if (bitOffset > 0) {
      int remaining = 8 - bitOffset;
      int bitsToRead = count < remaining ? count : remaining;
      int bitsToNotRead = remaining - bitsToRead;
      // First finishes the partly read byte, most significant bit first. Example: bitOffset 3 and
      // count 2 give remaining 5, bitsToRead 2 and bitsToNotRead 3, so the mask is (255>>6)<<3 =
      // 0x18 and the result is bits 4 and 3 of that byte.
      bits = (255 >> 8 - bitsToRead << bitsToNotRead & data[byteIndex]) >> bitsToNotRead;
      bitOffset += bitsToRead;
      count -= bitsToRead;
      if (bitOffset == 8) {
        bitOffset = 0;
        byteIndex += 1;
      }
    }
    if (count > 0) {
      while (count >= 8) {
        // Whole bytes are appended eight bits at a time, masked to unsigned so a negative byte
        // does not sign-extend into the result.
        bits = bits << 8 | data[byteIndex] & 255;
        byteIndex += 1;
        count -= 8;
      }
      if (count > 0) {
        int i = 8 - count;
        // The last 1 to 7 bits come from the top of the next byte, and bitOffset, which is 0 here,
        // becomes count. Example: count 3 gives i 5 and mask 0xE0, and the value is shifted down
        // by 5.
        int t = (255 >> i << i & data[byteIndex]) >> i | bits << count;
        bitOffset += count;
        bits = t;
      }
    }
    return bits;
  }

  @Override
  public String toString() {
    StringBuilder sb;
    // Only matrix mode is drawn: 0 becomes " 0", 1 becomes " 1", any other value two spaces, and
    // each row ends with a newline.
    if (kind != 1) {
      return super.toString();
    }
    int width = byteIndex;
    int height = bitOffset;
    sb = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; y = y + 1) {
      byte[] row = ((byte[][])cells)[y];
      for (int x = 0; x < width; x = x + 1) {
        byte cell = row[x];
        if (cell != 0) {
          if (cell != 1) {
            sb.append("  ");
          } else {
            sb.append(" 1");
          }
        } else {
          sb.append(" 0");
        }
      }
      sb.append('\n');
    }
    return sb.toString();
  }
}
