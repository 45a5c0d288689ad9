/*
 * Refreshes the subscription options button of a license dialog and, when openInBrowser is set,
 * opens the subscription URL. The button is shown only when the URL is non-empty, LicenseManager
 * reports the denial reason "subscription_required", and controller.verifySession does not throw.
 * It is enabled only when the dialog's positive button is also enabled.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class SubscriptionOptionsUpdater implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final String url;
    public final InviteCode controller;
    public final Button optionsButton;
    public final boolean openInBrowser;
    public final TextView statusText;

    public SubscriptionOptionsUpdater(AlertDialog dialog, Activity activity, String url, InviteCode controller, Button optionsButton, boolean openInBrowser, TextView statusText) {
        this.dialog = dialog;
        this.activity = activity;
        this.url = url;
        this.controller = controller;
        this.optionsButton = optionsButton;
        this.openInBrowser = openInBrowser;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        InviteCode controller = this.controller;
        AlertDialog dialog = this.dialog;

        // These guards stop view updates after the dialog is dismissed or the activity is going
        // away.
        if (!dialog.isShowing()) {
            return;
        }

        Activity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        String url = this.url;
        boolean eligible = !url.isEmpty()
                && "subscription_required".equals(LicenseManager.getDenialReason(activity));

        // Any exception from verifySession hides the button instead of propagating.
        try {
            controller.verifySession(activity);
        } catch (Exception failure) {
            eligible = false;
        }

        Button optionsButton = this.optionsButton;
        optionsButton.setVisibility(eligible ? View.VISIBLE : View.GONE);
        // Enablement follows the positive button, so the options button stays disabled while the
        // dialog's main action is disabled.
        optionsButton.setEnabled(eligible && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        if (openInBrowser) {
            TextView statusText = this.statusText;
            // Reads the state set just above, so a hidden or disabled button yields a message
            // instead of a launch.
            if (!optionsButton.isEnabled()) {
                statusText.setText(AppUpdater.localized(
                        "Abonelik seçenekleri şu an kullanılamıyor.",
                        "Subscription options are currently unavailable."
                ));
                return;
            }

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException error) {
                statusText.setText(AppUpdater.localized(
                        "Bağlantıyı açmak için bir tarayıcı gerekiyor.",
                        "A browser is required to open this link."
                ));
            }
        }
    }
}
