/*
 * Turns a space, enter or D-pad center key into a hold gesture on the SOS activity. The first
 * key-down starts the hold and the key-up releases it, so keeping the key pressed works like
 * keeping a button pressed.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import org.quavoro.common.sos.SosActivity;

public final class SosKeyListener implements View.OnKeyListener {
    public final SosActivity activity;

    public SosKeyListener(SosActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_SPACE && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        }

        // Auto-repeat events have a repeat count above zero and fall through to the final return.
        // They are still consumed but never restart the hold.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            activity.onHoldStart();
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            activity.onHoldRelease();
            return true;
        }

        return true;
    }
}
