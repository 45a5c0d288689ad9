/*
 * Runnable whose behavior is picked by mode, with five loosely typed fields reused differently in
 * each mode, so each constructor fixes both the mode and what each field holds. Modes 0, 1 and 4
 * touch the UI only after checking that the dialog is showing and the activity is alive. Mode 2
 * joins a hop test and posts the outcome to the main handler, and mode 3 sends a leave. Mode 5
 * runs a cancellable operation and hands success to a mode-4 TaskRunnable and failure to a
 * DialogTask.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

public final class TaskRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object activity;
	public final Object data;
	public final Object extra;
	public final Object resultCallback;
	/**
	 * Takes the mode explicitly, while the typed constructors below fix modes 5, 4, 3 and 2.
	 */
	public TaskRunnable(final Object target, final Activity activity, final Object data, final Object extra,
             final Object resultCallback, final int mode) {
		this.mode = mode;
		this.target = target;
		this.activity = activity;
		this.data = data;
		this.extra = extra;
		this.resultCallback = resultCallback;
	}

	public TaskRunnable(final CancellableOperation action, final CancellationSignal signal, final Activity activity,
             final AlertDialog dialog, final Consumer<Object> onResult) {
		this.mode = 5;
		this.target = action;
		this.data = signal;
		this.activity = activity;
		this.extra = dialog;
		this.resultCallback = onResult;
	}

	public TaskRunnable(final Activity activity, final AlertDialog dialog, final CancellationSignal signal,
             final Consumer<Object> onResult, final Object result) {
		this.mode = 4;
		this.activity = activity;
		this.target = dialog;
		this.data = signal;
		this.extra = onResult;
		this.resultCallback = result;
	}

	/**
	 * Here the field named activity holds keySecret and data holds the client string; run's mode 3
	 * reads them back in that layout.
	 */
	public TaskRunnable(final ChatContext joinCoordinator, final String sessionCode, final String keySecret,
             final String client, final String result) {
		this.mode = 3;
		this.target = joinCoordinator;
		this.extra = sessionCode;
		this.activity = keySecret;
		this.data = client;
		this.resultCallback = result;
	}

	public TaskRunnable(final RelayTestController test, final ChatContext joinCoordinator, final String sessionCode,
             final String keySecret, final MailboxStore result) {
		this.mode = 2;
		this.target = test;
		this.activity = joinCoordinator;
		this.extra = sessionCode;
		this.data = keySecret;
		this.resultCallback = result;
	}

	@Override public void run() {
		switch (this.mode) {
			case 0: {
				final AlertDialog[] dialogRef = (AlertDialog[]) this.target;
				final Activity activity = (Activity) this.activity;
				final TextView field = (TextView) this.data;
				final String host = (String) this.extra;
				final Button testButton = (Button) this.resultCallback;
				// Skipped if the dialog was closed or the activity destroyed before this ran.
				if (!dialogRef[0].isShowing() || activity.isDestroyed())
					break;
				field.setText(host);
				field.setVisibility(View.VISIBLE);
				testButton.setEnabled(true);
				break;
			}
			case 1: {
				final Dialog dialog = (AlertDialog) this.target;
				final Activity activity = (Activity) this.activity;
				final InviteCode profile = (InviteCode) this.data;
				final EditText password = (EditText) this.extra;
				final Runnable completion = (Runnable) this.resultCallback;
				if (!dialog.isShowing() || activity.isDestroyed() || activity.isFinishing())
					break;
				// Any failure in verifySession only closes the dialog, leaving the password field
				// and completion untouched.
				try {
					profile.verifySession(activity);
				} catch (final Exception exception) {
					dialog.dismiss();
					break;
				}
				// The password text is cleared before dismissal so it is not kept in the field.
				password.setText("");
				dialog.dismiss();
				LicenseManager.postToUiThread(activity, completion,
						AppUpdater.localized("Hesabınız kullanıma açık.", "Your account is ready to use."));
				break;
			}
			case 2: {
				final RelayTestController test = (RelayTestController) this.target;
				final ChatContext joinCoordinator = (ChatContext) this.activity;
				final String sessionCode = (String) this.extra;
				final String keySecret = (String) this.data;
				final MailboxStore result = (MailboxStore) this.resultCallback;
				// The result is dropped if another session has replaced pendingSession since this
				// was queued.
				if (test.pendingSession != joinCoordinator) break;
				try {
					joinCoordinator.joinTest(sessionCode, keySecret);
				} catch (final Exception exception) {
					// Failure posts an ActionTask with mode 7 and success posts a DialogTask with
					// mode 1, both on the activity's main handler.
					test.activity.mainHandler.post(new ActionTask(test, joinCoordinator, 7));
					break;
				}
				test.activity.mainHandler.post(new DialogTask(test, joinCoordinator, result, sessionCode, 1));
				break;
			}
			case 3: {
				((ChatContext) this.target).sendLeave((String) this.extra, (String) this.activity,
						(String) this.data, (String) this.resultCallback);
				break;
			}
			case 4: {
				final Activity activity = (Activity) this.activity;
				final Dialog dialog = (AlertDialog) this.target;
				final CancellationSignal signal = (CancellationSignal) this.data;
				final Consumer<Object> onResult = (Consumer<Object>) this.extra;
				final Object result = this.resultCallback;
				// The result is delivered only if the activity is alive, the dialog is still
				// showing and the signal is not canceled; otherwise it is discarded.
				if (!activity.isDestroyed() && !activity.isFinishing() && dialog.isShowing() && !signal.isCanceled()) {
					dialog.dismiss();
					onResult.accept(result);
				}
				break;
			}
			default: {
				final CancellableOperation action = (CancellableOperation) this.target;
				final CancellationSignal signal = (CancellationSignal) this.data;
				final Activity activity = (Activity) this.activity;
				final AlertDialog dialog = (AlertDialog) this.extra;
				final Consumer<Object> onResult = (Consumer<Object>) this.resultCallback;
				try {
					// The operation runs on whatever thread runs this runnable. UI work always
					// goes back through runOnUiThread, with success going to mode 4 and any
					// exception to DialogTask.
					final Object result = action.execute(signal);
					activity.runOnUiThread(new TaskRunnable(activity, dialog, signal, onResult, result));
				} catch (final Exception exception) {
					activity.runOnUiThread(new DialogTask(activity, dialog, signal, exception));
				}
				break;
			}
		}
	}
}
