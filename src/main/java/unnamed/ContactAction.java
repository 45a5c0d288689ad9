/*
 * Performs one of four mailbox operations for the activity and id given to the constructor, plus a
 * release lookup through execute. run picks the operation by action: 0 shows a safety-number
 * dialog for a contact key, 1 resends a failed message, 2 removes records matched by the id and
 * saves only if any went, and any other value deletes a contact together with its records. The
 * store-changing branches lock the MailboxStore and report a missing target by throwing
 * IOException. Every run branch casts the activity to MainActivity, so another activity type
 * throws ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.quavoro.messenger.MainActivity;

/**
 * Action on a contact or message of the mailbox, selected by {@code action}.
 */
public final class ContactAction implements ThrowingRunnable, CancellableOperation {

    public final int action;

    public final Activity activity;

    /**
     * A key into contacts or records depending on action; execute passes it on to
     * fetchLatestRelease unchanged.
     */
    public final String targetId;

    public ContactAction(Activity activity, String targetId, int action) {
        this.action = action;
        this.activity = activity;
        this.targetId = targetId;
    }

    /**
     * Ignores action and returns whatever fetchLatestRelease yields for the activity and targetId,
     * passing the cancellation signal along.
     */
    @Override
    public Object execute(CancellationSignal cancellationSignal) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        return AppUpdater.fetchLatestRelease(this.activity, this.targetId, cancellationSignal);
    }

    @Override
    public void run() throws IOException, NoSuchAlgorithmException {
        switch (this.action) {
            case 0:
                String publicKey = this.targetId;
                MainActivity mainActivity = (MainActivity) this.activity;
                // Precondition: targetId must be a key in contacts, otherwise contact is null and
                // reading contact.name throws.
                ServiceEntry contact = (ServiceEntry) mainActivity.mailStore.contacts.get(publicKey);
                String ourPublicKey = (String) mainActivity.mailStore.identity.session.keyHash;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(new StringBuilder(AppUpdater.localized("Güvenlik numarası · ", "Safety number · ")).append(contact.name).toString());
                StringBuilder text = new StringBuilder();
                byte[] digest = AppUpdater.pairDigest(ourPublicKey, publicKey);
                StringBuilder symbols = new StringBuilder();
                // Six symbols taken from the end of the shared digest
                for (int idx = 0; idx < 6; idx = idx + 1) {
                    // Reads digest bytes 31 down to 26, so the digest must be at least 32 bytes
                    // long; each byte is taken as 0..255 and reduced mod 16, e.g. byte 0xAB gives
                    // 171 % 16 = 11, choosing emojis[11].
                    symbols.append(AppUpdater.emojis[(digest[31 - idx] & 255) % 16]);
                }
                builder.setMessage(text.append(symbols.toString()).append("\n\n").append(AppUpdater.safetyNumber(ourPublicKey, publicKey)).append(AppUpdater.localized("\n\nYüz yüzeyken iki telefondaki numaranın aynı olduğunu kontrol edin. Farklıysa kodu yeniden alın.", "\n\nWhen you meet, check that the number matches on both phones. If it differs, exchange invitation codes again.")).toString()).setPositiveButton(AppUpdater.localized("Kapat", "Close"), null).show();
                return;
            case 1:
                String recordKey = this.targetId;
                MailboxStore store1 = ((MainActivity) this.activity).mailStore;
                long now = System.currentTimeMillis();
                // Holding the store lock keeps the check, removal and send together, so no other
                // thread sees the record in between.
                synchronized (store1) {
                    ChatMessage message = (ChatMessage) store1.records.get(recordKey);
                    if (message == null || !MailboxStore.isPendingExpired(message, now)) {
                        throw new IOException(AppUpdater.localized("Yalnızca gönderilemeyen mesaj tekrar gönderilebilir", "Only failed messages can be sent again"));
                    }
                    // Removed before sending; sendMessage gets the stored peer and text with the
                    // same now timestamp used by isPendingExpired.
                    store1.records.remove(recordKey);
                    try {
                        store1.sendMessage(message.peer, message.text, now);
                    } catch (Exception e) {
                        // Put the message back so it can be retried
                        store1.records.put(recordKey, message);
                        throw e;
                    }
                }
                return;
            case 2:
                String peerKey = this.targetId;
                MailboxStore store3 = ((MainActivity) this.activity).mailStore;
                synchronized (store3) {
                    // Comparing sizes before and after removeIf means the store is written only
                    // when at least one record matched.
                    int size = store3.records.size();
                    store3.records.values().removeIf(new PredicateFilter(0, peerKey));
                    if (size - store3.records.size() > 0) {
                        store3.save();
                    }
                }
                return;
            default:
                String contactKey = this.targetId;
                MainActivity mainActivity2 = (MainActivity) this.activity;
                MailboxStore store2 = mainActivity2.mailStore;
                synchronized (store2) {
                    // A missing contact throws before anything is deleted; otherwise its matching
                    // records are removed and the store is saved once.
                    if (store2.contacts.remove(contactKey) == null) {
                        throw new IOException(AppUpdater.localized("Kişi bulunamadı", "Contact not found"));
                    }
                    store2.records.values().removeIf(new PredicateFilter(1, contactKey));
                    store2.save();
                }
                return;
        }
    }
}
