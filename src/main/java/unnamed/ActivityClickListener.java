/*
 * Click handler with two modes chosen by constructor: mode 0 closes a dialog and starts another
 * activity by class, and mode 1 opens the system image picker for a profile photo. For the picker
 * it first stores the activity and a MultiResultConsumer in static LicenseManager fields, so that
 * state is in place before any result arrives under request code 7731.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public final class ActivityClickListener implements View.OnClickListener {
	public final int mode;
	public final Activity activity;
	public final Object first;
	public final Object second;
	public ActivityClickListener(final AlertDialog dialog, final Activity activity, final Class<?> target) {
		this.mode = 0;
		this.first = dialog;
		this.activity = activity;
		this.second = target;
	}

	public ActivityClickListener(final Activity activity, final String[] slots, final Button button) {
		this.mode = 1;
		this.activity = activity;
		this.first = slots;
		this.second = button;
	}

	@Override public void onClick(final View v) {
		switch (mode) {
			case 0: {
				final AlertDialog dialog = (AlertDialog) first;
				final Activity activity = this.activity;
				final Class<?> target = (Class<?>) second;
				dialog.dismiss();
				activity.startActivity(new Intent(activity, target));
				break;
			}
			default: {
				final String[] slots = (String[]) first;
				final Activity activity = this.activity;
				final Button button = (Button) second;
				final MultiResultConsumer pending = new MultiResultConsumer(slots, button, 0);
				// Only a weak reference is stored, so the static field does not keep the activity
				// alive.
				LicenseManager.activeActivity = new WeakReference<>(activity);
				LicenseManager.callback = pending;
				final Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
						.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					activity.startActivityForResult(Intent.createChooser(picker,
							AppUpdater.localized("Profil resmi seç", "Choose profile photo")), 7731);
				} catch (final ActivityNotFoundException exception) {
					// When no app can handle the chooser, the activity is passed to
					// clearActiveActivity, the same call the dialog dismiss listener makes, and a
					// long toast explains the failure.
					LicenseManager.clearActiveActivity(activity);
					Toast.makeText(activity,
							AppUpdater.localized("Fotoğraf seçici bulunamadı.", "No photo picker is available."),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}
}
