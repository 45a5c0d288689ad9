/*
 * Base class for checked exceptions that never record a stack. fillInStackTrace returns null
 * without capturing frames.
 */
package unnamed;

public abstract class QuietException extends Exception {
    /**
     * Read once at class load; true whenever the surefire test class path system property is set.
     */
    public static final boolean isTestRun = System.getProperty("surefire.test.class.path") != null;
    public static final StackTraceElement[] EMPTY_STACK = new StackTraceElement[0];

    // Stack traces are never captured.
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }
}
