/*
 * Button handler for the update-available dialog. Mode 0 downloads the APK and checks its
 * signature in the background under a cancelable progress dialog, then hands the file to
 * UpdateInstallConsumer. Any other mode records that this version was dismissed for the server
 * label.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class UpdateDownloadListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final UpdateNotice notice;
    public final String label;
    public final Activity activity;

    public UpdateDownloadListener(Activity activity, String label, UpdateNotice notice, int mode) { this.mode = mode; this.activity = activity; this.label = label; this.notice = notice; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // ApkDownloadTask mode 3 is the update-file variant; the server label travels on
                // to the install step.
                AppUpdater.runWithCancelDialog(activity, AppUpdater.localized("APK indiriliyor ve imzası doğrulanıyor…", "Downloading the APK and verifying its signature…"),
                        new ApkDownloadTask(activity, label, notice, 3),
                        new UpdateInstallConsumer(activity, notice, label));
                break;

            default:
            	AppUpdater.dismissUpdate(activity, label, notice.version);
            	
        }
    }
}
