/*
 * Growable bit buffer that packs bits into int words, least significant bit first within each
 * word, and tracks the number of used bits in size. Each append first calls ensureCapacity and
 * then sets only the one bits. This works because newly allocated words start at zero and bits are
 * never cleared.
 */
package unnamed;

import java.util.Arrays;

public final class BitArray implements Cloneable {
    /**
     * Shared zero-length array used by empty instances. ensureCapacity swaps in a fresh array
     * before any bit is written, so this array is never modified.
     */
    public static final int[] EMPTY_BITS = new int[0];
    public int size;
    public int[] bits;

    public BitArray() {
        this.size = 0;
        this.bits = EMPTY_BITS;
    }

    public void ensureCapacity(int minimumBits) {
        if (minimumBits > this.bits.length * 32) {
            // The new capacity is the requested bit count plus a third, rounded up to whole words.
            // For 33 bits, ceil(33 / 0.75) = 44, and (44 + 31) / 32 = 2 words.
            int requiredWords = (int) Math.ceil(minimumBits / 0.75f);
            int[] expanded = new int[(requiredWords + 31) / 32];
            int[] currentBits = this.bits;
            System.arraycopy(currentBits, 0, expanded, 0, currentBits.length);
            this.bits = expanded;
        }
    }

    public int getSizeInBytes() {
        // Rounds up to whole bytes, so 9 bits report 2 bytes.
        return (this.size + 7) / 8;
    }

    public void appendBit(boolean bit) {
        ensureCapacity(this.size + 1);
        if (bit) {
            int wordIndex = this.size / 32;
            // Word size / 32 holds the bit, and size & 31 is its position inside that word.
            this.bits[wordIndex] |= 1 << (this.size & 0x1f);
        }
        this.size++;
    }

    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            Errors.throwUnchecked("Num bits must be between 0 and 32");
            return;
        }
        int nextSize = this.size;
        ensureCapacity(nextSize + numBits);
        // Writes the value's most significant bit first. For example, appendBits(0b110, 3) on an
        // empty array sets bits 0 and 1 and leaves bit 2 clear.
        for (int i = numBits - 1; i >= 0; i--) {
            if ((1 << i & value) != 0) {
                int wordIndex = nextSize / 32;
                this.bits[wordIndex] |= 1 << (nextSize & 0x1f);
            }
            nextSize++;
        }
        this.size = nextSize;
    }

    public boolean getBit(int index) {
        return (this.bits[index / 32] & (1 << (index & 0x1f))) != 0;
    }

    @Override
    public Object clone() {
        // The word array is copied, so later appends to the clone leave the original unchanged.
        int[] bitsClone = this.bits.clone();
        int sizeClone = this.size;
        BitArray clone = new BitArray(0);
        clone.bits = bitsClone;
        clone.size = sizeClone;
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) obj;
        return this.size == other.size && Arrays.equals(this.bits, other.bits);
    }

    @Override
    public int hashCode() {
        return 31 * this.size + Arrays.hashCode(this.bits);
    }

    @Override
    public String toString() {
        // Prints 'X' for a set bit and '.' for a clear one, with a space in front of each group of
        // 8. Twelve bits 101 followed by nine clear bits print as " X.X..... ....".
        StringBuilder result = new StringBuilder(this.size + (this.size / 8) + 1);
        for (int i = 0; i < this.size; i++) {
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(getBit(i) ? 'X' : '.');
        }
        return result.toString();
    }

    // Leaves the fields unset; callers assign them directly.
    public BitArray(int unused) {}
}
