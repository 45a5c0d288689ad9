/*
 * Runs one main-screen command chosen by the action number given at construction, mostly by
 * calling back into MainActivity. Several commands pass a new MainMenuAction with action 9, which
 * reloads and rebuilds the screen, as the callback given to authentication or the account dialog.
 * Actions 0 and 6 both check for updates, 11 and 13 both refresh the mail service and status, and
 * 14 and 15 both clear the selected contact.
 */
package unnamed;

import static unnamed.AppUpdater.checkForUpdates;
import static unnamed.AppUpdater.localized;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.quavoro.common.sos.SosHost;
import org.quavoro.messenger.MailService;
import org.quavoro.messenger.MainActivity;

public final class MainMenuAction implements Runnable {
    /**
     * Selects the command in run. Any value without its own case, including 19 and above, opens
     * the account dialog in its mode 1.
     */
    public final int action;
    public final MainActivity activity;

    public MainMenuAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
        checkForUpdates(this.activity);
        return;
        }
        case 1: {
        LicenseManager.showAccessGate(this.activity, new MainMenuAction(this.activity, 9), false);
        return;
        }
        case 2: {
        this.activity.stopTransfer();
        return;
        }
        case 3: {
        // Adding a contact needs a signed-in account; otherwise the account dialog opens. Any
        // exception from the contact dialog becomes a toast, with a generic text if it has no
        // message.
        if (LicenseManager.hasValidAccess(this.activity)) {
                try {
                    this.activity.showAddContactDialog("");
                } catch (Exception e) {
                    this.activity.showToast(e.getMessage() == null ? localized("İşlem tamamlanamadı.",
                            "The action could not be completed.") : e.getMessage());
                }
        } else LicenseManager.showAuthDialog(this.activity, new MainMenuAction(this.activity, 9), 1,
                null, null);
        return;
        }
        case 4: {
        this.activity.runWhenReady(new ContactTask(this.activity, 2));
        return;
        }
        case 5: {
        // Builds the transfer settings dialog: three switches, a help text and two buttons are
        // added to one column that serves as the dialog view.
        LinearLayout content = this.activity.form();
        content.setPadding(this.activity.dp(16.0F), this.activity.dp(6.0F), this.activity.dp(16.0F), this.activity.dp(6.0F));
        Switch bluetoothSwitch = new Switch(this.activity);
        bluetoothSwitch.setText(localized("Bluetooth aktarımı", "Bluetooth transfer"));
        // The Bluetooth switch shows as on only when the radio preference is set and Bluetooth
        // permissions are granted, so a lost permission displays as off.
        bluetoothSwitch.setChecked(this.activity.prefs().getBoolean("radio", false) && this.activity.hasBluetoothPermissions());
        content.addView(bluetoothSwitch);
        Switch relaySwitch = new Switch(this.activity);
        relaySwitch.setText(localized("Başkalarının şifreli iletilerini aktar", "Relay encrypted messages for other phones"));
        relaySwitch.setChecked(this.activity.mailStore.includeInvites);
        content.addView(relaySwitch);
        Switch previewSwitch = new Switch(this.activity);
        previewSwitch.setText(localized("Kilit ekranında mesaj önizlemesini gizle", "Hide message previews on the lock screen"));
        // Lock-screen previews count as hidden unless the mail-ui preference says otherwise.
        previewSwitch.setChecked(this.activity.getSharedPreferences("mail-ui", Context.MODE_PRIVATE).getBoolean("hideLockPreview", true));
        content.addView(previewSwitch);
        previewSwitch.setOnCheckedChangeListener(new SettingsToggleListener(this.activity, 0));
        content.addView(this.activity.text(localized( "Açıkken Bluetooth ekran kilitliyken de çalışabilir. Bildirimlere izin verdiğinizde aktarımı bildirimden kapatabilirsiniz. Başkalarının iletilerini aktarma iznini kapatınca aracı kuyruğu temizlenir.", "Bluetooth transfer can continue with the screen locked. Allow notifications to turn it off from the notification. Disabling forwarding clears messages queued for other phones."), 14, 0xFF132D34));
        // The dialog is created before the account and relay-test buttons and the Bluetooth switch
        // listener because those listeners receive it. The buttons still appear because they join
        // the same content view before show().
        AlertDialog settings = new AlertDialog.Builder(this.activity)
                .setTitle(localized("Aktarım ayarları", "Transfer settings"))
                .setView(content).setPositiveButton(localized("Kapat", "Close"), null).create();
        this.activity.addButton(content, localized("Hesabım", "My account"),
                new TestDialogAction(this.activity, settings, 0));
        bluetoothSwitch.setOnCheckedChangeListener(new BluetoothToggleListener(this.activity, settings));
        relaySwitch.setOnCheckedChangeListener(new SettingsToggleListener(this.activity, 1));
        // The relay test button's label changes with transferController.isTestActive, but its listener
        // is TestDialogAction mode 1 either way.
        this.activity.addButton(content, this.activity.transferController.isTestActive()
                ? localized("Aktarım testinden ayrıl", "Leave relay test")
                : localized("Gönüllü aktarım testi", "Volunteer relay test"),
                new TestDialogAction(this.activity, settings, 1));
        settings.show();
        return;
        }
        case 6: {
        checkForUpdates(this.activity);
        return;
        }
        case 7: {
        this.activity.messageScroll.fullScroll(View.FOCUS_DOWN);
        return;
        }
        case 8: {
        this.activity.updateStatusAndMessages();
        return;
        }
        case 9: {
        this.activity.reloadAndRefresh();
        return;
        }
        case 10: {
        // The launcher intent is tried only when the app's package name matches the fixed
        // messenger package and SosHost.getSosState returns 2. If that launch fails, or the
        // condition is false, the SosActivity component intent is started.
        if ("org.quavoro.messenger".equals(this.activity.getPackageName())
                && SosHost.getSosState(this.activity) == 2) {
            try {
                this.activity.startActivity(SosHost.companionIntent());
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        this.activity.startActivity(SosHost.buildComponentIntent(this.activity, "SosActivity"));
        return;
        }
        case 11: {
        MailService service = MailService.instance;
        // A null service instance is skipped, and the status is still updated.
        if (service != null) {
            service.refresh();
        }
        this.activity.updateStatusAndMessages();
        return;
        }
        case 12: {
        this.activity.refreshUi();
        return;
        }
        case 13: {
        MailService service = MailService.instance;
        if (service != null) service.refresh();
        this.activity.updateStatusAndMessages();
        return;
        }
        case 14: {
        // refreshUi then rebuilds the screen with no contact selected.
        this.activity.selectedContact = null;
        this.activity.refreshUi();
        return;
        }
        case 15: {
        this.activity.selectedContact = null;
        this.activity.refreshUi();
        return;
        }
        case 16: {
        this.activity.showContactMenu(this.activity.selectedContact);
        return;
        }
        case 17: {
        this.activity.runWhenReady(new ContactTask(this.activity, 1));
        return;
        }
        case 18: {
        LicenseManager.showAuthDialog(this.activity, new MainMenuAction(this.activity, 9), 2, null, null);
        return;
        }
        default: {
        LicenseManager.showAuthDialog(this.activity, new MainMenuAction(this.activity, 9), 1, null, null);
        return;
        }
        }
    }
}
