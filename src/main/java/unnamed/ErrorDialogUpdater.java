/*
 * Runs on the UI thread to show a failed operation's error in a dialog that is still open and make
 * the dialog usable again. An access-denied error instead closes the dialog, runs onRetry and
 * reopens the access gate. An email-verification error reveals the email button when email is not
 * already allowed and the stored address is well formed. Otherwise the describeError text is shown
 * and scrolled to, and the buttons, the extra views and cancelling are re-enabled, while the
 * password field stays disabled when lockCondition is set.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ErrorDialogUpdater implements Runnable {

    public final AlertDialog dialog;

    public final Activity activity;

    public final Exception error;

    public final EditText input;

    public final Runnable onRetry;

    public final boolean emailAllowed;

    public final String email;

    public final Button emailButton;

    public final String emailHint;

    public final TextView errorView;

    public final ScrollView scroll;

    public final Button submitButton;

    public final Button secondaryButton;

    public final String lockCondition;

    public final EditText passwordInput;

    public final View[] views;

    public ErrorDialogUpdater(AlertDialog dialog, Activity activity, Exception error, EditText input, Runnable onRetry, boolean emailAllowed, String email, Button emailButton, String emailHint, TextView errorView, ScrollView scroll, Button submitButton, Button secondaryButton, View[] views, String lockCondition, EditText passwordInput) {
        this.dialog = dialog;
        this.activity = activity;
        this.error = error;
        this.input = input;
        this.onRetry = onRetry;
        this.emailAllowed = emailAllowed;
        this.email = email;
        this.emailButton = emailButton;
        this.emailHint = emailHint;
        this.errorView = errorView;
        this.scroll = scroll;
        this.submitButton = submitButton;
        this.secondaryButton = secondaryButton;
        this.views = views;
        this.lockCondition = lockCondition;
        this.passwordInput = passwordInput;
    }

    @Override
    public void run() {
        // Nothing happens if the dialog has been dismissed or the activity is finishing or
        // destroyed, since this update can arrive after the screen is gone.
        boolean visible = this.dialog.isShowing();
        if (visible && !this.activity.isDestroyed() && !this.activity.isFinishing()) {
            // Access denial takes precedence. The input is cleared and the dialog dismissed before
            // onRetry and showAccessGate run, and the return skips the error display.
            if (this.error instanceof DeniedAccessException) {
                this.input.setText("");
                this.dialog.dismiss();
                this.onRetry.run();
                LicenseManager.showAccessGate(activity, this.onRetry, true);
                return;
            }

            // The pattern variable binds only when the error is a CodedException. This branch does
            // not return, so the error text below is still shown alongside the email button.
            if (!this.emailAllowed && this.error instanceof CodedException exception && "email_verification_required".equals(exception.detail)) {
                if (Patterns.EMAIL_ADDRESS.matcher(this.email).matches()) {
                    this.emailButton.setVisibility(View.VISIBLE);
                    this.emailButton.setOnClickListener(new DialogClickListener(this.dialog, this.activity, this.onRetry, this.email, this.emailHint));
                }
            }

            String message = LicenseManager.describeError(error);
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
            // Posting to errorView runs the ActionTask after the current UI pass, once the text
            // and visibility set above have taken effect.
            this.errorView.post(new ActionTask(this.scroll, this.errorView, 2));
            Button[] buttons = new Button[] { this.submitButton, this.secondaryButton };
            for (Button button : buttons) {
                button.setEnabled(true);
            }

            // views may hold null entries, which are skipped; submitButton and secondaryButton must be
            // non-null.
            for (var view : views) {
                if (view != null) {
                    view.setEnabled(true);
                }
            }

            // A non-null lockCondition keeps passwordInput disabled even though the other controls
            // are re-enabled.
            if (this.lockCondition != null) {
                this.passwordInput.setEnabled(false);
            }

            // Cancelling is allowed again only after every control has been restored.
            this.dialog.setCancelable(true);
        }
    }
}
