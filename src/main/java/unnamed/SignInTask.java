/*
 * Runs one of two jobs, chosen by the constructor that was used. State 0 signs in to a personal
 * account: it reads the stored key and sub, fetches a verified server key, asks for a challenge
 * with the device public key, posts a signed device proof to the login endpoint, leases a key with
 * the returned token and saves it all. State 1 closes the sign-in dialog and announces success.
 * The two modes share fields: payload holds the host String or the AlertDialog, and view holds the
 * Button or the password EditText.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.quavoro.common.DeviceProof;

public final class SignInTask implements Runnable {
    /**
     * Chooses the branch in run: 0 takes the network sign-in path, and any other value takes the
     * dialog-closing path.
     */
    public final int state;
    public final Activity activity;
    /**
     * run casts this to String when state is 0 and to AlertDialog otherwise, so it must match the
     * constructor that set state.
     */
    public final Object payload;
    public final boolean adult;
    public final Runnable callback;
    public final TextView view;

    public SignInTask(Activity activity, Button button, Runnable callback,
                      String serverHost, boolean adult) {
        this.state = 0;
        this.activity = activity;
        this.payload = serverHost;
        this.adult = adult;
        this.callback = callback;
        view = button;
    }

    public SignInTask(AlertDialog dialog, Activity activity, EditText editText,
                      Runnable callback, boolean adult) {
        state = 1;
        this.payload = dialog;
        this.activity = activity;
        this.view = editText;
        this.callback = callback;
        this.adult = adult;
    }

    @Override
    public final void run() {
        switch (state) {
            case 0: {
                Activity activity = this.activity;
                String serverHost = (String) payload;
                Button button = (Button) view;
                try {
                    // Key and sub are read before any network call so that saveSignIn receives the
                    // values stored before this sign-in; each is empty when absent.
                    SharedPreferences prefs = LicenseManager.getPrefs(activity, "android_messenger");
                    String previousKey = prefs.getString("key", "");
                    String previousSub = prefs.getString("sub", "");
                    String verifiedKey = LicenseManager.fetchVerifiedServerKey(activity, serverHost, null).getString("key");
                    SecureStore deviceStore = DeviceProof.findOrCreateLicenseKey(activity, false, null);
                    // A null store means this device has no device proof yet, so sign-in stops
                    // here and the catch block shows the localized message.
                    if (deviceStore == null) {
                        throw new IllegalStateException(AppUpdater.localized(
                                "Önce bu cihazın kodunu sahip panelinde onaylayın.",
                                "First approve this device code in the owner panel."));
                    }
                    // The challenge request sends the public key kept in the store's cache; the
                    // returned challenge string is then signed under the "personal-login" label
                    // for the login request.
                    org.json.JSONObject challenge = LicenseManager.postJson(serverHost, "/v1/personal/challenge",
                            new org.json.JSONObject().put("app", "android_messenger")
                                    .put("public_key", (String) deviceStore.cache),
                            "", null);
                    org.json.JSONObject login = LicenseManager.postJson(serverHost, "/v1/personal/login",
                            new org.json.JSONObject().put("app", "android_messenger")
                                    .put("adult", adult)
                                    .put("device_proof", deviceStore.signChallenge(activity, "personal-login",
                                            challenge.getString("challenge"))),
                            "", null);
                    String account = login.getString("account");
                    String token = login.getString("token");
                    // The login token is exchanged for a lease first, and saveSignIn is only
                    // reached after every request has succeeded, so this method stores nothing
                    // when an earlier step throws.
                    org.json.JSONObject lease = LicenseManager.requestLease(activity, serverHost, token);
                    LicenseManager.saveSignIn(activity, serverHost, previousKey, previousSub, verifiedKey,
                            account, token, lease);
                    LicenseManager.postToUiThread(activity, callback,
                            AppUpdater.localized("Kişisel hesaba giriş yapıldı.", "Signed in to the personal account."));
                } catch (Exception error) {
                    // Every failure, including the missing device store, becomes a user message,
                    // and no callback is passed.
                    LicenseManager.postToUiThread(activity, null, LicenseManager.describeError(error));
                } finally {
                    // The finally block always schedules UiTask 0 for the button, after success
                    // and after failure alike.
                    activity.runOnUiThread(new UiTask(0, button));
                }
                return;
            }
            default: {
                AlertDialog dialog = (AlertDialog) payload;
                EditText passwordField = (EditText) view;
                // Does nothing once the dialog is no longer showing or the activity is finishing
                // or destroyed, so a stale task never touches dead views.
                if (!dialog.isShowing() || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                // The password text is cleared before the dismiss, so the entered value does not
                // stay in the field.
                passwordField.setText("");
                dialog.dismiss();
                // The adult flag only picks the wording; the callback runs through postToUiThread either
                // way.
                String message = adult
                        ? AppUpdater.localized("Hoş geldiniz! Hesabınız hazır.", "Welcome! Your account is ready.")
                        : AppUpdater.localized("Giriş yapıldı.", "Signed in.");
                LicenseManager.postToUiThread(activity, callback, message);
            }
        }
    }
}
