/*
 * Supplies one shared exception with an empty stack trace, except in test runs, where every call
 * gets a new instance.
 */
package unnamed;

public final class PreallocatedException extends QuietException {
    public static final PreallocatedException SHARED_INSTANCE;

    static {
        SHARED_INSTANCE = new PreallocatedException();
        SHARED_INSTANCE.setStackTrace(EMPTY_STACK);
    }

    public static PreallocatedException getInstance() {
        if (isTestRun) {
            return new PreallocatedException();
        }
        return SHARED_INSTANCE;
    }
}
