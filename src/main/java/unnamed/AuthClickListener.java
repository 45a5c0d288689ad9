/*
 * Validates the form on the UI thread, throwing IllegalArgumentException with a localized message
 * at the first problem. The catch shows that message in the status text and stops. On success it
 * shows a progress message and disables the buttons and every non-null control. It then hands the
 * credentials, the JSON body and all the views to a ConnectTask on the shared executor.
 * Nothing in this class re-enables the controls afterwards.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/** Validates the sign-in / create-account form and starts the request in the background. */
public final class AuthClickListener implements View.OnClickListener {
    public final Runnable onFinish;
    public final Activity activity;
    public final String serverHost;
    public final String previousIssuer;
    public final String previousSubject;
    public final int mode;
    public final Button verifyButton;
    /**
     * When non-null, the password strength check is skipped; the value is also passed to the
     * request task.
     */
    public final String verifyEmail;
    public final boolean creatingAccount;
    public final boolean setupCode;
    /**
     * Entries may be null; null entries are skipped when disabling.
     */
    public final View[] controls;
    public final Button submitButton;
    public final EditText emailField;
    public final EditText setupField;
    public final TextView statusText;
    public final ScrollView scrollView;
    public final Button secondaryButton;
    /**
     * Only element 0 is read, at click time; an empty string means no avatar is sent.
     */
    public final String[] avatars;
    public final EditText nicknameField;
    /**
     * May be null, meaning no age confirmation is required.
     */
    public final CheckBox ageCheckBox;
    public final EditText codeField;
    public final EditText passwordField;
    public final AlertDialog progressDialog;

    public AuthClickListener(
            Button submitButton,
            Activity activity,
            EditText emailField,
            EditText passwordField,
            boolean creatingAccount,
            EditText nicknameField,
            EditText codeField,
            String verifyEmail,
            Spinner avatarSpinner,
            String[] avatars,
            CheckBox ageCheckBox,
            boolean setupCode,
            EditText setupField,
            TextView statusText,
            ScrollView scrollView,
            Button secondaryButton,
            View[] controls,
            AlertDialog progressDialog,
            String serverHost,
            String previousIssuer,
            String previousSubject,
            int mode,
            Runnable onFinish,
            Button verifyButton
    ) {
        this.submitButton = submitButton;
        this.activity = activity;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.creatingAccount = creatingAccount;
        this.nicknameField = nicknameField;
        this.codeField = codeField;
        this.verifyEmail = verifyEmail;
        this.avatars = avatars;
        this.ageCheckBox = ageCheckBox;
        this.setupCode = setupCode;
        this.setupField = setupField;
        this.statusText = statusText;
        this.scrollView = scrollView;
        this.secondaryButton = secondaryButton;
        this.controls = controls;
        this.progressDialog = progressDialog;
        this.serverHost = serverHost;
        this.previousIssuer = previousIssuer;
        this.previousSubject = previousSubject;
        this.mode = mode;
        this.onFinish = onFinish;
        this.verifyButton = verifyButton;
    }

    @Override
    public void onClick(View v) {
        // Returns early once the submit button has been disabled further down, so a repeated
        // trigger cannot start a second request.
        if (!submitButton.isEnabled()) {
            return;
        }
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
        }
        // The email is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        JSONObject request = new JSONObject();
        byte[] secret;

        try {
            // Both modes require a non-empty email and password; the remaining field checks only
            // run when creating an account.
            if (email.isEmpty() || password.isEmpty()) {
                throw new IllegalArgumentException(AppUpdater.localized(
                        "E-posta ve parolanızı yazın.",
                        "Enter your email and password."));
            }
            if (creatingAccount) {
                // A result of -1 (no '@') or 0 (for example "@x.com") is rejected; "a@x" passes,
                // since this is the only shape check.
                if (email.indexOf('@') <= 0) {
                    throw new IllegalArgumentException(AppUpdater.localized(
                            "Geçerli bir e-posta adresi girin.",
                            "Enter a valid email address."));
                }
                // Trims, then collapses whitespace runs, so "  Ali   Veli " becomes "Ali Veli" (8
                // chars), which is inside the 2–24 range. Length is counted in UTF-16 chars, so an
                // emoji counts as 2.
                String nickname = nicknameField.getText().toString().trim().replaceAll("\\s+", " ");
                if (nickname.length() < 2 || nickname.length() > 24) {
                    throw new IllegalArgumentException(AppUpdater.localized(
                            "Takma ad 2–24 karakter olmalı.",
                            "Use 2–24 characters for your nickname."));
                }
                String code = codeField.getText().toString().trim();
                // matches() must cover the whole string, so exactly six digits pass: "123456" is
                // accepted but "12345" or "1234567" are not.
                if (!code.matches("[0-9]{6}")) {
                    throw new IllegalArgumentException(AppUpdater.localized(
                            "E-postanıza gelen 6 haneli kodu yazın. Kod gelmediyse \"Doğrulama kodu gönder\"e dokunun.",
                            "Enter the 6-digit code from your email. If it has not arrived, tap “Send verification code”."));
                }
                if (verifyEmail == null) {
                    // Password strength: 8-64 code points with at least one letter and one digit.
                    int length = password.codePointCount(0, password.length());
                    boolean hasLetter = false;
                    boolean hasDigit = false;
                    for (int index = 0; index < password.length(); index++) {
                        char ch = password.charAt(index);
                        if (Character.isLetter(ch)) {
                            hasLetter = true;
                        }
                        if (Character.isDigit(ch)) {
                            hasDigit = true;
                        }
                    }
                    if (length < 8 || length > 64 || !hasLetter || !hasDigit) {
                        throw new IllegalArgumentException(AppUpdater.localized(
                                "Parola: en az 8 karakter, içinde en az bir harf ve bir rakam olsun (en fazla 64).",
                                "Use 8–64 characters, including at least one letter and one number."));
                    }
                }
                // Only account creation fills the JSON body; a sign-in sends an empty object.
                request.put("nickname", nickname).put("code", code);
                if (!avatars[0].isEmpty()) {
                    request.put("avatar", avatars[0]);
                }
            }
            // When the box is present, the age check applies to both sign-in and account creation.
            if (ageCheckBox != null && !ageCheckBox.isChecked()) {
                throw new IllegalArgumentException(AppUpdater.localized(
                        "Giriş için 18 yaşınızı doldurduğunuzu onaylayın.",
                        "You must be 18 or older to sign in. Confirm your age to continue."));
            }
            // The secret is null without a setup code. Any decode failure that is not
            // IllegalArgument or IllegalState gets the generic connection-settings message.
            secret = setupCode ? LicenseManager.decodeSetupCode(setupField.getText().toString()) : null;
        } catch (Exception error) {
            // Validation and state errors keep their own localized text; any other exception is
            // replaced by a fixed message, so raw exception text is never shown.
            String message = error instanceof IllegalArgumentException
                    || error instanceof IllegalStateException
                    ? error.getMessage()
                    : AppUpdater.localized(
                    "Hesap sunucusunun bağlantı ayarı doğrulanamadı.",
                    "Could not verify the account server’s connection settings."
            );
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);
            // Posting runs the scroll after the visibility change has been laid out, so the newly
            // shown text can be reached.
            statusText.post(new ActionTask(scrollView, statusText, 2));
            return;
        }

        statusText.setText(creatingAccount
                ? AppUpdater.localized("Hesabınız açılıyor…", "Creating your account…")
                : AppUpdater.localized("Giriş yapılıyor…", "Signing in…"));
        statusText.setVisibility(View.VISIBLE);
        statusText.post(new ActionTask(scrollView, statusText, 2));
        // The buttons are not null-checked, unlike the controls, so both must be non-null.
        View[] buttons = {submitButton, secondaryButton};
        for (View button : buttons) {
            button.setEnabled(false);
        }
        for (View control : controls) {
            if (control != null) {
                control.setEnabled(false);
            }
        }
        // The progress dialog is made non-cancelable before the request is queued.
        progressDialog.setCancelable(false);
        // The task receives the untrimmed password, the optional secret, the body and every view
        // along with onFinish. This method returns right away, with the UI left disabled.
        LicenseManager.executor.execute(new ConnectTask(
                activity,
                serverHost,
                email,
                password,
                ageCheckBox,
                secret,
                previousIssuer,
                previousSubject,
                mode,
                request,
                creatingAccount,
                progressDialog,
                passwordField,
                onFinish,
                verifyButton,
                statusText,
                scrollView,
                submitButton,
                secondaryButton,
                controls,
                verifyEmail,
                emailField
        ));
    }
}
