/*
 * Runs on the UI thread after a failed license activation. While the license-key dialog is still
 * showing, it puts the LicenseManager.describeError text in the status view and undoes what
 * LicenseClickListener did before queuing the task: the three buttons and the key field are
 * enabled again and the dialog can be cancelled again.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class LicenseErrorRunnable implements Runnable {
    public final AlertDialog dialog;
    public final TextView statusView;
    public final Exception error;
    public final Button activateButton;
    public final Button cancelButton;
    public final EditText input;
    public final Button subscriptionButton;

    public LicenseErrorRunnable(AlertDialog dialog, TextView statusView, Exception error,
                                Button activateButton, Button cancelButton, EditText input, Button subscriptionButton) {
        this.dialog = dialog;
        this.statusView = statusView;
        this.error = error;
        this.activateButton = activateButton;
        this.cancelButton = cancelButton;
        this.input = input;
        this.subscriptionButton = subscriptionButton;
    }

    @Override
    public final void run() {
        if (!dialog.isShowing()) {
            return;
        }
        statusView.setText(LicenseManager.describeError(error));
        activateButton.setEnabled(true);
        cancelButton.setEnabled(true);
        input.setEnabled(true);
        subscriptionButton.setEnabled(true);
        dialog.setCancelable(true);
    }
}
