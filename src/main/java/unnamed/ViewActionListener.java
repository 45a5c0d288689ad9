/*
 * Click handler that passes its stored activity, label and index to AppUpdater.dismissUpdate, so
 * one listener instance serves one notice button and carries that notice's values.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public final class ViewActionListener implements View.OnClickListener {
    public final int index;
    public final String label;
    public final Activity activity;

    public ViewActionListener(Activity activity, String label, int index) {
        this.activity = activity;
        this.label = label;
        this.index = index;
    }

    @Override
    public final void onClick(View anchor) {
        AppUpdater.dismissUpdate(this.activity, this.label, this.index);
    }
}
