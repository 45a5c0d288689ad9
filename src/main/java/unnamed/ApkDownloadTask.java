/*
 * Backs two operations chosen by how the object is built. execute downloads an update APK over
 * HTTPS into a cache folder, checks it against the expected SHA-256 and the app's own APK checks,
 * and moves it to a name based on that hash. run applies one of three edits to the contact store,
 * chosen by kind: send a message, toggle a contact's required flag, or rename a contact. Both
 * paths report failures as IOExceptions with localized text.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.text.format.DateUtils;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;

import org.quavoro.common.BuildConfig;
import org.quavoro.messenger.MainActivity;

public final class ApkDownloadTask implements ThrowingRunnable, CancellableOperation {
    public final int kind;
    public final Activity activity;
    public final String contactId;
    /**
     * Its type depends on the use: UpdateNotice for execute, and a String, ServiceEntry or
     * EditText for run kinds 0, 1 and others.
     */
    public final Object payload;

    public ApkDownloadTask(Activity activity, String contactId, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.contactId = contactId;
        this.payload = payload;
    }

    @Override // unnamed.CancellableOperation
    public final Object execute(CancellationSignal cancellationSignal) throws PackageManager.NameNotFoundException, IOException {
        int i = 0;
        UpdateNotice installConfig = (UpdateNotice) this.payload;
        String sha256 = installConfig.sha256;
        String serverUrl = AppUpdater.normalizeServerUrl(BuildConfig.SERVER_URL);
        if (this.contactId.equals(serverUrl)) {
            Activity activity = this.activity;
            AppUpdater.recordVersion(activity, this.contactId, installConfig);
            File folder = new File(activity.getCacheDir(), "verified-apks");
            Files.createDirectories(folder.toPath());
            // Written under a temporary name so a partial or failed download never takes the final
            // hash-based name.
            File tempFile = File.createTempFile("incoming-", ".apk", folder);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) QrDecodeUtils.parseHttpsUri(installConfig.url).toURL().openConnection();
            // Redirects are not followed, so a 3xx answer fails the 200 check below.
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setReadTimeout(15000);
            // Asks for an uncompressed body so the bytes read are the published file that
            // copyVerifiedUpdate checks against the expected hash.
            httpsURLConnection.setRequestProperty("Accept-Encoding", "identity");
            httpsURLConnection.setUseCaches(false);
            // Disconnecting from the cancel listener breaks a blocked connect or read, so
            // cancelling does not wait for the timeouts.
            cancellationSignal.setOnCancelListener(() -> httpsURLConnection.disconnect());
            try {
                cancellationSignal.throwIfCanceled();
                if (httpsURLConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    throw new IOException(AppUpdater.localized("APK indirilemedi. Yayınlanan HTTPS adresini kontrol edin.", "Could not download the APK. Check its published HTTPS address."));
                }
                try (InputStream inputStream = httpsURLConnection.getInputStream();
                        OutputStream outputStream = Files.newOutputStream(tempFile.toPath())) {
                    // Both streams are closed by try-with-resources before the file is checked, so
                    // verifyApkFile sees the complete file.
                    QrDecodeUtils.copyVerifiedUpdate(inputStream, outputStream, httpsURLConnection.getContentLengthLong(), sha256);
                }
                cancellationSignal.throwIfCanceled();
                AppUpdater.verifyApkFile(activity, tempFile, installConfig);
                File apk = new File(folder, sha256 + ".apk");
                // The final name is the expected hash plus .apk, so downloading the same release
                // again replaces one file instead of piling up copies.
                Files.move(tempFile.toPath(), apk.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                // Remove other cached APKs older than a day
                File[] listFiles = folder.listFiles();
                if (listFiles != null) {
                    int length = listFiles.length;
                    while (i < length) {
                        File cached = listFiles[i];
                        // DAY_IN_MILLIS is 24 hours; the file just moved into place is always
                        // kept.
                        if (!apk.equals(cached) && cached.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
                            cached.delete();
                        }
                        i++;
                    }
                }
                return apk;
            } finally {
                cancellationSignal.setOnCancelListener(null);
                httpsURLConnection.disconnect();
                // After a successful move the temporary path no longer exists, so this delete only
                // removes files left by a failed or cancelled download.
                Files.deleteIfExists(tempFile.toPath());
            }
        }
        Errors.throwChecked(AppUpdater.localized("Hesap hizmeti değişti. Yeniden denetleyin.", "The account service changed. Please check again."));
        return null;
    }

    @Override
    public final void run() throws IOException {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                String contact = this.contactId;
                String message = (String) this.payload;
                // Kind 0: the payload is the message text, stamped with the current wall-clock
                // time.
                mainActivity.mailStore.sendMessage(contact, message, System.currentTimeMillis());
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.activity;
                String contact2 = this.contactId;
                ServiceEntry current = (ServiceEntry) this.payload;
                MailboxStore mailboxStore = mainActivity2.mailStore;
                // The new flag is the opposite of the flag in the payload entry, not of the one
                // stored now, so two taps made from the same old entry write the same value.
                boolean required = !current.required;
                // Locking on the store makes the read, the replacement and the save one step for
                // every writer that locks on the store as well.
                synchronized (mailboxStore) {
                    ServiceEntry existing = (ServiceEntry) mailboxStore.contacts.get(contact2);
                    if (existing == null) {
                        throw new IOException(AppUpdater.localized("Kişi bulunamadı", "Contact not found"));
                    }
                    // The entry is replaced with a new object that keeps the stored name and
                    // handler.
                    mailboxStore.contacts.put(contact2, new ServiceEntry(existing.name, existing.handler, required));
                    mailboxStore.save();
                }
                return;
            default:
                MainActivity mainActivity3 = (MainActivity) this.activity;
                String contact3 = this.contactId;
                EditText editText = (EditText) this.payload;
                MailboxStore mailboxStore2 = mainActivity3.mailStore;
                String text = editText.getText().toString();
                synchronized (mailboxStore2) {
                    ServiceEntry existing2 = (ServiceEntry) mailboxStore2.contacts.get(contact3);
                    String name;
                    if (text == null) {
                        name = "";
                    } else {
                        name = text.trim();
                    }
                    // The trimmed name must be 1 to 64 characters, so a name of only spaces is
                    // rejected, as is a contact that no longer exists.
                    if (existing2 == null || name.isEmpty() || name.length() > 64) {
                        throw new IOException(AppUpdater.localized("Geçerli kişi adı gerekli", "Enter a valid contact name"));
                    }
                    mailboxStore2.contacts.put(contact3, new ServiceEntry(name, existing2.handler, existing2.required));
                    mailboxStore2.save();
                }
                return;
        }
    }
}
