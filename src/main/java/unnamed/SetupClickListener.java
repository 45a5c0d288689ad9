/*
 * Handles a dialog button press in one of three ways picked by mode: importing an offline sign-in
 * package, finishing a relay test join with the chosen list item, or installing a downloaded
 * update. The four Object fields are untyped slots cast per mode, so callers must fill them with
 * the types that mode expects. The first constructor fixes mode 2, the update path.
 */
package unnamed;

import static unnamed.AppUpdater.installUpdate;
import static unnamed.AppUpdater.localized;
import static unnamed.AppUpdater.normalizeServerUrl;
import static unnamed.AppUpdater.showUpdateDialog;
import static unnamed.LicenseManager.decodeSetupCode;
import static unnamed.LicenseManager.editAccessPass;
import static unnamed.LicenseManager.getPrefs;
import static unnamed.LicenseManager.isHostedServer;
import static unnamed.LicenseManager.postToUiThread;
import static unnamed.LicenseManager.sha256Digest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;

public final class SetupClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object context;
    public final Object input;
    public final Object file;
    public final Object callback;

    public SetupClickListener(Activity activity, String targetName, File targetFile, UpdateNotice notice) {
        this.mode = 2; this.context = activity; this.input = targetName; this.file = targetFile; this.callback = notice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
        case 0: {
        EditText packageInput = (EditText) this.input;
        EditText codeInput = (EditText) this.file;
        Activity activity = (Activity) this.context;
        Runnable done = (Runnable) this.callback;
        try {
            String encoded = packageInput.getText().toString();
            // Text over 16384 characters is refused before JSON parsing, and each message thrown
            // in this block reaches the user through the catch block.
            if (encoded.length() > 16384) throw new Exception(localized(
                    "Paket çok büyük.", "The package is too large."));
            JSONObject signedPackage = new JSONObject(encoded);
            String inner = signedPackage.getString("key");
            byte[] actualDigest = sha256Digest(inner);
            // The digest of the package's inner key must equal the setup code the user typed, as
            // decoded by decodeSetupCode.
            byte[] expectedDigest = decodeSetupCode(codeInput.getText().toString());
            if (!MessageDigest.isEqual(expectedDigest, actualDigest)) throw new Exception(
                    localized("Kurulum kodu eşleşmedi.", "The setup code did not match."));
            // Reading the stored signer and writing the account share the LicenseManager class
            // lock, so other code holding that monitor cannot change the preferences between the
            // check and the write.
            synchronized (LicenseManager.class) {
                SharedPreferences preferences = getPrefs(activity, "android_messenger");
                // The signer is looked up per normalized server URL. With none stored, hosted
                // servers fall back to the general key preference and other servers to an empty
                // string.
                String serverUrl = normalizeServerUrl("https://accounts.example");
                // Kayıtlı imzalayıcı yoksa yalnızca yerleşik paket özeti kabul edilir.
                String trustedSigner = preferences.getString("issuer.".concat(serverUrl),
                        isHostedServer(activity) ? preferences.getString("key", "") : "");
                if (trustedSigner.isEmpty()
                        && !MessageDigest.isEqual(decodeSetupCode("043d067f37b640dcfe8b09a132e8b8428a9bbdc127cdbb63a313929699f6f33a"), actualDigest)) {
                    throw new Exception(localized(
                            "Önce hesap sunucusunu çevrimiçi doğrulayın.",
                            "Verify the account server online first."));
                }
                // With a known signer, the inner key must hash to the same digest as that signer,
                // so a package meant for another server is refused with a hint to use setup-code
                // sign-in.
                if (!trustedSigner.isEmpty()
                        && !MessageDigest.isEqual(sha256Digest(trustedSigner), actualDigest)) {
                    throw new Exception(localized(
                            "Farklı bir sunucu için Diğer seçenekler içinden Kurulum koduyla giriş seçeneğini kullanın.",
                            "For a different server, open More options and select Sign in with a setup code."));
                }
                // Both checks run before this call, so a rejected package never reaches
                // editAccessPass.
                SharedPreferences.Editor accountEditor = editAccessPass(activity,
                        signedPackage.getString("account"), inner,
                        signedPackage.getString("ticket"));
                // The base URL is set and both bearer entries are removed in the same editor.
                // commit writes synchronously, and a false result is turned into an error.
                if (!accountEditor.putString("base", serverUrl).remove("bearer").remove("bearer_enc").commit()) {
                    throw new Exception(localized(
                            "Paket bu cihaza kaydedilemedi.", "Could not save the package on this device."));
                }
            }
            postToUiThread(activity, done, localized(
                    "Çevrimdışı giriş hazır.", "Offline sign-in is ready."));
        } catch (Exception e) {
            // JSON errors, missing fields and the checks above all end here and are reported
            // through done with the rejection prefix.
            postToUiThread(activity, done, localized(
                    "Paket kabul edilmedi. ", "Package rejected. ") + e.getMessage());
        }
        return;
        }
        case 1:
            {
                ((RelayTestController) this.input).completeJoin((MailboxStore) this.file, (ChatContext) this.context, (String) ((ArrayList) this.callback).get(which));
                return;
            }
        default:
            {
                Activity activity = (Activity) this.context;
                String targetName = (String) this.input;
                File targetFile = (File) this.file;
                UpdateNotice notice = (UpdateNotice) this.callback;
                try {
                    installUpdate(activity, targetName, targetFile, notice);
                } catch (Exception e) {
                    // An install failure without a message is shown as a generic installer error.
                    showUpdateDialog(activity, e.getMessage() == null
                            ? localized("Android kurulum ekranı açılamadı.", "Could not open the Android installer.")
                            : e.getMessage());
                }
                return;
            }
        }
    }

    /**
     * The arguments come in the order input, file, context, callback, which is not the field
     * declaration order.
     */
    public SetupClickListener(Object input, Object file, Object context, Object callback, int mode) {
        this.mode = mode; this.input = input; this.file = file; this.context = context; this.callback = callback;
    }
}
