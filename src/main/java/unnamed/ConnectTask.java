/*
 * Runs LicenseManager.signIn with the captured account values, then reports the outcome on
 * the UI thread. Success posts a SignInTask with the progress dialog, password input, refresh
 * action and creatingAccount flag. Failure posts an ErrorDialogUpdater with the exception and every captured
 * widget. The buttons, status view, scroll view, views array, label and code field are only passed
 * through to that error path.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/// Async sign-in task.
public final class ConnectTask implements Runnable {
  public final Activity activity;
  public final String base;
  public final String login;
  public final String password;
  public final CheckBox checkBox;
  public final byte[] payload;
  public final String previousIssuer;
  public final String previousSubject;
  public final int mode;
  public final JSONObject config;
  public final boolean creatingAccount;
  public final AlertDialog progressDialog;
  public final EditText inputField;
  public final Runnable onDone;

  public final Button primaryButton;
  public final TextView statusView;
  public final ScrollView logScroll;
  public final Button secondaryButton;
  public final Button cancelButton;
  public final View[] views;
  public final String label;
  public final EditText codeField;

  public ConnectTask(
      Activity activity,
      String base,
      String login,
      String password,
      CheckBox checkBox,
      byte[] payload,
      String previousIssuer,
      String previousSubject,
      int mode,
      JSONObject config,
      boolean creatingAccount,
      AlertDialog progressDialog,
      EditText inputField,
      Runnable onDone,
      Button primaryButton,
      TextView statusView,
      ScrollView logScroll,
      Button secondaryButton,
      Button cancelButton,
      View[] views,
      String selectedLabel,
      EditText codeField) {
    super();
    this.activity = activity;
    this.base = base;
    this.login = login;
    this.password = password;
    this.checkBox = checkBox;
    this.payload = payload;
    this.previousIssuer = previousIssuer;
    this.previousSubject = previousSubject;
    this.mode = mode;
    this.config = config;
    this.creatingAccount = creatingAccount;
    this.progressDialog = progressDialog;
    this.inputField = inputField;
    this.onDone = onDone;
    this.primaryButton = primaryButton;
    this.statusView = statusView;
    this.logScroll = logScroll;
    this.secondaryButton = secondaryButton;
    this.cancelButton = cancelButton;
    this.views = views;
    this.label = selectedLabel;
    this.codeField = codeField;
  }

  @Override
  public final void run() {
    Activity activity = this.activity;
    AlertDialog progress = progressDialog;
    Runnable refreshAction = onDone;
    // The flag records whether a checkbox was supplied, not whether it is checked. Example: a null
    // checkBox gives false even if the UI shows one elsewhere.
    boolean adult = checkBox != null;
    try {
      // signIn runs on whatever thread calls run(); only the follow-up work is moved to the
      // UI thread.
      LicenseManager.signIn(activity, base, login, password, adult, payload, previousIssuer, previousSubject, mode, config);
      SignInTask updateTask = new SignInTask(progress, activity, inputField, refreshAction, creatingAccount);
      // Android views may only be touched on the UI thread, so both outcomes are posted through
      // runOnUiThread.
      activity.runOnUiThread(updateTask);
    } catch (Exception failure) {
      activity.runOnUiThread(
          new ErrorDialogUpdater(
              progress,
              activity,
              failure,
              inputField,
              refreshAction,
              creatingAccount,
              login,
              primaryButton,
              password,
              statusView,
              logScroll,
              secondaryButton,
              cancelButton,
              views,
              label,
              codeField));
    }
  }
}
