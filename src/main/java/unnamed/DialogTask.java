/*
 * Runnable for the UI thread that carries out one of three dialog follow-ups, chosen by kind. Kind
 * 0 shows an error in a progress dialog. Kind 1 continues starting a relay test by asking for a
 * recipient. Any other kind reports a failed update check. Each branch casts the four stored
 * objects back to the types it expects, so the constructor arguments must match the kind.
 */
package unnamed;

import static unnamed.AppUpdater.localized;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.quavoro.messenger.MainActivity;

public final class DialogTask implements Runnable {
    public final int kind;
    public final Object view;
    public final Object owner;
    public final Object extra;
    public final Serializable payload;

    /**
     * Always kind 2, the update-check branch; this constructor takes view before owner, the other
     * takes owner first.
     */
    public DialogTask(Activity view, AlertDialog owner, CancellationSignal extra, Exception payload) {
        kind = 2;
        this.view = view;
        this.owner = owner;
        this.extra = extra;
        this.payload = payload;
    }

    public DialogTask(Object owner, Object view, Object extra, Serializable payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                AlertDialog dialog = (AlertDialog) owner;
                ProgressBar progress = (ProgressBar) view;
                TextView status = (TextView) extra;
                Exception error = (Exception) payload;
                // A late error for a dialog that has already closed is ignored.
                if (dialog.isShowing()) {
                    progress.setVisibility(View.GONE);
                    status.setText(LicenseManager.describeError(error));
                }
            }
            case 1 -> {
                RelayTestController controller = (RelayTestController) owner;
                ChatContext session = (ChatContext) view;
                MailboxStore store = (MailboxStore) extra;
                String accountKey = (String) payload;
                // A session that is no longer the controller's pending one is stopped and nothing
                // is shown.
                if (controller.pendingSession != session) {
                    session.close();
                    break;
                }
                MainActivity activity = controller.activity;
                // Cancels when the activity is not resumed, its mail store was replaced, or the
                // stored bearer (an empty string when signed out) no longer matches the one this
                // task joined with.
                if (!MainActivity.resumed || store != activity.mailStore || !accountKey.equals(
                        LicenseManager.hasValidAccess(activity)
                                ? BearerStore.readBearer(LicenseManager.getPrefs(
                                        activity, "android_messenger")) : "")) {
                    controller.cancelSession();
                    break;
                }
                boolean destinationCanReceive;
                // Reads the session flags under the session's own lock.
                synchronized (session) {
                    destinationCanReceive = session.isTestActive() && session.sourceEnabled;
                }
                if (!destinationCanReceive) {
                    controller.completeJoin(store, session, "");
                    break;
                }
                // Keys and names are parallel lists, so the listener maps the chosen item's index
                // to its key.
                ArrayList recipientKeys = new ArrayList();
                ArrayList recipientNames = new ArrayList();
                // Locks the store because MailboxStore's methods synchronize on the instance and
                // may change contacts meanwhile; blocked contacts are left out.
                synchronized (store) {
                    for (ServiceEntry contact : (Collection<ServiceEntry>) store.contacts.values()) {
                        if (!contact.required) {
                            recipientKeys.add(contact.handler.keyHash);
                            recipientNames.add(contact.name);
                        }
                    }
                }
                if (recipientKeys.isEmpty()) {
                    controller.cancelSession();
                    controller.activity.showToast(localized(
                            "Testi başlatmak için önce alıcıyı QR veya davetle kişilerinize ekleyin.",
                            "To start the test, first add the recipient to your contacts by QR or invitation."));
                    break;
                }
                AlertDialog recipientDialog = new AlertDialog.Builder(controller.activity)
                        .setTitle(localized(
                                "Test iletisini hangi kişiye gönderelim?",
                                "Choose the contact to receive the test packet"))
                        .setItems((CharSequence[]) recipientNames.toArray(new String[0]),
                                new SetupClickListener(controller, store, session, recipientKeys, 1))
                        .setNegativeButton(localized("Vazgeç", "Cancel"),
                                new ActionClickListener(1, controller))
                        .create();
                // The Cancel button and cancelling the dialog both hand control back to the
                // controller.
                recipientDialog.setOnCancelListener(new CancelActionListener(0, controller));
                recipientDialog.show();
            }
            default -> {
                Activity activity = (Activity) view;
                AlertDialog dialog = (AlertDialog) owner;
                CancellationSignal cancel = (CancellationSignal) extra;
                Exception error = (Exception) payload;
                // Does nothing if the activity is closing, the dialog is gone or the check was
                // cancelled.
                if (activity.isDestroyed() || activity.isFinishing()
                        || !dialog.isShowing() || cancel.isCanceled()) return;
                dialog.dismiss();
                // An IOException's message is shown as it is; any other error, or a missing
                // message, shows a generic text.
                String message = error instanceof IOException && error.getMessage() != null
                        ? error.getMessage()
                        : localized("Güncelleme kaynağı doğrulanamadı. Bağlantınızı ve hizmet ayarlarını kontrol edin.", "Could not verify the update source. Check your connection and service settings.");
                AppUpdater.showUpdateDialog(activity, message);
            }
        }
    }
}
