/*
 * Reacts to the Bluetooth transfer switch. Turning it off stops transfer. Turning it on first
 * requires sign-in, which otherwise opens the auth dialog. It then either enables transfer or
 * dismisses the settings dialog and asks for the Bluetooth permissions. Exceptions become a toast.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import org.quavoro.messenger.MainActivity;

/// Settings switch.
public final class BluetoothToggleListener implements CompoundButton.OnCheckedChangeListener {
  public final MainActivity activity;
  public final AlertDialog dialog;

  public BluetoothToggleListener(MainActivity activity, AlertDialog parentDialog) {
    super();
    this.activity = activity;
    this.dialog = parentDialog;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    AlertDialog parentDialog = dialog;
    MainActivity transferActivity = activity;
    if (!checked) {
      // Turning the switch off needs neither sign-in nor permissions.
      transferActivity.stopTransfer();
      return;
    }
    if (!LicenseManager.hasValidAccess(transferActivity)) {
      LicenseManager.showAuthDialog(transferActivity, new MainMenuAction(transferActivity, 9), 1, (String)null, (String)null);
      return;
    }
    try {
      if (transferActivity.hasBluetoothPermissions()) {
        transferActivity.enableTransfer();
      } else {
        // The settings dialog is closed before the system permission prompt. Request code 1 lets
        // the activity recognize the result.
        parentDialog.dismiss();
        transferActivity.requestPermissions(MainActivity.bleNames, 1);
      }
    } catch (Exception accessFailure) {
      // A null exception message falls back to a generic localized error.
      transferActivity.showToast(accessFailure.getMessage() == null
          ? AppUpdater.localized("İşlem tamamlanamadı.", "The action could not be completed.")
          : accessFailure.getMessage());
    }
  }
}
