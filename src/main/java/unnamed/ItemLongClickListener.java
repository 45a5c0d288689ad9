/*
 * Handles a long press on an item by opening the activity's contact options for the first entry in
 * names.
 */
package unnamed;

import android.view.View;

import org.quavoro.messenger.MainActivity;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final String[] names;

    public ItemLongClickListener(MainActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }

    @Override
    public final boolean onLongClick(View view) {
        // names must have at least one element, and it is read at press time, so a later change to
        // its first slot is picked up.
        String name = this.names[0];
        this.activity.showContactMenu(name);
        // Returning true consumes the press, so no ordinary click follows.
        return true;
    }
}
