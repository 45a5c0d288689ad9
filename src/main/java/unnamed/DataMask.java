/*
 * Static helpers over small integer tables: a mask test by pattern number, a mapping of 1 to 4
 * onto indexes, a checked decrement, and a copy of a prefix of DATA_MASKS.
 */
package unnamed;

public abstract class DataMask {
  public static final int[] DATA_MASKS = {0b01, 0b10, 0b11, 0b100, 0b101, 0b110, 0b111, 0b1000, 0b1001, 0b1010, 0b1011, 0b1100, 0b1101, 0b1110, 0b1111, 0b10000, 0b10001};
  public static final int[] orderTable = {2, 1, 4, 3};

  // Whether the module at (i, j) is flipped by the given mask pattern
  public static boolean isMasked(int mask, int i, int j) {
    switch (mask) {
      case 1:
        return ((i + j) & 1) == 0;
      case 2:
        return (i & 1) == 0;
      case 3:
        return j % 3 == 0;
      case 4:
        return (i + j) % 3 == 0;
      case 5:
        return ((j / 3 + i / 2) & 1) == 0;
      case 6:
        return i * j % 6 == 0;
      case 7:
        return i * j % 6 < 3;
      default:
        return ((i * j % 3 + (i + j)) & 1) == 0;
    }
  }

  public static int toIndex(int b) {
      switch (b) {
      // toIndex undoes orderTable: the values 2,1,4,3 map back to 0,1,2,3.
      case 1: return 1;
      case 2: return 0;
      case 3: return 3;
      case 4: return 2;
      // throw null raises NullPointerException for any value outside 1 to 4; minusOne does the
      // same for 0.
      default: throw null;
      }
  }

  public static int minusOne(int dataMaskRef) {
	    if (dataMaskRef == 0) {
	      throw null;
	    }
	    return dataMaskRef-1;
	  }

  public static int[] copyPrefix(int rowStartPad) {
	    int[] paddedZeros = new int[rowStartPad];
	    // A negative length fails when the array is created, and a length above 17 fails in
	    // arraycopy.
	    System.arraycopy(DATA_MASKS, 0, paddedZeros, 0, rowStartPad);
	    return paddedZeros;
	  }
}
