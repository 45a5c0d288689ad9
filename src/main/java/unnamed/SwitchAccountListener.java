/*
 * Dialog click handler for switching accounts in two steps. Kind 0 opens a chooser that lists
 * signing in and creating an account, and attaches a kind 1 instance of this listener to its
 * items. Any other kind maps the clicked index to an auth dialog mode, 1 for index 0 and 2 for
 * anything else, and passes the same runnable on to showAuthDialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class SwitchAccountListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Activity activity;

    public final Runnable runnable;

    public SwitchAccountListener(Activity activity, Runnable runnable, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                    // Cancel has a null listener, so it only closes the chooser.
                    new AlertDialog.Builder(this.activity).setTitle(AppUpdater.localized("Hesap değiştir", "Switch account")).setItems(new String[] { AppUpdater.localized("Giriş yap", "Sign in"), AppUpdater.localized("Hesap oluştur", "Create account") }, new SwitchAccountListener(this.activity, this.runnable, 1)).setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"), null).show();
                    break;
                }
            default: {
                    LicenseManager.showAuthDialog(this.activity, this.runnable, (which == 0) ? 1 : 2, null, null);
                }
        }

    }
}
