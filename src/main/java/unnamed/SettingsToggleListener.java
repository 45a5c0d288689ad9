/*
 * Handles a switch change, and mode picks the action. Mode 0 saves the checked state as
 * hideLockPreview in the private mail-ui preferences. Any other mode enables or disables
 * relaying in activity.mailStore (setIncludeInvites) and then calls MailService.presence().
 */
package unnamed;

import android.content.Context;
import android.widget.CompoundButton;

import org.quavoro.messenger.MailService;
import org.quavoro.messenger.MainActivity;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;

    public SettingsToggleListener(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override public final void onCheckedChanged(final CompoundButton button, final boolean selected) {
        switch (mode) {
            case 0: {
                activity.getSharedPreferences("mail-ui", Context.MODE_PRIVATE).edit()
                        .putBoolean("hideLockPreview", selected).apply();
                break;
            }
            default: {
                // Turning the switch on needs a signed-in user. Otherwise the auth dialog opens
                // with MainMenuAction(activity, 9), the store is left untouched, and the
                // switch itself is not reset here.
                if (selected) {
                    if (!LicenseManager.hasValidAccess(activity)) {
                        LicenseManager.showAuthDialog(activity, new MainMenuAction(activity, 9), 1, null, null);
                        break;
                    }
                    try {
                        // presence() runs only after setIncludeInvites succeeds; if it throws,
                        // presence is skipped and only the toast appears.
                        activity.mailStore.setIncludeInvites(true);
                        MailService.presence();
                    } catch (Exception error) {
                        // The exception message is shown when there is one; a null message falls
                        // back to the localized generic text.
                        activity.showToast(error.getMessage() != null ? error.getMessage()
                                : AppUpdater.localized("\u0130\u015flem tamamlanamad\u0131.", "The action could not be completed."));
                    }
                } else {
                    try {
                        // Turning the switch off needs no sign-in check; it disables the settings
                        // and refreshes presence the same way.
                        activity.mailStore.setIncludeInvites(false);
                        MailService.presence();
                    } catch (Exception error) {
                        activity.showToast(error.getMessage() != null ? error.getMessage()
                                : AppUpdater.localized("\u0130\u015flem tamamlanamad\u0131.", "The action could not be completed."));
                    }
                }
                break;
            }
        }
    }
}
