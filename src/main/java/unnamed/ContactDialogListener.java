/*
 * Handles clicks from the messenger's contact dialogs, with phase deciding what first and second
 * hold. Phase 0 is the add-contact form with two EditTexts. In phase 1 the listener serves a
 * contact's action list: which is the chosen row, first is the contact code and second is its
 * ServiceEntry. Any other phase is the rename form's Save button. Slow work goes through
 * activity.runInBackground, with a MainMenuAction of mode 12 as the follow-up.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.quavoro.messenger.MainActivity;

public final class ContactDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object first, second;
    public final int phase;

    /**
     * Rename form: the code goes into second and the name field into first, the order the default
     * branch casts them back in.
     */
    public ContactDialogListener(MainActivity activity, String code, EditText nameEdit) { phase = 2; this.activity = activity; second = code; first = nameEdit; }

    public ContactDialogListener(MainActivity activity, Object first, Object second, int phase) { this.phase = phase; this.activity = activity; this.first = first; this.second = second; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (phase) {
            case 0: {
                EditText name = (EditText) first;
                EditText contact = (EditText) second;
                try {
                    // The contact text is trimmed but the name is passed as typed; on success the
                    // status and message views are redrawn.
                    activity.mailStore.addContact(name.getText().toString(), contact.getText().toString().trim());
                    activity.updateStatusAndMessages();
                } catch (Exception exception) {
                    // Any failure, including one from the redraw, ends as a toast, with a fixed
                    // fallback text when the exception carries no message.
                    activity.showToast(exception.getMessage() == null ? AppUpdater.localized("İşlem tamamlanamadı.", "The action could not be completed.") : exception.getMessage());
                }
                return;
            }
            case 1: {
                String code = (String) first;
                ServiceEntry entry = (ServiceEntry) second;
                String contactName=entry.name;
                switch (which) {
                case 0:
                    // Runs on the calling thread rather than in the background, and its errors are
                    // shown the same way as in phase 0.
                    ContactAction contactAction = new ContactAction(activity, code, 0);
                    try {(contactAction).run();
                    } catch (Exception exception) {
                    	activity.showToast(exception.getMessage() == null ? AppUpdater.localized("İşlem tamamlanamadı.", "The action could not be completed.") : exception.getMessage());
                    }
                    break;
                case 1:
                    // The field is pre-filled with the entry's current name; Cancel has no
                    // listener and only closes the dialog.
                    EditText nameEdit = activity.createEditText(AppUpdater.localized("Yeni ad", "New name"), true);
                    nameEdit.setText(contactName);
                    new AlertDialog.Builder(activity)
                            .setTitle(AppUpdater.localized("Yeniden adlandır", "Rename")).setView(nameEdit)
                            .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"), null)
                            .setPositiveButton(AppUpdater.localized("Kaydet", "Save"), new ContactDialogListener(activity, code, nameEdit))
                            .show();
                	break;
                case 2:
                    activity.runInBackground(new ApkDownloadTask(activity, code, entry, 1), new MainMenuAction(activity, 12));
                    break;
                case 3:
                	activity.confirm(AppUpdater.localized("Bu kişiyle tüm mesajlar silinsin mi?", "Delete all messages in this conversation?"), new MainTask(activity, code, 1));
                	break;
                default:
                	  // Any row index other than 0 to 3 lands here; the prompt names the contact,
                	  // and MainTask mode 2 runs only after confirmation.
                	  activity.confirm(String.format(AppUpdater.localized("%s ve tüm yazışmalar silinsin mi?", "Delete %s and all messages with this contact?"), contactName), new MainTask(activity, code, 2));
                }
                return;
            }
            default: {
                String contact = (String) second;
                EditText nameEdit = (EditText) first;
                activity.runInBackground(new ApkDownloadTask(activity, contact, nameEdit, 2), new MainMenuAction(activity, 12));
                return;
            }
        }
    }
}
