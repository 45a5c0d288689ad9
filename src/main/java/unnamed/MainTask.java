/*
 * Runs one contact or update step for MainActivity, chosen by action. The three contact operations
 * run ContactAction in the background with a MainMenuAction follow-up, action 3 fetches the latest
 * release, action 5 builds the contact-list rows for ContactListRefresher, and any other action
 * shows the release in the update notice view.
 */
package unnamed;

import static unnamed.AppUpdater.fetchLatestRelease;
import static unnamed.AppUpdater.localized;
import static unnamed.AppUpdater.updateNoticeView;

import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.quavoro.messenger.MainActivity;

public final class MainTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String argument;
    /**
     * Store and revision the contact list (action 5) is built from; null and 0 for the other
     * actions.
     */
    public final MailboxStore store;
    public final int revision;

    public MainTask(MainActivity activity, String argument, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = argument;
        this.store = null;
        this.revision = 0;
    }

    public MainTask(MainActivity activity, MailboxStore store, int revision, int action) {
        this.action = action;
        this.activity = activity;
        this.argument = null;
        this.store = store;
        this.revision = revision;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
        // Action 0 requires a signed-in account. An exception thrown while scheduling becomes a
        // toast, and follow-up 13 refreshes the mail service and the status.
        if (LicenseManager.hasValidAccess(this.activity)) {
                try {
                    this.activity.runInBackground(new ContactAction(this.activity, this.argument, 1),
                            new MainMenuAction(this.activity, 13));
                } catch (Exception e) {
                    this.activity.showToast(e.getMessage() == null
                            ? localized( "İşlem tamamlanamadı.", "The action could not be completed.")
                            : e.getMessage());
                }
        } else LicenseManager.showAuthDialog(this.activity, new MainMenuAction(this.activity, 9), 1,
                null, null);
        return;
        }
        case 1: {
        this.activity.runInBackground(new ContactAction(this.activity, this.argument, 2),
                new MainMenuAction(this.activity, 12));
        return;
        }
        case 2: {
        this.activity.runInBackground(new ContactAction(this.activity, this.argument, 3),
                new MainMenuAction(this.activity, 14));
        return;
        }
        case 3: {
             try {
                // The fresh CancellationSignal is never canceled here, so the fetch runs until it
                // succeeds or fails. Only on success is a new MainTask with action 4 posted to the
                // UI thread to update the notice.
                fetchLatestRelease(
                        this.activity.getApplicationContext(), this.argument, new CancellationSignal());
                this.activity.runOnUiThread(new MainTask(this.activity, this.argument, 4));
            } catch (Exception e) {
                // Hata sessizce yok sayılır.
            }
            return;
        }
        case 5: {
            // Runs on the activity's executor. The rows are built while holding the store's lock
            // and handed to the UI thread, where ContactListRefresher drops them if the store or
            // its revision changed meanwhile. Each row is {contact id, name, last message}.
            MailboxStore store = this.store;
            ArrayList rows = new ArrayList();
            synchronized (store) {
                // records keeps insertion order, so the last message seen per contact is the newest.
                HashMap<String, ChatMessage> latest = new HashMap<>();
                for (Object item : store.records.values()) {
                    ChatMessage message = (ChatMessage) item;
                    latest.put(message.peer, message);
                }
                for (Object item : store.contacts.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    String contactId = (String) entry.getKey();
                    ServiceEntry contact = (ServiceEntry) entry.getValue();
                    ChatMessage message = latest.get(contactId);
                    String preview;
                    if (message == null) {
                        preview = localized("Henüz mesaj yok", "No messages yet");
                    } else {
                        // One line of at most 80 characters keeps the two-line button short.
                        preview = message.text.replaceAll("\\s+", " ").trim();
                        if (preview.length() > 80) preview = preview.substring(0, 80) + "\u2026";
                        if (message.outgoing) preview = localized("Siz: ", "You: ") + preview;
                    }
                    rows.add(new String[]{contactId,
                            contact.name + (contact.required ? localized(" (engelli)", " (blocked)") : ""),
                            preview});
                }
            }
            this.activity.runOnUiThread(new ContactListRefresher(this.activity, store, this.revision, rows));
            return;
        }
        default: {
            updateNoticeView(this.activity, this.argument);
        }
        }
    }
}
