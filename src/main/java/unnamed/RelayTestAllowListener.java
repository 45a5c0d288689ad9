/*
 * Allow button of the volunteer relay test dialog. A code that is not 12 hexadecimal characters
 * keeps the dialog open with a toast. Otherwise the dialog closes, a new ChatContext becomes the
 * controller's pending session and the join runs in the background with the stored bearer, the
 * value DialogTask compares afterwards and relayDiagnostics authenticates with.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import org.quavoro.messenger.MainActivity;

public final class RelayTestAllowListener implements View.OnClickListener {
    public final RelayTestController controller;
    public final EditText codeInput;
    public final MailboxStore store;
    public final AlertDialog dialog;

    public RelayTestAllowListener(RelayTestController controller, EditText codeInput, MailboxStore store,
                                  AlertDialog dialog) {
        this.controller = controller;
        this.codeInput = codeInput;
        this.store = store;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = controller.activity;
        String code = codeInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (!code.matches("[A-F0-9]{12}")) {
            activity.showToast(AppUpdater.localized(
                    "12 karakterli test kodunu girin.",
                    "Enter the 12-character test code."));
            return;
        }
        dialog.dismiss();
        String bearer = BearerStore.readBearer(LicenseManager.getPrefs(activity, "android_messenger"));
        ChatContext session = new ChatContext(activity);
        controller.pendingSession = session;
        LicenseManager.executor.execute(new TaskRunnable(controller, session, bearer, code, store));
    }
}
