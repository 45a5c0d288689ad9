/*
 * Runs one emergency-screen command picked by the action number: the delayed send check after a
 * hold and release, cancel, confirm, the listening and forwarding toggles, dialing or texting the
 * emergency number, opening a companion app, or showing the hold instructions. It reads and
 * changes the shared state of SosActivity and its SosService, which may be null, and refreshes the
 * status display after changes.
 */
package unnamed;

import static unnamed.AppUpdater.localized;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.SystemClock;

import org.quavoro.common.sos.SosActivity;
import org.quavoro.common.sos.SosHost;
import org.quavoro.common.sos.SosService;

public final class SosAction implements Runnable {
    public final int action;
    public final SosActivity activity;

    public SosAction(SosActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
        // The send check does nothing until the screen is started, a category is selected and a
        // release time has been recorded.
        if (activity.started && activity.selectedCategory != null) {
            TimeRange holdTimes = activity.holdTimes;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long releasedAt = holdTimes.end;
            // Bırakıldıktan sonra üç saniyelik iptal süresi dolunca gönderilir.
            if (releasedAt >= 0L && elapsedRealtime - releasedAt >= 3000L) {
                // Resetting both timestamps to -1 makes later checks fail the releasedAt test, so
                // one release sends at most once. For example, a release at 10000 ms sends on a
                // check at 13000 but not on one at 12500.
                holdTimes.start = -1L;
                holdTimes.end = -1L;
                // The category and both locations are copied out first because the reset below
                // sets those fields to null.
                EmergencyType category = activity.selectedCategory;
                GeoPoint nearbyLocation = activity.nearbyLocation;
                GeoPoint deskLocation = activity.deskLocation;
                activity.nearbyLocation = null;
                activity.deskLocation = null;
                activity.selectedCategory = null;
                activity.resetCheckboxes();
                activity.areaNearbyBox.setEnabled(true);
                activity.areaDeskBox.setEnabled(true);
                // With Bluetooth ready, the alert goes to SosService as a foreground service
                // intent carrying the category ordinal and only the coordinates that exist. If
                // starting the service throws, or Bluetooth is not ready, the activity sends the
                // alert itself with the category and the desk location.
                if (activity.isBluetoothReady()) {
                    Intent send = SosHost.buildComponentIntent(
                            activity, "SosService")
                            .setAction("sos.send")
                            .putExtra("category", category.ordinal());
                    if (nearbyLocation != null) {
                        send.putExtra("lat", nearbyLocation.latitude)
                                .putExtra("lon", nearbyLocation.longitude);
                    }
                    if (deskLocation != null) {
                        send.putExtra("deskLat", deskLocation.latitude)
                                .putExtra("deskLon", deskLocation.longitude);
                    }
                    try {
                        activity.startForegroundService(send);
                        activity.showStatus(localized(
                                "Yerel uyarı başlatılıyor.", "Starting the local alert."));
                    } catch (RuntimeException ignored) {
                        activity.sendAlert(category, deskLocation);
                    }
                } else activity.sendAlert(category, deskLocation);
                activity.holdButton.setText(localized(
                        "2 saniye basılı tutup bırakın", "Hold for 2 seconds, then release"));
            }
        }
        return;
        }
        case 1: {
        activity.cancelAlert(localized("Gönderim iptal edildi.", "Alert canceled."));
        activity.resetCheckboxes();
        // Cancel also tells the service, if there is one, to stop resending, and withdraws a
        // desk-only report that the screen sent without Bluetooth.
        SosService service = activity.service;
        if (service != null) service.stopResending();
        if (SosActivity.deskReport != null) SosActivity.deskReport.refresh();
        activity.updateStatusUi();
        return;
        }
        case 2: {
        // Retries the report the screen shows: the service's own, or else the desk-only report
        // that sendAlert started without Bluetooth.
        SosService service = activity.service;
        SosRequestController desk = service != null && service.deskReport.state != 1
                ? service.deskReport : SosActivity.deskReport;
        if (desk != null) {
                desk.confirm();
        }
        activity.updateStatusUi();
        return;
        }
        case 3: {
        SosService service = activity.service;
        // A running service is stopped if idle. Otherwise listening starts only when both
        // Bluetooth and notification permissions are held, and if they are not, permissions are
        // requested.
        if (service != null && service.state.running) { service.stopIfIdle(); activity.updateStatusUi(); }
        else if (SosService.hasBluetoothPermissions(activity) && SosService.canPostNotifications(activity)) activity.startListening();
        else activity.requestBluetoothPermissions(true);
        return;
        }
        case 4: {
        // Opens the dialer with the number from the tel URI through openSystemApp.
        activity.openSystemApp(Intent.ACTION_DIAL, "tel:112");
        return;
        }
        case 5: {
        SosService service = activity.service;
        // Forwarding needs a running service. Turning it off happens at once, while turning it on
        // first asks for confirmation and leaves the change to ActionClickListener mode 4.
        if (service == null || !service.state.running) return;
        if (service.state.relay.enabled) {
            service.setForwarding(false); activity.updateStatusUi();
        } else new AlertDialog.Builder(activity)
            .setTitle(localized(
                    "Acil uyarıları aktar", "Forward emergency alerts"))
            .setMessage(localized(
                    "Telefonunuz, geçerli yerel uyarıları ve sabit yanıtları acil ağa katılmış "
                    + "diğer telefonlara Bluetooth üzerinden iletir. Bu işlem pil kullanır. "
                    + "İstediğiniz zaman kapatabilirsiniz.",
                    "Your phone uses Bluetooth to pass active alerts and preset replies "
                    + "to other phones in the emergency network. This uses battery. "
                    + "You can turn it off at any time."))
            .setNegativeButton(
                    localized("Vazgeç", "Cancel"), null)
            .setPositiveButton(
                    localized("Aktarımı aç", "Enable forwarding"),
                    new ActionClickListener(4, activity))
            .show();
        return;
        }
        case 6: {
        activity.openSystemApp(Intent.ACTION_SENDTO, "smsto:112");
        return;
        }
        case 7: {
        // The companion app opens only if SosHost.isSignedBy accepts its package. The launcher
        // intent is tried first when getSosState returns 2, then the package's launch intent, and
        // failed launches are ignored.
        if (!SosHost.isSignedBy(this.activity, "org.quavoro.meet")) return;
        if (SosHost.getSosState(this.activity) == 2) {
            try { this.activity.startActivity(SosHost.companionIntent()); return; }
            catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        Intent meet = this.activity.getPackageManager()
                .getLaunchIntentForPackage("org.quavoro.meet");
        if (meet != null) try { this.activity.startActivity(meet); }
        catch (ActivityNotFoundException | SecurityException ignored) { }
        return;
        }
        default: {
        // Any other action only shows the hold-and-cancel instructions.
        this.activity.showStatus(localized("İki saniye basılı tutup bırakın. Ardından iptal için üç saniyeniz var.",
                "Hold for two seconds, then release. You have three seconds to cancel."));
        }
        }
    }
}
