/*
 * On dismiss, removes this activity's entry from LicenseManager.licenseDialogs, but only when
 * the stored weak reference still points at this dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public final AlertDialog dialog;

    public DismissCleanupListener(Activity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface ignored) {
        WeakHashMap dialogs = LicenseManager.licenseDialogs;
        Activity activity = this.activity;
        WeakReference reference = (WeakReference) dialogs.get(activity);
        // If a newer dialog was registered for the same activity, or the reference was cleared,
        // the entry is left as it is.
        if (reference != null && reference.get() == dialog) {
            dialogs.remove(activity);
        }
    }
}
