/*
 * Click handler for the sign-in dialog's extra choices, with kind choosing the branch. Kind 0
 * closes the current dialog and builds a More options dialog. It offers offline sign-in,
 * setup-code sign-in, a hidden server-address button, a device-code button, a local account button
 * and, when the billing lab class is present, a Play licensing test button. The offline and
 * setup-code buttons reuse this class with kinds 1 and 2, bound to the new dialog, so each closes
 * that dialog before opening offline sign-in or the mode 3 auth dialog with the same runnable.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

public final class MoreOptionsListener implements View.OnClickListener {

    public final int kind;

    public final AlertDialog dialog;

    public final Activity activity;

    public final Runnable runnable;

    public MoreOptionsListener(AlertDialog dialog, Activity activity, Runnable runnable, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0: {
                    this.dialog.dismiss();
                    // Buttons are added to content in call order, which fixes their order in the
                    // dialog.
                    LinearLayout content = LicenseManager.createPaddedLayout(activity);
                    View offlineSignIn = LicenseManager.addButton(activity, content, AppUpdater.localized("Çevrimdışı giriş", "Offline sign-in"));
                    View inviteButton = LicenseManager.addButton(activity, content, AppUpdater.localized("Kurulum koduyla giriş", "Sign in with a setup code"));
                    View homeserver = LicenseManager.addButton(activity, content, AppUpdater.localized("Sunucu adresi", "Server address"));
                    View deviceCodeButton = LicenseManager.addButton(activity, content, AppUpdater.localized("Kişisel erişim için cihaz kodu", "Device code for personal access"));
                    // The device-code listener is given the button itself rather than a dialog.
                    deviceCodeButton.setOnClickListener(new MultiActionClickListener(deviceCodeButton, activity, 1));
                    // The dialog is created before the listeners because they need a reference to
                    // it, and it is shown only at the end, once every button is wired.
                    var moreOptions = new AlertDialog.Builder(activity).setTitle(AppUpdater.localized("Diğer seçenekler", "More options")).setView(LicenseManager.wrapInScrollView(activity, content)).setNegativeButton(AppUpdater.localized("Kapat", "Close"), null).create();
                    LicenseManager.addPilotAccountButton(this.activity, content, new ActionTask(moreOptions, this.runnable, 1));
                    offlineSignIn.setOnClickListener(new MoreOptionsListener(moreOptions, this.activity, this.runnable, 1));
                    inviteButton.setOnClickListener(new MoreOptionsListener(moreOptions, this.activity, this.runnable, 2));
                    // The server-address button stays in the layout but hidden; it still gets a
                    // listener, so making it visible needs nothing else.
                    homeserver.setVisibility(View.GONE);
                    homeserver.setOnClickListener(new MultiActionClickListener(moreOptions, this.activity, 2));
                    // Class.forName probes for the lab activity; when the class is absent,
                    // ClassNotFoundException is swallowed and no test button is added.
                    try {
                        Class<?> lab = Class.forName("org.quavoro.billing.BillingLabActivity");
                        LicenseManager.addButton(activity, content, AppUpdater.localized("Play lisans testi", "Test Play licensing")).setOnClickListener(new ActivityClickListener(moreOptions, this.activity, lab));
                    } catch (ClassNotFoundException ignored) {
                    }

                    moreOptions.show();
                    break;
                }
            case 1: {
                    this.dialog.dismiss();
                    LicenseManager.showOfflineSignIn(this.activity, this.runnable);
                    break;
                }
            default: {
                    this.dialog.dismiss();
                    LicenseManager.showAuthDialog(this.activity, this.runnable, 3, null, null);
                }
        }

    }
}
