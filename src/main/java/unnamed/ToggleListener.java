/*
 * Checkbox listener whose behaviour is chosen by mode. Mode 0 switches an EditText between visible
 * and masked password input. Any other mode controls location for an SosActivity's area sharing,
 * fetching a coarse location or asking for permission.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.quavoro.common.sos.SosActivity;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public ToggleListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean checked) {
        switch (mode) {
            case 0:
                EditText input = (EditText) target;
                // setInputType can move the cursor, so the end of the selection is saved and
                // restored; Math.max clamps the -1 that getSelectionEnd returns when there is no
                // selection.
                int selectionEnd = input.getSelectionEnd();
                int baseType = InputType.TYPE_CLASS_TEXT;
                input.setInputType(checked
                        ? baseType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : baseType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setSelection(Math.max(selectionEnd, 0));
                return;

            default:
                SosActivity activity = (SosActivity) target;
                // When area sharing is off, any pending location request is cancelled whatever the
                // checked value.
                if (!activity.isAreaSharingChecked()) {
                    activity.cancelLocationRequest();
                    return;
                }

                // Unchecking while sharing is on does nothing here.
                if (checked) {
                    if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        activity.startLocationFix();
                    } else {
                        // The grant or denial arrives in the activity's onRequestPermissionsResult
                        // tagged with this request code, so the code there must match.
                        activity.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                22
                        );
                    }
                }
        }
    }
}
