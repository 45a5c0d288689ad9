/*
 * Runs on a worker thread and looks up why the license was denied. When a subscription is
 * required, it builds a checkout URL from the session's subscription check. It then passes the
 * result to SubscriptionOptionsUpdater on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

public final class LoadLicenseTask implements Runnable {
    public final Activity activity;
    public final InviteCode session;
    public final AlertDialog dialog;
    public final Button button;
    public final boolean openInBrowser;
    public final TextView statusView;

    public LoadLicenseTask(Activity activity, InviteCode session,
            AlertDialog dialog, Button button, boolean openInBrowser, TextView statusView) {
        this.activity = activity;
        this.session = session;
        this.dialog = dialog;
        this.button = button;
        this.openInBrowser = openInBrowser;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        InviteCode session = this.session;
        // Stays empty unless a subscription is required; when set, it holds the checkout URL, not
        // a reason.
        String checkoutUrl = "";
        try {
            String reason = LicenseManager.getDenialReason(activity);
            boolean needsSubscription = "subscription_required".equals(reason);
            if (needsSubscription) {
                checkoutUrl = CheckoutLinks.buildCheckoutUrl(session.checkSubscription(activity));
            }
        } catch (Exception ignored) {
        }
        activity.runOnUiThread(new SubscriptionOptionsUpdater(
                this.dialog, this.activity, checkoutUrl, this.session,
                this.button, this.openInBrowser, this.statusView));
    }
}
