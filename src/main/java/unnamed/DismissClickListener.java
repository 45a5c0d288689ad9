/*
 * Click handler that closes the dialog held in a one-element array and opens another sign-in
 * screen. Mode 0 opens the auth dialog with 3 as its mode argument and nulls for the rest, and any
 * other mode opens offline sign-in. The activity and completion callback are passed through
 * unchanged.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
	public final int mode;
	public final AlertDialog[] dialogs;
	public final Activity activity;
	public final Runnable callback;
	public DismissClickListener(final AlertDialog[] dialogs, final Activity activity, final Runnable callback,
             final int mode) {
		this.mode = mode;
		this.dialogs = dialogs;
		this.activity = activity;
		this.callback = callback;
	}

	@Override public void onClick(final View v) {
		switch (mode) {
			case 0: {
				final AlertDialog[] dialogRef = dialogs;
				final Activity activity = this.activity;
				final Runnable callback = this.callback;
				// The array slot may still be null if the click comes before a dialog was stored,
				// and dismissal is then skipped.
				final Dialog dialog = dialogRef[0];
				if (dialog != null) dialog.dismiss();
				LicenseManager.showAuthDialog(activity, callback, 3, null, null);
				break;
			}
			default: {
				final AlertDialog[] dialogRef = dialogs;
				final Activity activity = this.activity;
				final Runnable callback = this.callback;
				final Dialog dialog = dialogRef[0];
				if (dialog != null) dialog.dismiss();
				LicenseManager.showOfflineSignIn(activity, callback);
				break;
			}
		}
	}
}
