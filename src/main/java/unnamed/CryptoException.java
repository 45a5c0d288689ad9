/*
 * Checked failure of a cryptographic step, such as a stored record that cannot be opened.
 * throwChecked raises one that callers need not declare.
 */
package unnamed;

public final class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public static void throwChecked(String message) {
        throw CryptoException.<RuntimeException>sneakyThrow(new CryptoException(message));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
