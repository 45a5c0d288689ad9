/*
 * Wires the license dialog's buttons once the dialog is shown. It disables the submit button and
 * queues LoadLicenseTask on LicenseManager.executor. It then attaches DialogClickListener to the
 * submit button and LicenseClickListener to the positive button, handing the latter the email
 * field, both dialog buttons and onDone.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public final InviteCode controller;
    public final Button submitButton;
    public final TextView statusText;
    public final EditText emailField;
    public final Runnable onDone;

    public DialogShowListener(AlertDialog dialog, Activity activity, InviteCode controller, Button submitButton, TextView statusText, EditText emailField, Runnable onDone) {
        this.dialog = dialog;
        this.activity = activity;
        this.controller = controller;
        this.submitButton = submitButton;
        this.statusText = statusText;
        this.emailField = emailField;
        this.onDone = onDone;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        AlertDialog dialog = this.dialog;
        // AlertDialog.getButton returns the dialog's buttons only after show, which is why this
        // wiring runs in onShow.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button submitButton = this.submitButton;

        // The submit button is disabled before the background load is queued, and the same button
        // is handed to LoadLicenseTask.
        submitButton.setEnabled(false);
        LicenseManager.executor.execute(new LoadLicenseTask(activity, controller, dialog, submitButton, false, statusText));

        submitButton.setOnClickListener(new DialogClickListener(activity, controller, dialog, submitButton, statusText));
        // Setting a listener directly on the positive button replaces AlertDialog's default click
        // handling, so a click no longer dismisses the dialog automatically.
        okButton.setOnClickListener(new LicenseClickListener(emailField, statusText, okButton, cancelButton, submitButton, dialog, activity, controller, onDone));
    }
}
