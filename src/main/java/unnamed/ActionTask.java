/*
 * Runnable shared by several parts, with target and argument cast to whatever the mode expects.
 * Mode 0 runs on LicenseManager.executor: it finds or creates this phone's license key and posts
 * the personal device code (or "" when no key is available) to ContextTask mode 3 on the UI
 * thread. Modes 1 and 3 dismiss a dialog (3 takes it from a one-element holder, which may still be
 * empty) and then run the follow-up action. Mode 2 scrolls a ScrollView so that a view inside it
 * is in sight. Modes 4 to 6 carry Bluetooth GATT callbacks onto the transport's main handler:
 * 4 handles a notified value, 5 and 6 run a client or server callback task only while its
 * transport generation is current. Mode 7 ends a failed relay-test join. Mode 8 opens the
 * conversation of a tapped contact-list row and mode 9 shows a failed MainActivity background
 * task as a toast.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import org.quavoro.common.DeviceProof;

public final class ActionTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;

    public ActionTask(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Activity activity = (Activity) this.target;
                Button button = (Button) this.argument;
                String code;
                try {
                    SecureStore key = DeviceProof.findOrCreateLicenseKey(activity, true, null);
                    // The code is the key's 43-character fingerprint, the value a paid pass binds
                    // as "license_device".
                    code = key == null ? "" : DeviceProof.sha256Fingerprint((String) key.cache);
                } catch (Exception e) {
                    // Any failure becomes an empty code, which ContextTask mode 3 reports with
                    // a toast.
                    code = "";
                }
                activity.runOnUiThread(new ContextTask(activity, button, code, 3));
                break;
            }
            case 1: {
                AlertDialog dialog = (AlertDialog) this.target;
                Runnable action = (Runnable) this.argument;
                dialog.dismiss();
                if (action != null) {
                    action.run();
                }
                break;
            }
            case 2: {
                ScrollView scroll = (ScrollView) this.target;
                View view = (View) this.argument;
                scroll.smoothScrollTo(0, view.getBottom());
                break;
            }
            case 3: {
                AlertDialog[] holder = (AlertDialog[]) this.target;
                Runnable action = (Runnable) this.argument;
                if (holder[0] != null) {
                    holder[0].dismiss();
                }
                if (action != null) {
                    action.run();
                }
                break;
            }
            case 4: {
                // A value from the peer's notify characteristic: in notification (poll) mode it
                // is the one-byte "data waiting" signal, so the next pump reads; otherwise it is
                // an indicated fragment.
                GattEventHandler handler = (GattEventHandler) this.target;
                GattSession link = handler.link;
                if (link.notificationsEnabled) {
                    link.pollDue = true;
                    handler.manager.pumpSend(link);
                } else {
                    handler.manager.handleFragment(link, (byte[]) this.argument);
                }
                break;
            }
            case 5: {
                // A GATT client callback runs only for the current transport generation and while
                // its link is still the one registered for the address.
                GattEventHandler handler = (GattEventHandler) this.target;
                if (handler.generation == handler.manager.generation && handler.manager.isActive(handler.link)) {
                    ((Runnable) this.argument).run();
                }
                break;
            }
            case 6: {
                // A GATT server callback runs only for the current generation while the transport
                // runs, so nothing touches the advertiser or server after teardown.
                GattServerCallback callback = (GattServerCallback) this.target;
                if (callback.generation == callback.manager.generation && callback.manager.running) {
                    ((Runnable) this.argument).run();
                }
                break;
            }
            case 7: {
                // A failed relay-test join: the pending manager is dropped unless another join
                // has replaced it since, and the user is told.
                RelayTestController controller = (RelayTestController) this.target;
                if (controller.pendingSession != this.argument) break;
                controller.cancelSession();
                controller.activity.showToast(AppUpdater.localized(
                        "Teste kat\u0131l\u0131namad\u0131. Kodu kontrol edip yeniden deneyin.",
                        "Could not join the test. Check the code and try again."));
                break;
            }
            case 8: {
                // A tapped contact-list row ({contact id, name, preview}) opens that conversation.
                org.quavoro.messenger.MainActivity activity = (org.quavoro.messenger.MainActivity) this.target;
                String[] row = (String[]) this.argument;
                activity.selectedContact = row[0];
                activity.refreshUi();
                break;
            }
            case 9: {
                // A failed background task of MainActivity.runInBackground ends as a toast, with a
                // generic text when the exception has no message.
                org.quavoro.messenger.MainActivity activity = (org.quavoro.messenger.MainActivity) this.target;
                Exception error = (Exception) this.argument;
                activity.showToast(error.getMessage() == null
                        ? AppUpdater.localized("\u0130\u015flem tamamlanamad\u0131.", "The action could not be completed.")
                        : error.getMessage());
                break;
            }
            default:
                break;
        }
    }
}
