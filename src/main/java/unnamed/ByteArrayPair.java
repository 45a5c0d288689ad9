/*
 * Stores two byte-array references exactly as passed, so whoever holds the arrays can still change
 * their contents.
 */
package unnamed;

public final class ByteArrayPair {
    public final byte[] firstPart, secondPart;

    /**
     * Yeni bir nesne kurar
     *
     * @param firstPart  ilk dizi
     * @param secondPart ikinci dizi
     */

    public ByteArrayPair(byte[] firstPart, byte[] secondPart) {
        this.firstPart = firstPart;
        this.secondPart = secondPart;
    }
}
