/*
 * Handles a dialog button press by disabling the given button and running SignInTask on
 * LicenseManager.executor with the stored activity, action, server host and adult flag.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

/// Button click listener.
public final class ButtonClickAction implements DialogInterface.OnClickListener {
  public final Button button;
  public final Activity activity;
  public final String serverHost;
  public final boolean adult;
  public final Runnable action;

  public ButtonClickAction(Activity activity, Button button, Runnable action, String serverHost, boolean adult) {
    super();
    this.button = button;
    this.activity = activity;
    this.serverHost = serverHost;
    this.adult = adult;
    this.action = action;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The button is disabled before the task is queued, so further taps cannot start a second
    // task.
    button.setEnabled(false);
    LicenseManager.executor.execute(new SignInTask(activity, button, action, serverHost, adult));
  }
}
