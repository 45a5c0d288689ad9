/*
 * Callback type for work that may throw IOException, NoSuchAlgorithmException or CryptoException.
 */
package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface ThrowingRunnable {
	void run() throws IOException, NoSuchAlgorithmException, CryptoException;
}
