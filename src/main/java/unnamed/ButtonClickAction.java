/*
 * Handles a dialog button press by disabling the given button and running SignInTask on
 * LicenseManager.executor with the stored activity, action, text and flag.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

/// Button click listener.
public final class ButtonClickAction implements DialogInterface.OnClickListener {
  public final Button button;
  public final Activity activity;
  public final String text;
  public final boolean enabledFlag;
  public final Runnable action;

  public ButtonClickAction(Activity activity, Button button, Runnable action, String displayName, boolean isPrimaryContact) {
    super();
    this.button = button;
    this.activity = activity;
    this.text = displayName;
    this.enabledFlag = isPrimaryContact;
    this.action = action;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The button is disabled before the task is queued, so further taps cannot start a second
    // task.
    button.setEnabled(false);
    LicenseManager.executor.execute(new SignInTask(activity, button, action, text, enabledFlag));
  }
}
