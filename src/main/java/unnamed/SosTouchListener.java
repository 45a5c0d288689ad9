/*
 * Turns a press-and-hold on a view into SOS alert steps. A press starts the hold, and lifting
 * inside the view finishes it through onHoldRelease. Lifting outside, or a system cancel, aborts
 * it with a notice. Moves and other actions change nothing.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import org.quavoro.common.sos.SosActivity;

public final class SosTouchListener implements View.OnTouchListener {
    public final SosActivity sosActivity;

    public SosTouchListener(SosActivity sosActivity) { this.sosActivity = sosActivity; }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sosActivity.onHoldStart();
                break;
            case MotionEvent.ACTION_UP:
                // Releasing outside the view cancels the alert
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < view.getWidth() && event.getY() < view.getHeight()) {
                    sosActivity.onHoldRelease();
                } else {
                    sosActivity.cancelAlert(AppUpdater.localized("Gönderim iptal edildi.", "Alert canceled."));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            	sosActivity.cancelAlert(AppUpdater.localized("Gönderim iptal edildi.", "Alert canceled."));
        }
        // Always consuming the event keeps the view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
