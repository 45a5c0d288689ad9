/*
 * Styles the sign-in dialog's positive button when the dialog is shown, and routes both the
 * keyboard's Done action and the button click into the authentication flow. The constructor only
 * stores the views and values. onShow wires them up, because an AlertDialog's buttons do not exist
 * until the dialog has been created. Every stored value is passed unchanged to AuthClickListener,
 * together with the negative button that onShow looks up.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

public final class DialogSetupListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final boolean requireAdult;
    public final EditText emailField;
    public final EditText passwordField;
    public final Activity activity;
    public final EditText codeField;
    public final boolean isOwner;
    public final EditText nameField;
    public final EditText phoneField;
    public final String title;
    public final Spinner spinner;
    public final String[] options;
    public final CheckBox checkBox;
    public final TextView statusView;
    public final ScrollView scrollView;
    public final View[] panels;
    public final String positiveText;
    public final String negativeText;
    public final String neutralText;
    public final int requestCode;
    public final Runnable onSuccess;
    public final Button confirmButton;

    public DialogSetupListener(AlertDialog dialog, boolean requireAdult,
            EditText emailField, EditText passwordField, Activity activity, EditText codeField,
            boolean isOwner, EditText nameField, EditText phoneField, String title,
            Spinner spinner, String[] options, CheckBox checkBox, TextView statusView,
            ScrollView scrollView, View[] panels, String positiveText, String negativeText,
            String neutralText, int requestCode, Runnable onSuccess, Button confirmButton) {
        this.dialog = dialog;
        this.requireAdult = requireAdult;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.activity = activity;
        this.codeField = codeField;
        this.isOwner = isOwner;
        this.nameField = nameField;
        this.phoneField = phoneField;
        this.title = title;
        this.spinner = spinner;
        this.options = options;
        this.checkBox = checkBox;
        this.statusView = statusView;
        this.scrollView = scrollView;
        this.panels = panels;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.neutralText = neutralText;
        this.requestCode = requestCode;
        this.onSuccess = onSuccess;
        this.confirmButton = confirmButton;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveButton.setAllCaps(false);
        // -1 as an ARGB int is opaque white.
        positiveButton.setTextColor(-1);
        positiveButton.setBackgroundResource(android.R.drawable.btn_default);
        // The first entry matches when the button is not enabled. The empty state set matches
        // every state, so it has to come last because the first matching entry wins.
        positiveButton.setBackgroundTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{-10258573, -16749728}));
        // The Done action goes on the email field when adult sign-up is required, and on the
        // password field otherwise.
        EditText editText = this.requireAdult ? this.emailField : this.passwordField;
        // 6 is EditorInfo.IME_ACTION_DONE.
        editText.setImeOptions(6);
        editText.setOnEditorActionListener(new EditorDoneListener(positiveButton));
        // Setting the listener on the button itself replaces the dialog's default handler, so a
        // click no longer dismisses the dialog automatically. AuthClickListener then decides what
        // happens, using both buttons, the dialog and every stored value.
        positiveButton.setOnClickListener(new AuthClickListener(
                positiveButton, this.activity, this.codeField, this.passwordField,
                this.isOwner, this.nameField, this.phoneField, this.title,
                this.spinner, this.options, this.checkBox, this.requireAdult,
                this.emailField, this.statusView, this.scrollView, negativeButton,
                this.panels, this.dialog, this.positiveText, this.negativeText,
                this.neutralText, this.requestCode, this.onSuccess, this.confirmButton));
    }
}
