/*
 * Holds shared crypto helpers: one SecureRandom, a URL-safe base64 encoder without padding, an
 * RSA-OAEP parameter set, and a lowercase hex encoder.
 */
package unnamed;

import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/// Shared crypto constants.
public abstract class CryptoConstants {
  public static final SecureRandom secureRandom = new SecureRandom();
  public static final Base64.Encoder base64UrlEncoder = Base64.getUrlEncoder().withoutPadding();
  /**
   * OAEP uses SHA-256 both as the digest and inside MGF1, with the default empty label.
   */
  public static final OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

  /** Lowercase hex encoding. */
  public static String toHex(byte[] data) {
    char[] chars = new char[data.length * 2];
    final String HEX_DIGITS = "0123456789abcdef";
    int pos = 0;
    for (byte value : data) {
      // The byte is promoted to int before the shift, and the mask with 15 removes the sign bits.
      // Example: (byte)0xAF gives 'a' then 'f', not a negative index.
      int high = (value >>> 4) & 15;
      chars[pos] = HEX_DIGITS.charAt(high);
      int low = value & 15;
      chars[pos + 1] = HEX_DIGITS.charAt(low);
      pos += 2;
    }
    return new String(chars);
  }
}
