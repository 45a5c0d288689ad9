/*
 * Asks the user to confirm a device sign-in before running it, with Dating or Chat wording chosen
 * by the adult flag. The Dating variant adds an 18-or-older statement to both the message and
 * the confirm button. Confirming passes every stored value unchanged to a ButtonClickAction, and
 * cancelling only closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

public final class SignInClickListener implements View.OnClickListener {
    /**
     * All values are fixed at construction and forwarded as they are when the user confirms.
     */
    public final Activity activity;
    public final boolean adult;
    public final Button button;
    public final String serverHost;
    public final Runnable action;

    public SignInClickListener(
            Activity activity,
            Button button,
            Runnable action,
            String serverHost,
            boolean adult) {
        this.activity = activity;
        this.adult = adult;
        this.button = button;
        this.serverHost = serverHost;
        this.action = action;
    }

    /**
     * Nothing runs until the positive button is pressed, and the listener keeps no state between
     * clicks.
     */
    @Override public final void onClick(View ignored) {
        // The flag selects the adults-only dating account over the chat account.
        new AlertDialog.Builder(activity)
                .setTitle(AppUpdater.localized(
                        "Kişisel cihazla giriş",
                        "Sign in with this personal device"))
                .setMessage(adult
                        ? AppUpdater.localized(
                                "Bu cihaz için onaylanan kişisel Tanışma hesabına giriş yapacaksınız. "
                                        + "Kapalı pilot 18 yaş ve üzeri içindir.",
                                "Sign in to the Dating account approved for this device. "
                                        + "This closed pilot is for adults aged 18 or older.")
                        : AppUpdater.localized(
                                "Bu cihaz için onaylanan kişisel Sohbet hesabına giriş yapacaksınız.",
                                "Sign in to the Chat account approved for this device."))
                .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"), null)
                .setPositiveButton(
                        adult
                                ? AppUpdater.localized(
                                        "18 yaşımı doldurdum, giriş yap",
                                        "I am 18 or older, sign in")
                                : AppUpdater.localized("Giriş yap", "Sign in"),
                        new ButtonClickAction(activity, button, action, serverHost, adult))
                .show();
    }
}
