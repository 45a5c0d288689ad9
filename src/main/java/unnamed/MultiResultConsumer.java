/*
 * One Consumer serving three callbacks, chosen by mode. Mode 0 records a picked profile photo in a
 * one-element String array shared with its caller and relabels the button. Mode 1 caches a
 * location fix for the SOS screen. Any other mode handles the result of an update check and offers
 * the download.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.widget.Button;

import java.util.function.Consumer;

import org.quavoro.common.sos.SosActivity;

public final class MultiResultConsumer implements Consumer {
    public final int mode;
    public final Object context, extra;

    public MultiResultConsumer(Object context, Object extra, int mode) {this.mode = mode; this.context = context; this.extra = extra; }

    @Override
    public final void accept(Object value) {
    	int offeredVersion=0;
    	String[] slots;
    	Activity hostActivity;
    	Button button;
    	SosActivity activity;
    	switch (mode) {
    	case 0:
    		// The array acts as an out-parameter: writing slot 0 makes the choice visible to
    		// whoever created this consumer.
    		slots = (String[]) context;
            button = (Button) extra;
            slots[0] = (String) value;
            button.setText(AppUpdater.localized("Profil resmi seçildi ✓ (değiştir)", "Profile photo selected ✓ (change)"));
            return;
    	case 1:
    		activity = (SosActivity) context;
            CancellationSignal cancellationSignal = (CancellationSignal) extra;
            Location location = (Location) value;
            // Results are ignored when this request's signal is no longer the activity's current
            // one, when the screen is not started, when area sharing is off, or when no fix came
            // back.
            if (cancellationSignal != activity.locationSignal || !activity.started || !activity.isAreaSharingChecked() || location == null) return;
            long latestTime = location.getElapsedRealtimeNanos();
            long elapsed = SystemClock.elapsedRealtimeNanos() - latestTime;
            // Only fixes at most ten minutes old are kept
            if (latestTime > 0 && elapsed >= 0 && elapsed <= 10L * 60L * 1_000_000_000L) {
                activity.cachedLocation = GeoPoint.from(location.getLatitude(), location.getLongitude());
                activity.cachedLocationTime = latestTime;
            }
            return;
    	default:
    		hostActivity = (Activity) context;
            String serverLabel = (String) extra;
            UpdateNotice notice = (UpdateNotice) value;
            // The notice view is refreshed before the null check, so it updates even when no
            // version is offered.
            AppUpdater.updateNoticeView(hostActivity, serverLabel);
            if (notice == null) {
                AppUpdater.showUpdateDialog(hostActivity, AppUpdater.localized("Bu telefon için yeni bir sürüm yayımlanmadı.", "No new version is available for this phone."));
                return;
            }
            int installed;
            try {
                offeredVersion = notice.version;
                installed = LicenseManager.getVersionCode(hostActivity);
                // An offer appears only for a strictly newer version: offered 42 against installed
                // 42 reports up to date, while 43 opens the dialog.
                if (offeredVersion <= installed) {
                    AppUpdater.showUpdateDialog(hostActivity, AppUpdater.localized("Güncel sürümü kullanıyorsunuz.", "Your app is up to date."));
                    return;
                }
            } catch (Exception exception) {
            	// If the installed version code cannot be read, no download is offered.
            	AppUpdater.showUpdateDialog(hostActivity, AppUpdater.localized("Yüklü sürüm okunamadı.", "Could not read the installed version."));
                return;
            }
            new AlertDialog.Builder(hostActivity).setTitle(AppUpdater.localized("Güncelleme var", "Update available"))
                    .setMessage(String.format(AppUpdater.localized("Sürüm %d indirilebilir. Kurulumu Android ekranında onaylayacaksınız.", "Version %d is ready to download. Android will ask you to confirm the installation."), offeredVersion))
                    .setNegativeButton(AppUpdater.localized("Şimdi değil", "Not now"), new UpdateDownloadListener(hostActivity,serverLabel, notice, 1))
                    .setPositiveButton(AppUpdater.localized("İndir", "Download"), new UpdateDownloadListener(hostActivity,serverLabel, notice, 0))
                    .show();
            
    	}
    }
}
