/*
 * Runs one contact or update step for MainActivity, chosen by action. The three contact operations
 * run ContactTask in the background with a MainMenuAction follow-up, action 3 fetches the latest
 * release, and any other action shows the release in the update notice view.
 */
package unnamed;

import static unnamed.AppSupport.fetchLatestRelease;
import static unnamed.AppSupport.localized;
import static unnamed.AppSupport.updateNoticeView;

import android.os.CancellationSignal;

import org.quavoro.messenger.MainActivity;

public final class MainTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;

    public MainTask(MainActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
        // Action 0 requires a signed-in account. An exception thrown while scheduling becomes a
        // toast, and follow-up 13 refreshes the mail service and the status.
        if (LicenseManager.isSignedIn(this.activity)) {
                try {
                    this.activity.runInBackground(new ContactTask(this.activity, this.argument, 1),
                            new MainMenuAction(this.activity, 13));
                } catch (Exception e) {
                    this.activity.showToast(e.getMessage() == null
                            ? localized( "İşlem tamamlanamadı.", "The action could not be completed.")
                            : e.getMessage());
                }
        } else LicenseManager.accountDialog(this.activity, new MainMenuAction(this.activity, 9), 1,
                null, null);
        return;
        }
        case 1: {
        this.activity.runInBackground(new ContactTask(this.activity, this.argument, 2),
                new MainMenuAction(this.activity, 12));
        return;
        }
        case 2: {
        this.activity.runInBackground(new ContactTask(this.activity, this.argument, 3),
                new MainMenuAction(this.activity, 14));
        return;
        }
        case 3: {
             try {
                // The fresh CancellationSignal is never canceled here, so the fetch runs until it
                // succeeds or fails. Only on success is a new MainTask with action 4 posted to the
                // UI thread to update the notice.
                fetchLatestRelease(
                        this.activity.getApplicationContext(), this.argument, new CancellationSignal());
                this.activity.runOnUiThread(new MainTask(this.activity, this.argument, 4));
            } catch (Exception e) {
                // Hata sessizce yok sayılır.
            }
            return;
        }
        default: {
            updateNoticeView(this.activity, this.argument);
        }
        }
    }
}
