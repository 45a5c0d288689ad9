/*
 * Checks the session's subscription off the UI thread and reports back to the sign-in dialog. A
 * non-null result from checkSubscription is passed as true to a SignInCompletion, together with
 * the dialog, progress bar, status view, onDone, the recheck flag and the button. Any exception
 * instead goes to a kind 0 DialogTask with the dialog, progress bar and status view. Both are
 * posted through runOnUiThread, so widgets are touched only on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class AccountCheckTask implements Runnable {

    public final InviteCode session;

    public final Activity activity;

    public final AlertDialog dialog;

    public final ProgressBar progressBar;

    public final TextView statusView;

    public final Runnable onDone;

    public final boolean recheck;

    public final Button button;

    public AccountCheckTask(InviteCode session, Activity activity, AlertDialog dialog, ProgressBar progressBar, TextView statusView, Runnable onDone, boolean recheck, Button button) {
        this.session = session;
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.onDone = onDone;
        this.recheck = recheck;
        this.button = button;
    }

    @Override
    public void run() {
        try {
            var status = session.checkSubscription(activity);
            activity.runOnUiThread(new SignInCompletion(this.dialog, this.activity, this.progressBar, this.session, this.statusView, this.onDone, status != null, this.recheck, this.button));
        } catch (Exception error) {
            activity.runOnUiThread(new DialogTask(dialog, progressBar, statusView, error, 0));
        }
    }
}
