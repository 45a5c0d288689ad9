/*
 * A click listener with two modes chosen by its constructor, with the same three Object fields
 * holding different types in each mode. Mode 0 disables the button and runs a LoadLicenseTask with
 * the dialog, button and text view on the shared LicenseManager executor. Mode 1 closes the dialog
 * and opens the auth dialog with the stored runnable and two strings.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final AlertDialog dialog;
    public final Object payload;
    public final Object primary;
    public final Object secondary;

    public DialogClickListener(Activity activity, InviteCode inviteCode, AlertDialog alertDialog, Button button, TextView textView) {
        this.mode = 0;
        this.activity = activity;
        this.payload = inviteCode;
        this.dialog = alertDialog;
        this.primary = button;
        this.secondary = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                InviteCode inviteCode = (InviteCode) this.payload;
                Button button = (Button) this.primary;
                TextView textView = (TextView) this.secondary;
                // Disabling the button before the task is queued stops repeated taps from starting
                // more than one task.
                button.setEnabled(false);
                LicenseManager.executor.execute(new LoadLicenseTask(this.activity, inviteCode, this.dialog, button, true, textView));
                return;
            default:
                this.dialog.dismiss();
                // The casts hold only because the mode 1 constructor stored a Runnable and two
                // Strings in these fields.
                LicenseManager.showAuthDialog(this.activity, (Runnable) this.payload, 2, (String) this.primary, (String) this.secondary);
                return;
        }
    }

    public DialogClickListener(AlertDialog alertDialog, Activity activity, Runnable runnable, String primary, String secondary) {
        this.mode = 1;
        this.dialog = alertDialog;
        this.activity = activity;
        this.payload = runnable;
        this.primary = primary;
        this.secondary = secondary;
    }
}
