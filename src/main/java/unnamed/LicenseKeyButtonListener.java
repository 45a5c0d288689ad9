/*
 * Click handler for the "Enter license key" button of the access gate: it closes the gate and
 * opens the license-key dialog for the same activity, InviteCode and onAllowed action.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

public final class LicenseKeyButtonListener implements View.OnClickListener {
    public final AlertDialog gate;
    public final Activity activity;
    public final InviteCode session;
    public final Runnable onAllowed;

    public LicenseKeyButtonListener(AlertDialog gate, Activity activity, InviteCode session,
                                    Runnable onAllowed) {
        this.gate = gate;
        this.activity = activity;
        this.session = session;
        this.onAllowed = onAllowed;
    }

    @Override
    public void onClick(View v) {
        gate.dismiss();
        LicenseManager.showLicenseKeyDialog(activity, session, onAllowed);
    }
}
