/*
 * Builds exponent and logarithm tables for a field of 2^n elements, so that multiplication and
 * inversion become index arithmetic on logs. It also provides the zero and one polynomials and
 * monomials that polynomial code builds on.
 */
package unnamed;

// GF(2^n) sonlu cisminde üs ve logaritma tablolarıyla aritmetik.
public final class GaloisField {

    /**
     * The 256-element field with generator base 0, kept as a shared constant.
     */
    public static final GaloisField QR_CODE_FIELD_256; // x^8 + x^4 + x^3 + x^2 + 1

    public final int size;
    public final GenericGFPoly zeroPoly;

    public final int[] logTable;
    public final int generatorBase;
    public final int primitive;
    public final int[] expTable;
    public final GenericGFPoly onePoly;

    static {
        new GaloisField(0x1069, 4096, 1);
        new GaloisField(0x0409, 1024, 1);
        new GaloisField(0x0043, 64, 1);
        new GaloisField(0x0013, 16, 1);
        QR_CODE_FIELD_256 = new GaloisField(0x011D, 256, 0);
        new GaloisField(0x012D, 256, 1);
    }

    /**
     * @param primitivePolynomial cismi tanımlayan indirgenemez polinom, bitleri katsayılar olarak
     * @param size                cismin eleman sayısı, 2'nin bir kuvveti
     * @param generatorBase       üreteç polinomunun çarpanları (x-α^(b+0)) * (x-α^(b+1)) * ... için b = generatorBase
     */

    public GaloisField(int primitivePolynomial, int size, int generatorBase) {
        this.primitive = primitivePolynomial;
        this.size = size;
        this.generatorBase = generatorBase;

        expTable = new int[size];
        logTable = new int[size];

        int x = 1;

        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1; // x = x * 2; we're assuming the generator alpha is 2

            // When a power overflows the field size, it is reduced by the field polynomial. In
            // GF(256), 128 doubles to 256, and 256 XOR 0x11D gives 29.
            if (x >= size) {
                x ^= primitivePolynomial;
                x &= size - 1;
            }
        }

        // Only size-1 entries are filled, because expTable[size-1] would not be 1 again, and
        // writing it would overwrite logTable[1].
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }

        // logTable[0] == 0 but this should never be used

        zeroPoly = new GenericGFPoly(this, new int[]{0});
        onePoly = new GenericGFPoly(this, new int[]{1});
    }

    public final GenericGFPoly buildMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }

        if (coefficient == 0) {
            return zeroPoly;
        }

        // The array holds degree+1 entries, all zero except slot 0, which holds the coefficient.
        int[] coefficients = new int[degree + 1];

        coefficients[0] = coefficient;

        return new GenericGFPoly(this, coefficients);
    }

    /**
     * b'nin bu cisimdeki çarpımsal tersini döner
     *
     * @param b sıfırdan farklı bir eleman
     * @return b'nin çarpımsal tersi
     */

    public final int inverse(int b) {
        if (b == 0) {
            // Zero does not have an inverse
            throw new ArithmeticException();
        }

        // The inverse's log is (size-1) minus log b. For b = 1 this gives expTable[size-1] when
        // size is 256, which wraps back to 1.
        return expTable[size - logTable[b] - 1];
    }

    /**
     * @param a bu cismin bir elemanı
     * @param b bu cismin bir elemanı
     * @return a ile b'nin çarpımı
     */

    public final int multiply(int a, int b) {
        // Logs are added modulo size-1 because alpha to the power size-1 equals 1. The sum of two
        // logs can reach 2·(size-2).
        return a == 0 || b == 0 ? 0 : expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    @Override
    public final String toString() {
        return "GF(0x" + Integer.toHexString(primitive) + ',' + size + ')';
    }
}
