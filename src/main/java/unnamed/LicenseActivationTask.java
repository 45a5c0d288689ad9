/*
 * Runs off the UI thread to redeem a license key and then reports the outcome to a dialog on the
 * UI thread. When checkSubscription returns non-null, it refreshes the session, posts the key with
 * a device proof to the control endpoint, refreshes again and stores the renewed key hash,
 * subscription and account. It then refreshes once more and requires a signed-in state. Success
 * hands the dialog, input and onSuccess to a TaskRunnable, and any exception goes to a
 * LicenseErrorRunnable along with the status view, buttons and input.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class LicenseActivationTask implements Runnable {

    public final Activity activity;

    public final InviteCode session;

    public final String licenseKey;

    public final AlertDialog dialog;

    public final EditText input;

    public final Runnable onSuccess;

    public final TextView statusView;

    public final Button button1;

    public final Button button2;

    public final Button button3;

    public LicenseActivationTask(Activity activity, InviteCode session, String licenseKey, AlertDialog dialog,
                                 EditText input, Runnable onSuccess, TextView statusView, Button button1, Button button2, Button button3) {
        this.activity = activity;
        this.session = session;
        this.licenseKey = licenseKey;
        this.dialog = dialog;
        this.input = input;
        this.onSuccess = onSuccess;
        this.statusView = statusView;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
    }

    @Override
    public void run() {
        // Every failure lands in the one catch and is shown in the dialog, including the
        // IllegalStateException thrown below and anything thrown by postJson or renewAccess.
        try {
            if (session.checkSubscription(activity) != null) {
                // The session is refreshed first so that the keyHash and account read next, which
                // feed the device proof and the request, are the values verifySession leaves.
                session.verifySession(activity);
                String keyHash = (String) session.keyHash;
                String account = (String) session.account;
                JSONObject body = new JSONObject().put("app", "android_messenger").put("licenseKey", licenseKey).put("device_proof", LicenseManager.buildDeviceProof(activity, keyHash, account, "redeem"));
                LicenseManager.postJson(keyHash, "/v1/control/whop", body, account, null);
                // A second refresh after the redeem call is made, and the values read after it,
                // not the earlier ones, are the ones persisted.
                session.verifySession(activity);
                String renewedKeyHash = (String) session.keyHash;
                String subscription = (String) session.subscription;
                String renewedAccount = (String) session.account;
                // renewAccess runs under LicenseManager.lock so it cannot interleave with other code
                // that synchronizes on the same lock.
                synchronized (LicenseManager.lock) {
                    LicenseManager.renewAccess(activity, renewedKeyHash, subscription, renewedAccount);
                }
            }
            session.verifySession(activity);
            // Even when no redeem took place, the task still fails unless the session ends up
            // signed in; the localized message then reaches the user through the catch path.
            if (!LicenseManager.hasValidAccess(activity)) {
                throw new IllegalStateException(AppUpdater.localized("Bu uygulama için lisans etkinleştirme kapalı.", "License activation is unavailable for this app."));
            }
            // Widgets are touched only through runOnUiThread, so run itself may execute on any
            // thread.
            activity.runOnUiThread(new TaskRunnable(dialog, activity, session, input, onSuccess, 1));
        } catch (Exception error) {
            activity.runOnUiThread(new LicenseErrorRunnable(dialog, statusView, error, button1, button2, input, button3));
        }
    }
}
