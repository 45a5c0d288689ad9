/*
 * Keeps one shared instance whose stack trace is blanked once; in a test run, getInstance builds a
 * fresh object on every call instead.
 */
package unnamed;

public final class PreallocatedException2 extends QuietException {
    public static final PreallocatedException2 INSTANCE = new PreallocatedException2();

    static {
        INSTANCE.setStackTrace(EMPTY_STACK);
    }

    public static PreallocatedException2 getInstance() {
        return isTestRun ? new PreallocatedException2() : INSTANCE;
    }
}
