/*
 * Watches shared preferences for the four keys that affect the mail store and reloads
 * MainActivity's store whenever one of them changes. It compares the store reference before and
 * after reloadStore to choose between a full UI refresh and a lighter announcement update.
 */
package unnamed;

import android.content.SharedPreferences;

import org.quavoro.messenger.MainActivity;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MainActivity activity;

    public PreferenceChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changes to any other key are ignored.
        if ("ticket".equals(key) || "sub".equals(key) || "signedFirebasePolicy".equals(key)
                || "policyCheckedAt".equals(key)) {
            MainActivity activity = this.activity;
            MailboxStore before = activity.mailStore;
            activity.reloadStore();
            MailboxStore after = activity.mailStore;
            // A new store instance means a full UI refresh. The mail service starts only if a
            // store now exists, the "radio" preference is on and Bluetooth permissions are
            // granted.
            if (before != after) {
                activity.refreshUi();
                if (activity.mailStore != null && activity.prefs().getBoolean("radio", false)
                        && activity.hasBluetoothPermissions()) {
                    activity.startMailService();
                }
            } else if (after == null) {
                activity.refreshUi();
            } else {
                // The same store is still in place, so only the announcement is updated.
                activity.updateAnnouncement();
            }
        }
    }
}
