/*
 * Runs one periodic step for the component chosen by action, then reposts itself on that
 * component's handler, so one instance forms a self-rescheduling loop. Action 0 expects a
 * MailService, 1 a MainActivity, 2 a SosActivity and any other value a SosService; a context of
 * another type throws ClassCastException in run. Each branch first checks a liveness condition (a
 * session, the resumed flag, the started flag, a transport) and reposts only while it holds, so
 * the loop ends by itself once that condition fails.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.SystemClock;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.WeakHashMap;

import org.quavoro.common.sos.SosActivity;
import org.quavoro.common.sos.SosHost;
import org.quavoro.common.sos.SosService;
import org.quavoro.messenger.MailService;
import org.quavoro.messenger.MainActivity;

/**
 * Periodic tick that reschedules itself on the handler of the component selected by {@code action}.
 */
public final class ServiceTicker implements Runnable {

    public final int action;

    public final ContextWrapper context;

    public ServiceTicker(ContextWrapper context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override
    public final void run() {
        // Records whether a session existed before purging; it is cleared below when none did, so
        // the expiry message is set only on the tick where the session disappears.
        boolean hadSession = true;
        switch (this.action) {
            case 0:
                final MailService mailService = (MailService) this.context;
                if (mailService.session != null) {
                    // Access is refreshed at most once per 300000 ms (five minutes) of elapsed
                    // realtime, and the new deadline is set before the refresh call.
                    if (SystemClock.elapsedRealtime() >= mailService.nextLicenseCheck) {
                        mailService.nextLicenseCheck = SystemClock.elapsedRealtime() + 300000;
                        LicenseManager.refreshAccessIfDue(mailService);
                    }
                    mailService.pollMail();
                    // Rechecked because pollMail may have ended the session, which ends the loop.
                    // Delay example: an empty outbox with the check due in 20000 ms gives
                    // min(45000, 20000) = 20000 ms; an overdue check gives max(1, negative) = 1
                    // ms, so the next tick runs almost at once.
                    if (mailService.session != null) {
                        // Poll faster while outgoing mail is pending, but never past the next license check.
                        mailService.handler.postDelayed(this, Math.min(mailService.outbox.isEmpty() ? 45000L : 7000L, Math.max(1L, mailService.nextLicenseCheck - SystemClock.elapsedRealtime())));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // When resumed is cleared this branch returns without reposting, which ends the
                // 15000 ms loop.
                if (MainActivity.resumed) {
                    final MainActivity mainActivity = (MainActivity) this.context;
                    MainMenuAction enforce = new MainMenuAction(mainActivity, 9);
                    final WeakHashMap licensePromptShown = LicenseManager.activityTickets;
                    LicenseManager.refreshAccessIfDue(mainActivity);
                    // When the value read through getPrefs is empty, or the denial reason is
                    // anything but subscription_required, the gate is lifted: the per-activity
                    // marker is cleared and any dialog still showing for this activity is
                    // dismissed.
                    if (BearerStore.readBearer(LicenseManager.getPrefs(mainActivity, "android_messenger")).isEmpty() || !"subscription_required".equals(LicenseManager.getDenialReason(mainActivity))) {
                        licensePromptShown.remove(mainActivity);
                        Reference reference = (WeakReference) LicenseManager.licenseDialogs.remove(mainActivity);
                        final Dialog dlg = reference == null ? null : (AlertDialog) reference.get();
                        if (dlg != null && dlg.isShowing()) {
                            dlg.dismiss();
                        }
                    } else {
                        final String account = LicenseManager.getAccountId(mainActivity);
                        // The gate is shown once per account per activity, and only while the
                        // activity has window focus; a tick without focus leaves the marker unset,
                        // so the next tick, 15000 ms later, tries again.
                        if (!account.isEmpty() && !account.equals(licensePromptShown.get(mainActivity)) && mainActivity.hasWindowFocus()) {
                            licensePromptShown.put(mainActivity, account);
                            LicenseManager.showAccessGate(mainActivity, enforce, true);
                        }
                    }
                    MainActivity mainActivity2 = (MainActivity) this.context;
                    // Rebuilds whenever having a store and being signed in disagree, in either
                    // direction.
                    if ((mainActivity2.mailStore != null) != LicenseManager.hasValidAccess(mainActivity2)) {
                        ((MainActivity) this.context).reloadAndRefresh();
                    }
                    ((MainActivity) this.context).transferHandler.postDelayed(this, 15000L);
                    return;
                }
                return;
            case 2:
                SosActivity sosActivity = (SosActivity) this.context;
                sosActivity.updateStatusUi();
                // The status UI refreshes every 750 ms until started is cleared.
                if (sosActivity.started) {
                    sosActivity.handler.postDelayed(this, 750L);
                    return;
                }
                return;
            default:
                final SosService sosService = (SosService) this.context;
                if (sosService.transport != null) {
                    if (!SosHost.isSosEnabled(sosService)) {
                        sosService.shutDown();
                        return;
                    }
                    long now = System.currentTimeMillis();
                    if (sosService.state.session == null) {
                        hadSession = false;
                    }
                    // Purging first lets the loop below dismiss alerts whose sessions just
                    // expired; the keys are copied into a list so dismissing cannot disturb the
                    // iteration over alertExpiries.
                    sosService.state.purgeExpired(now);
                    Iterator it = new ArrayList(sosService.alertExpiries.keySet()).iterator();
                    while (it.hasNext()) {
                        final UUID uuid = (UUID) it.next();
                        if (!sosService.state.records.containsKey(uuid)) {
                            sosService.dismissAlert(uuid);
                        }
                    }
                    // Keys starting with "seen." hold an expiry in milliseconds; entries at or
                    // before now are removed, each with its own apply.
                    for (final String key : sosService.prefs.getAll().keySet()) {
                        if (key.startsWith("seen.") && sosService.prefs.getLong(key, 0L) <= now) {
                            sosService.prefs.edit().remove(key).apply();
                        }
                    }
                    if (hadSession && sosService.state.session == null) {
                        sosService.statusMessage = AppUpdater.localized("Uyar\u0131n\u0131n s\u00fcresi doldu.", "Alert expired.");
                    }
                    // Missing Bluetooth permission, or running without notification permission,
                    // tears everything down and stops the service with no reschedule.
                    if (!SosService.hasBluetoothPermissions(sosService) || (sosService.state.running && !SosService.canPostNotifications(sosService))) {
                        sosService.stopIfIdle();
                        sosService.stopResending();
                        sosService.releaseResources();
                        sosService.stopSelf();
                        return;
                    }
                    // Not running and not active: the transport is started and this tick ends
                    // early. This branch never posts itself, so any later tick depends on
                    // scheduleRefresh.
                    if (!sosService.state.running && !sosService.state.hasReadyKey()) {
                        sosService.startTransport();
                        return;
                    }
                    sosService.refreshForwarding();
                    sosService.broadcastState(now);
                    sosService.scheduleRefresh();
                    return;
                }
                return;
        }
    }
}
