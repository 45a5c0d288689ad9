/*
 * Thrown when a QR code cannot be read. Supplies one shared exception with an empty stack trace, except in test runs, where every call
 * gets a new instance.
 */
package unnamed;

public final class DecodeException extends QuietException {
    public static final DecodeException SHARED_INSTANCE;

    static {
        SHARED_INSTANCE = new DecodeException();
        SHARED_INSTANCE.setStackTrace(EMPTY_STACK);
    }

    public static DecodeException getInstance() {
        if (isTestRun) {
            return new DecodeException();
        }
        return SHARED_INSTANCE;
    }
}
