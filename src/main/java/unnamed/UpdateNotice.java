/*
 * Builds an update notice from JSON, reading abi, url, sha256 and version. The url must pass
 * parseHttpsUri, sha256 must be 64 lowercase hex characters, and version must be positive. Any
 * failure is rethrown unchanged.
 */
package unnamed;

import org.json.JSONObject;

/// Update notice.
public final class UpdateNotice {
  public final String abi;
  public final String url;
  public final String sha256;
  public final int version;

  public UpdateNotice(JSONObject message) {
    super();
    try {
      abi = message.getString("abi");
      url = QrDecodeUtils.parseHttpsUri(message.getString("url")).toString();
      sha256 = message.getString("sha256");
      version = message.getInt("version");
      // Uppercase hex, a shorter hash and version 0 are all rejected.
      if (!sha256.matches("[a-f0-9]{64}") || version <= 0) {
        Errors.throwChecked(AppUpdater.localized("Geçersiz sürüm bildirimi.", "Invalid update notice."));
      }
    } catch (Throwable failure) {
      // JSON and validation exceptions propagate with their original type even though the
      // constructor declares none.
      throw sneakyThrow(failure);
    }
  }

  /** Rethrows any throwable, checked ones included, without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
