/*
 * Click handler for a send-code button. It checks the typed email, disables the button and shows a
 * sending status. It then queues OtpRequestTask on LicenseManager.executor with the origin,
 * preferences, the typed nickname, the shared dialogs array and the status views.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class SendCodeClickListener implements View.OnClickListener {
    public final EditText emailField;
    public final EditText nicknameField;
    public final TextView statusText;
    public final Button sendButton;
    public final Activity activity;
    public final String origin;
    public final SharedPreferences prefs;
    public final AlertDialog[] dialogs;

    public SendCodeClickListener(EditText emailField, EditText nicknameField, TextView statusText, Button sendButton, Activity activity, String origin, SharedPreferences prefs, AlertDialog[] dialogs) {
        this.emailField = emailField;
        this.nicknameField = nicknameField;
        this.statusText = statusText;
        this.sendButton = sendButton;
        this.activity = activity;
        this.origin = origin;
        this.prefs = prefs;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View ignored) {
        // Both values are trimmed and read at click time, so the task gets what was typed when the
        // button was pressed.
        String email = emailField.getText().toString().trim();
        String nickname = nicknameField.getText().toString().trim();
        TextView statusText = this.statusText;

        // An invalid address shows a message and returns, leaving the button enabled and nothing
        // queued.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(AppUpdater.localized(
                    "Önce geçerli bir e-posta adresi yazın.",
                    "Enter a valid email address first."
            ));
            return;
        }

        Button sendButton = this.sendButton;
        // The button is disabled before the task is queued, which blocks repeat taps; the task
        // receives the same button.
        sendButton.setEnabled(false);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(AppUpdater.localized("Kod gönderiliyor…", "Sending code…"));

        // The dialogs array is passed as a shared reference, so dialogs stored into it later are
        // visible to the task.
        LicenseManager.executor.execute(new OtpRequestTask(activity, origin, email, prefs, nickname, dialogs, statusText, sendButton));
    }
}
