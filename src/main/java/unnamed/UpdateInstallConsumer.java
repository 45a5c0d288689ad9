/*
 * Receives the verified APK file once the update download finishes and asks whether to install it.
 * The dialog names the version number. Not now only closes it, while the positive button passes
 * the file, the version and the stored string to SetupClickListener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.function.Consumer;

public final class UpdateInstallConsumer implements Consumer {
    public final Activity activity;
    public final UpdateNotice notice;
    /**
     * Holds the server label passed in by UpdateDownloadListener.
     */
    public final String server;

    public UpdateInstallConsumer(Activity activity, UpdateNotice notice, String server) { this.activity = activity; this.notice = notice; this.server = server; }

    @Override
    public final void accept(Object result) {
        File apk = (File) result;
        Activity activity = this.activity;
        new AlertDialog.Builder(activity)
                .setTitle(AppUpdater.localized("Güncelleme hazır", "Update ready"))
                .setMessage(String.format(AppUpdater.localized("Sürüm %d doğrulandı.", "Version %d was verified."), notice.version))
                .setNegativeButton(AppUpdater.localized("Şimdi değil", "Not now"), null)
                .setPositiveButton(AppUpdater.localized("Android kurulumunu aç", "Open Android installer"),new SetupClickListener(activity, server, apk, notice))
                .show();
    }
}
