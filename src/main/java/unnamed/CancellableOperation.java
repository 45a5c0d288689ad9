/*
 * Work item that receives a CancellationSignal, returns an untyped result, and may throw the
 * listed checked exceptions, which callers must handle.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;

public interface CancellableOperation {
    Object execute(CancellationSignal signal) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException;
}
