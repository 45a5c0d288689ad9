/*
 * Updates the sign-in dialog after an attempt. It stops if the dialog is gone or the activity is
 * finishing, hides the progress bar, and shows LicenseManager.describeError text if verifySession
 * throws. When signed in, it dismisses the dialog and posts onSuccess with a ready message through
 * LicenseManager.postToUiThread. Otherwise, if retry is allowed, it either switches to the license-key
 * dialog or reveals the retry button.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class SignInCompletion implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final ProgressBar progress;
    public final InviteCode controller;
    public final TextView statusText;
    public final Runnable onSuccess;
    public final boolean canRetry;
    public final boolean offerRegister;
    public final Button retryButton;

    public SignInCompletion(AlertDialog dialog, Activity activity, ProgressBar progress, InviteCode controller, TextView statusText, Runnable onSuccess, boolean canRetry, boolean offerRegister, Button retryButton) {
        this.dialog = dialog;
        this.activity = activity;
        this.progress = progress;
        this.controller = controller;
        this.statusText = statusText;
        this.onSuccess = onSuccess;
        this.canRetry = canRetry;
        this.offerRegister = offerRegister;
        this.retryButton = retryButton;
    }

    @Override
    public final void run() {
        InviteCode controller = this.controller;
        AlertDialog dialog = this.dialog;

        if (!dialog.isShowing()) {
            return;
        }

        Activity activity = this.activity;
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // The progress bar is hidden before verification, so it is gone on every outcome that
        // passes the guards.
        progress.setVisibility(ProgressBar.GONE);

        try {
            controller.verifySession(activity);
        } catch (Exception failure) {
            String error = LicenseManager.describeError(failure);
            statusText.setText(error);
            return;
        }

        // The sign-in state is read only after verifySession has succeeded.
        boolean signedIn = LicenseManager.hasValidAccess(activity);
        Runnable onSuccess = this.onSuccess;
        if (signedIn) {
            dialog.dismiss();
            LicenseManager.postToUiThread(activity, onSuccess, AppUpdater.localized(
                    "Hesabınız kullanıma açık.",
                    "Your account is ready to use."
            ));
            return;
        }

        // With canRetry false, the dialog stays open and nothing changes apart from the hidden
        // progress bar.
        if (!canRetry) {
            return;
        }

        // offerRegister replaces this dialog with the license-key dialog and passes onSuccess on
        // to it.
        if (offerRegister) {
            dialog.dismiss();
            LicenseManager.showLicenseKeyDialog(activity, controller, onSuccess);
        } else {
            retryButton.setVisibility(View.VISIBLE);
        }
    }
}
