/*
 * Helpers that raise failures: throwChecked raises an IOException that callers need not declare,
 * and throwUnchecked raises an IllegalArgumentException.
 */
package unnamed;

import java.io.IOException;

public final class Errors {

	public static void throwChecked(String message) {
		try {
			throw new IOException(message);
		} catch (Throwable exception) {
			// The catch exists only so the IOException can pass through sneakyThrow, and the value
			// it returns is never reached.
			throw sneakyThrow(exception);
		}
	}

	public static void throwUnchecked(String message) {
		throw new IllegalArgumentException(message);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
