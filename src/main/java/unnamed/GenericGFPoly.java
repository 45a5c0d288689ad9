/*
 * Polynomial over a GaloisField, stored as coefficients from the highest degree down to the
 * constant term. The constructor strips leading zeros, so the leading coefficient is nonzero
 * unless the polynomial is zero, which is stored as {0}. isZero and getDegree rely on this.
 * Addition is coefficient-wise XOR, and all coefficient products go through field.multiply. Every
 * operation returns a new or shared instance and never changes an existing one.
 */
package unnamed;

public final class GenericGFPoly {
    public final GaloisField field;
    public final int[] coefficients;

    public GenericGFPoly(GaloisField field, int[] coefficients) {
        // An empty array is rejected outright, while an array of only zeros becomes the
        // single-element zero polynomial.
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int coefficientsLength = coefficients.length;
        // An array is kept as given, without copying, when its first entry is nonzero or it has
        // length 1. Later changes to that caller array would show through.
        if (coefficientsLength <= 1 || coefficients[0] != 0) {
            this.coefficients = coefficients;
        } else {
            // Strip leading zero coefficients
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.coefficients = new int[]{0};
            } else {
                int[] trimmed = new int[coefficientsLength - firstNonZero];
                this.coefficients = trimmed;
                System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
            }
        }
    }

    public int getCoefficient(int degree) {
        // Indexes from the end because storage starts at the highest degree. With three
        // coefficients, degree 0 reads index 2 and degree 2 reads index 0.
        return this.coefficients[(this.coefficients.length - 1) - degree];
    }

    public int evaluateAt(int at) {
        if (at == 0) {
            return getCoefficient(0);
        }
        int[] polynomialCoefficients = this.coefficients;
        // At x = 1 every power is 1, so the value is the field sum of all coefficients, which is
        // their XOR.
        if (at == 1) {
            int result = 0;
            for (int coefficient : polynomialCoefficients) {
                result ^= coefficient;
            }
            return result;
        }
        // Horner's rule. For {a, b, c} the result is ((a·x) ^ b)·x ^ c, with each product taken
        // through field.multiply.
        int result = polynomialCoefficients[0];
        int coefficientCount = polynomialCoefficients.length;
        for (int i = 1; i < coefficientCount; i++) {
            result = polynomialCoefficients[i] ^ this.field.multiply(at, result);
        }
        return result;
    }

    public GenericGFPoly addOrSubtract(GenericGFPoly other) {
        GaloisField otherField = other.field;
        GaloisField galoisField = this.field;
        if (!galoisField.equals(otherField)) {
            // A field mismatch is handed to Errors.throwUnchecked, and the null return is reached
            // only if that call returns.
            Errors.throwUnchecked("GenericGFPolys do not have same GenericGF field");
            return null;
        }
        // If either side is zero, the other instance is returned as is, without a copy.
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] smallerCoefficients = this.coefficients;
        int[] largerCoefficients = other.coefficients;
        if (smallerCoefficients.length > largerCoefficients.length) {
            int[] temp = smallerCoefficients;
            smallerCoefficients = largerCoefficients;
            largerCoefficients = temp;
        }
        int[] sumDiff = new int[largerCoefficients.length];
        int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
        // The ends of the two arrays are aligned at the constant term. {1, 2, 3} plus {4, 5} has
        // lengthDiff 1, keeps the leading 1, and XORs the rest to give {1, 6, 6}.
        System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < largerCoefficients.length; i++) {
            sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
        }
        return new GenericGFPoly(galoisField, sumDiff);
    }

    public GenericGFPoly multiply(GenericGFPoly other) {
        GaloisField otherField = other.field;
        GaloisField galoisField = this.field;
        if (!galoisField.equals(otherField)) {
            Errors.throwUnchecked("GenericGFPolys do not have same GenericGF field");
            return null;
        }
        if (isZero() || other.isZero()) {
            return galoisField.zeroPoly;
        }
        int[] aCoefficients = this.coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        int[] product = new int[(aLength + bLength) - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++) {
                int index = i + j;
                // Each output slot i + j gathers the XOR of every aCoeff · bCoeff pair whose
                // degrees add up to the same total.
                product[index] = product[index] ^ galoisField.multiply(aCoeff, bCoefficients[j]);
            }
        }
        return new GenericGFPoly(galoisField, product);
    }

    public GenericGFPoly scale(int scalar) {
        GaloisField galoisField = this.field;
        if (scalar == 0) {
            // Scaling by 0 returns the field's shared zero polynomial, and scaling by 1 returns
            // this instance.
            return galoisField.zeroPoly;
        }
        if (scalar == 1) {
            return this;
        }
        int[] productCoefficients = this.coefficients;
        int coefficientCount = productCoefficients.length;
        int[] product = new int[coefficientCount];
        for (int i = 0; i < coefficientCount; i++) {
            product[i] = galoisField.multiply(productCoefficients[i], scalar);
        }
        return new GenericGFPoly(galoisField, product);
    }

    public int getDegree() {
        return coefficients.length - 1;
    }

    public boolean isZero() {
        // This is correct only because the constructor stripped leading zeros, so a zero first
        // coefficient means every coefficient is zero.
        return this.coefficients[0] == 0;
    }

    public GenericGFPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        GaloisField galoisField = this.field;
        if (coefficient == 0) {
            return galoisField.zeroPoly;
        }
        int[] productCoefficients = this.coefficients;
        int coefficientCount = productCoefficients.length;
        // The extra slots at the end stay zero and become the new low-degree terms. {3, 1} times
        // 1·x^2 gives {3, 1, 0, 0}.
        int[] product = new int[coefficientCount + degree];
        for (int i = 0; i < coefficientCount; i++) {
            product[i] = galoisField.multiply(productCoefficients[i], coefficient);
        }
        return new GenericGFPoly(galoisField, product);
    }


    @Override
    public String toString() {
        if (isZero()) {
            return "0";
        }
        StringBuilder result = new StringBuilder(getDegree() * 8);
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                // Field elements from multiply and XOR are non-negative, so this sign branch
                // applies only to arrays passed to the constructor directly.
                if (coefficient < 0) {
                    if (degree == getDegree()) {
                        result.append("-");
                    } else {
                        result.append(" - ");
                    }
                    coefficient = -coefficient;
                } else if (result.length() > 0) {
                    result.append(" + ");
                }
                if (degree == 0 || coefficient != 1) {
                    GaloisField galoisField = this.field;
                    if (coefficient == 0) {
                        throw new IllegalArgumentException();
                    }
                    // Each coefficient is printed as a power of the field generator using
                    // logTable, so log 0 prints "1", log 1 prints "a", and log k prints "a^k".
                    int log = galoisField.logTable[coefficient];
                    if (log == 0) {
                        result.append('1');
                    } else if (log == 1) {
                        result.append('a');
                    } else {
                        result.append("a^");
                        result.append(log);
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
