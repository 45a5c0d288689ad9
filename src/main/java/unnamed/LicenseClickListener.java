/*
 * Click handler for a license-key prompt that checks the typed key, locks the dialog's controls
 * and hands the key to a background activation task. The views, dialog, activity, verifier and
 * success callback are captured at construction. They are passed unchanged to
 * LicenseActivationTask, which receives every control it may need to restore later.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class LicenseClickListener implements View.OnClickListener {
	public final EditText licenseField;
	public final TextView statusView;
	public final Button primaryButton;
	public final Button secondaryButton;
	public final Button tertiaryButton;
	public final AlertDialog dialog;
	public final Activity activity;
	public final InviteCode verifier;
	public final Runnable onSuccess;
	public LicenseClickListener(final EditText licenseField, final TextView statusView, final Button primaryButton,
             final Button secondaryButton, final Button tertiaryButton, final AlertDialog dialog,
             final Activity activity, final InviteCode verifier, final Runnable onSuccess) {
		this.licenseField = licenseField;
		this.statusView = statusView;
		this.primaryButton = primaryButton;
		this.secondaryButton = secondaryButton;
		this.tertiaryButton = tertiaryButton;
		this.dialog = dialog;
		this.activity = activity;
		this.verifier = verifier;
		this.onSuccess = onSuccess;
	}

	@Override public void onClick(final View v) {
               final String key = licenseField.getText().toString().trim();
               // The key is trimmed first, so input made only of whitespace counts as empty. A key
               // over 512 characters is rejected before the executor is used, and the controls
               // stay enabled.
               if (key.isEmpty() || key.length() > 512) {
                   statusView.setText(AppUpdater.localized("Geçerli bir lisans anahtarı girin.", "Enter a valid license key."));
                   return;
               }
               // Every input is disabled before the task is queued, so a second tap cannot start a
               // parallel activation with the same key.
               primaryButton.setEnabled(false);
               secondaryButton.setEnabled(false);
               licenseField.setEnabled(false);
               tertiaryButton.setEnabled(false);
               // The dialog is made non-cancelable, so back or outside taps cannot close it while
               // the task still holds references to it.
               dialog.setCancelable(false);
               statusView.setText(AppUpdater.localized(
                   "Lisans doğrulanıyor…", "Verifying your license…"));
               LicenseManager.executor.execute(new LicenseActivationTask(activity,
                   verifier, key, dialog, licenseField, onSuccess, statusView,
                   primaryButton, secondaryButton, tertiaryButton));
	}
}
