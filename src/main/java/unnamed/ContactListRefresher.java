/*
 * Redraws the contact list from rows prepared elsewhere, but only if the result still matches the
 * screen: the same store, no open conversation and an unchanged revision. Otherwise it does
 * nothing. Each row is a String array whose slots 1 and 2 form a two-line button. The whole row
 * goes to ActionTask mode 8 on tap and to ItemLongClickListener on long press.
 */
package unnamed;

import android.view.Gravity;
import android.widget.Button;

import java.util.ArrayList;

import org.quavoro.messenger.MainActivity;

public final class ContactListRefresher implements Runnable {
    public final MainActivity activity;
    public final MailboxStore store;
    public final int generation;
    public final ArrayList contacts;

    public ContactListRefresher(MainActivity activity, MailboxStore store, int generation, ArrayList contacts) {
        this.activity = activity; this.store = store; this.generation = generation; this.contacts = contacts;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Skip stale results from an older store or revision
        if (activity.mailStore == store && activity.selectedContact == null && store.revision == generation) {
            // Clearing first keeps repeated runs from stacking duplicate rows.
            activity.messageView.removeAllViews();
            ArrayList contacts = this.contacts;
            if (contacts.isEmpty()) {
                // With no rows, a hint is shown at text size 16 in the opaque color 0xFF132D34.
                activity.messageView.addView(activity.text(
                        AppUpdater.localized("Kişi eklemek için davet kodunu girin veya QR kodunu okutun. İkiniz de birbirinizi ekleyin.", "To add a contact, enter their invitation code or scan their QR code. Each of you needs to add the other."), 16, 0xFF132D34));
            }
            for (Object o : contacts) {
                String[] entry = (String[]) o;
                Button button = activity.addButton(activity.messageView, entry[1] + "\n" + entry[2], new ActionTask(activity, entry, 8));
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                button.setMinHeight(activity.dp(72));
                button.setOnLongClickListener(new ItemLongClickListener(activity,entry));
            }
        }
    }
}
