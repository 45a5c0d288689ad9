/*
 * A width by height grid of bits, packed 32 to an int word row by row; a set bit is a black
 * pixel. SecureStore.toBitMatrix fills it from a luminance image, and toString draws it with
 * "X " for set and two spaces for clear bits, one line per row.
 */
package unnamed;

public final class BitMatrix {
    public final int width;
    public final int height;
    /** Words per row: width divided by 32, rounded up. */
    public final int rowSize;
    public final int[] bits;

    public BitMatrix(int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Both dimensions must be greater than 0");
        }
        this.width = width;
        this.height = height;
        this.rowSize = (width + 31) / 32;
        this.bits = new int[rowSize * height];
    }

    public boolean get(int x, int y) {
        int offset = y * rowSize + (x / 32);
        return ((bits[offset] >>> (x & 0x1f)) & 1) != 0;
    }

    public void set(int x, int y) {
        int offset = y * rowSize + (x / 32);
        bits[offset] |= 1 << (x & 0x1f);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(height * (width * 2 + 1));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result.append(get(x, y) ? "X " : "  ");
            }
            result.append('\n');
        }
        return result.toString();
    }
}
