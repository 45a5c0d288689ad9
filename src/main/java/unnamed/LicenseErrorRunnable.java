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
    public final Button button1;
    public final Button button2;
    public final EditText input;
    public final Button button3;

    public LicenseErrorRunnable(AlertDialog dialog, TextView statusView, Exception error,
                                Button button1, Button button2, EditText input, Button button3) {
        this.dialog = dialog;
        this.statusView = statusView;
        this.error = error;
        this.button1 = button1;
        this.button2 = button2;
        this.input = input;
        this.button3 = button3;
    }

    @Override
    public final void run() {
        if (!dialog.isShowing()) {
            return;
        }
        statusView.setText(LicenseManager.describeError(error));
        button1.setEnabled(true);
        button2.setEnabled(true);
        input.setEnabled(true);
        button3.setEnabled(true);
        dialog.setCancelable(true);
    }
}
