/*
 * Shared singleton QuietException whose stack trace is set once to the empty array.
 */
package unnamed;

public final class SilentFailure extends QuietException {

    public static final SilentFailure INSTANCE = new SilentFailure();

    static {
        INSTANCE.setStackTrace(QuietException.EMPTY_STACK);
    }
}
