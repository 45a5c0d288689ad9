/*
 * Dialog cancel handler: mode 0 cancels a RelayTestController session, and any other mode cancels
 * a CancellationSignal, so the target's type must match the mode.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class CancelActionListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Object target;

    public CancelActionListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.mode) {
            case 0:
                ((RelayTestController) this.target).cancelSession();
                break;
            default:
                ((CancellationSignal) this.target).cancel();
                break;
        }
    }
}
