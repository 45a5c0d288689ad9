/*
 * Positive-button handler for three dialogs, chosen by mode. Mode 0 saves a server address typed
 * into an EditText, mode 1 copies a device code to the clipboard, and every other mode copies an
 * invitation code. The payload's type has to match the mode, because each branch casts it without
 * checking.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.quavoro.messenger.MainActivity;
import org.quavoro.messenger.R;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object payload;

    public DialogActionListener(Activity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any mode other than 0 or 1 takes the default branch, which casts the activity to
        // MainActivity, so only that activity may be passed with such a mode.
        switch (this.mode) {
            case 0: {
                EditText input = (EditText) this.payload;
                Activity activity = this.activity;
                try {
                    // LicenseManager.setServerAddress signals rejected input with
                    // IllegalArgumentException, which the catch below turns into a long toast
                    // showing the exception's message.
                    LicenseManager.setServerAddress(activity, input.getText().toString());
                    // The confirmation shows the normalized form of the configured URL, not the
                    // raw text the user typed.
                    Toast.makeText(activity, AppUpdater.localized("Sunucu kaydedildi: ", "Server saved: ").concat(AppUpdater.normalizeServerUrl("https://accounts.example")), Toast.LENGTH_SHORT).show();
                } catch (IllegalArgumentException e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                String code = (String) this.payload;
                Activity activity = this.activity;
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                // When the clipboard service is unavailable the copy is skipped without any
                // message.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("ESDEV1", code));
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity) this.activity;
                String invite = (String) this.payload;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the app name followed by the localized invitation suffix, and
                // the toast afterwards goes through MainActivity.showToast.
                clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name) + AppUpdater.localized(" daveti", " invitation"), invite));
                activity.showToast(AppUpdater.localized("Davet kodu kopyalandı", "Invitation code copied"));
                break;
            }
        }
    }
}
