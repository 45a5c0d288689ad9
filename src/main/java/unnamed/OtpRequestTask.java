/*
 * Requests an email one-time code and reports the outcome. It makes network calls and then posts
 * its message through runOnUiThread, so it is meant to run off the UI thread. A TaskRunnable of
 * mode 0 gets the shared dialog array, status view and button to update. The pending registration
 * is saved to preferences only after the request succeeds.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public final class OtpRequestTask implements Runnable {
    public final SharedPreferences prefs;
    public final AlertDialog[] dialogs;
    public final TextView statusView;
    public final Button button;
    public final Activity activity;
    public final String origin, email, nickname;

    public OtpRequestTask(Activity activity, String origin, String email, SharedPreferences prefs, String nickname, AlertDialog[] dialogs, TextView statusView, Button button) {
        this.activity = activity; this.origin = origin; this.email = email; this.prefs = prefs; this.nickname = nickname; this.dialogs = dialogs; this.statusView = statusView; this.button = button;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        String origin = this.origin, email = this.email;
        SharedPreferences prefs = this.prefs;
        String nick = this.nickname;
        String message;
        try {
            // The server key is fetched first and must contain "key"; a missing field throws, and
            // the code request is then never sent.
            LicenseManager.fetchVerifiedServerKey(activity, origin, null).getString("key");
            LicenseManager.postJson(origin, "/v1/register/email-code", new JSONObject().put("email", email).put("app", "android_messenger"), "", null);
            // The code stays valid for 600 seconds
            prefs.edit().putString("otpOrigin", origin).putString("otpEmail", email).putString("otpNickname", nick).putLong("otpUntil", LicenseManager.nowSeconds() + 600L).apply();
            message = String.format(AppUpdater.localized("Kodu %s adresine gönderdik. 10 dakika içinde girin.", "We sent a code to %s. Enter it within 10 minutes."), email);
        } catch (Exception exception) {
            // Every failure becomes a readable message instead of escaping the thread, and the UI
            // update below still runs.
            message = LicenseManager.describeError(exception);
        }
        activity.runOnUiThread(new TaskRunnable(dialogs, activity, statusView, message, button, 0));
    }
}
