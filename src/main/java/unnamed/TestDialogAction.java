/*
 * Runs after a dialog choice, always dismissing that dialog first. Mode 0 opens the account menu.
 * Any other mode toggles the volunteer relay test. If a test is active, the user leaves it.
 * Otherwise the prerequisites are checked and, if they hold, a code-entry dialog appears whose
 * Allow button is handled by RelayTestAllowListener with the controller, input and store.
 */
package unnamed;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.quavoro.messenger.MailService;
import org.quavoro.messenger.MainActivity;

/** Dismisses a dialog, then opens the account menu or the relay-test flow. */
public final class TestDialogAction implements Runnable {
  public final int mode;
  public final MainActivity activity;
  public final AlertDialog dialog;

  public TestDialogAction(MainActivity activity, AlertDialog dialog, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public final void run() {
    // Only 0 selects the account menu; every other mode value takes the relay-test branch.
    switch (mode) {
      case 0:
        {
          dialog.dismiss();
          LicenseManager.showAccountMenu(activity, new MainMenuAction(activity, 9));
          break;
        }
      default:
        {
          dialog.dismiss();
          RelayTestController controller = activity.transferController;
          MainActivity target = controller.activity;
          if (controller.isTestActive()) {
            // The pending join is cancelled first and then the service's running test is stopped,
            // so both kinds of active test that isTestActive counts are ended.
            controller.cancelSession();
            MailService service = MailService.instance;
            if (service != null) service.stopTest();
            target.showToast(AppUpdater.localized("Testten ayrıldınız.", "You left the test."));
          } else {
            MailboxStore store = target.mailStore;
            // A store, sign-in, Bluetooth permissions and the "radio" preference are all required;
            // the preference counts as off when unset. Any one missing shows the same settings
            // toast.
            if (store == null || !LicenseManager.hasValidAccess(target) || !target.hasBluetoothPermissions()
                || !target.prefs().getBoolean("radio", false)) {
              target.showToast(AppUpdater.localized(
                      "Test için Ayarlar’dan Bluetooth aktarımını açın.", "Turn on Bluetooth transfer in Settings before joining the test."));
            } else {
              EditText codeInput = new EditText(target);
              codeInput.setSingleLine();
              // The code is kept out of saved instance state, autofill and keyboard suggestions.
              codeInput.setSaveEnabled(false);
              codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
              codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
              // Input is capped at 12 characters to match the hint; shorter codes are not blocked
              // here.
              codeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
              codeInput.setHint(AppUpdater.localized("12 karakterli test kodu", "12-character test code"));
              AlertDialog volunteerDialog = new AlertDialog.Builder(target).setTitle(AppUpdater.localized("Gönüllü aktarım testi", "Volunteer relay test"))
                  .setMessage(AppUpdater.localized(
                          "Üç veya dört gönüllü aynı yönetici koduyla katılır. İlk "
                              + "katılan, QR veya davetle eklediği bir kişiyi seçer. Aradaki "
                              + "telefonlarda mesaj aktarımı açık olmalı. Yönetici on dakika "
                              + "boyunca geçici kodlarla yalnızca test iletisinin izlediği "
                              + "doğrulanmış bağlantıları görür. Kişileriniz ve sohbetleriniz "
                              + "paylaşılmaz. Ayarlar’dan ayrılabilirsiniz.",
                          "Three or four volunteers join with the same operator code. The "
                              + "first to join selects a contact they added by QR or invitation. The "
                              + "middle phones need message forwarding enabled. For ten minutes the "
                              + "operator can see confirmed connections used by the test packet under "
                              + "temporary codes. Your contacts and chats stay private. You can "
                              + "leave in Settings."))
                  .setView(codeInput)
                  .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"), null)
                  .setPositiveButton(AppUpdater.localized("İzin ver", "Allow"), null)
                  .create();
              volunteerDialog.show();
              // A listener set directly on the button replaces the dialog's default handler, so
              // Allow does not close the dialog on its own; RelayTestAllowListener decides that.
              volunteerDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                  .setOnClickListener(
                      new RelayTestAllowListener(controller, codeInput, store, volunteerDialog));
            }
          }
          break;
        }
    }
  }
}
