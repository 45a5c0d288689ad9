/*
 * Single click handler whose behavior is picked by mode, with payload and callback cast to
 * different types in each mode. Modes 0 and 2 close a dialog and open the server address dialog,
 * and mode 1 disables a button and queues an ActionTask. Any other mode toggles an
 * advanced-settings panel.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class MultiActionClickListener implements View.OnClickListener {
	public final int mode;
	public final Object payload;
	public final KeyEvent.Callback callback;
	public MultiActionClickListener(final Object payload, final KeyEvent.Callback callback, final int mode) {
		this.mode = mode;
		this.payload = payload;
		this.callback = callback;
	}

	@Override public void onClick(final View v) {
		switch (mode) {
			case 0: {
				// The dialog sits in a one-element array so it can be stored after this listener
				// is created; a null entry is skipped.
				final AlertDialog[] dialogRef = (AlertDialog[]) payload;
				final Activity activity = (Activity) callback;
				final Dialog dialog = dialogRef[0];
				if (dialog != null) dialog.dismiss();
				LicenseManager.showServerAddressDialog(activity);
				break;
			}
			case 1: {
				final Button button = (Button) payload;
				final Activity activity = (Activity) callback;
				// The button is disabled before the task is queued to block repeat taps, and
				// ActionTask receives it with mode 0.
				button.setEnabled(false);
				LicenseManager.executor.execute(new ActionTask(activity, button, 0));
				break;
			}
			case 2: {
				final AlertDialog offerDialog = (AlertDialog) payload;
				final Activity activity = (Activity) callback;
				offerDialog.dismiss();
				LicenseManager.showServerAddressDialog(activity);
				break;
			}
			default: {
				final LinearLayout advanced = (LinearLayout) payload;
				final Button toggleButton = (Button) callback;
				// Any state other than VISIBLE, including INVISIBLE, counts as hidden, so a tap
				// shows the panel and the label arrow points down.
				final boolean show = advanced.getVisibility() != View.VISIBLE;
				advanced.setVisibility(show ? View.VISIBLE : View.GONE);
				toggleButton.setText(show ? AppUpdater.localized("Gelişmiş ayarlar ▾", "Advanced settings ▾")
						: AppUpdater.localized("Gelişmiş ayarlar ▸", "Advanced settings ▸"));
				break;
			}
		}
	}
}
