/*
 * Runnable that does one of several small jobs chosen by mode, with the context, payload and
 * callback cast to whatever that mode expects. Some modes chain to each other: mode 0 encodes an
 * image off the UI thread and posts mode 4 to deliver the result. Mode 5 reports back through the
 * activity's main handler. The default mode sends an SOS status reply for a session and then
 * refreshes the SOS screen.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.Button;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.function.Consumer;

import org.quavoro.common.sos.SosActivity;
import org.quavoro.common.sos.SosService;
import org.quavoro.messenger.MainActivity;

public final class ContextTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final Object callback;
    public final Context context;

    public ContextTask(Context context, Object payload, Object callback, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean delivered = false;
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                Uri imageUri = (Uri) this.payload;
                Consumer callback = (Consumer) this.callback;
                String result;
                try {
                    result = LicenseManager.encodeProfilePhoto(activity, imageUri);
                } catch (Exception e) {
                    // Any failure becomes an empty string, which mode 4 treats as the signal to
                    // show a "could not read" toast.
                    result = "";
                }
                activity.runOnUiThread(new ContextTask(activity, result, callback, 4));
                break;
            }
            case 1: {
                Activity activity = (Activity) this.context;
                String message = (String) this.payload;
                Runnable action = (Runnable) this.callback;
                // The toast and follow-up action are skipped if the activity is finishing or
                // destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    if (action != null) {
                        action.run();
                    }
                }
                break;
            }
            case 2: {
                Context context = this.context;
                String identity = (String) this.payload;
                String serverApiKey = (String) this.callback;
                try {
                    String url = AppUpdater.normalizeServerUrl("https://accounts.example");
                    Object lock = LicenseManager.lock;
                    // LicenseManager.lock serializes session renewals. Any exception is discarded,
                    // so a failed renewal has no visible effect.
                    synchronized (lock) {
                        LicenseManager.renewAccess(context, url, identity, serverApiKey);
                    }
                } catch (Exception e) {
                }
                break;
            }
            case 3: {
                Activity activity = (Activity) this.context;
                Button copyButton = (Button) this.payload;
                String deviceCode = (String) this.callback;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The copy button is re-enabled whether or not a code came back, and an empty
                    // code produces an error toast instead of the dialog.
                    copyButton.setEnabled(true);
                    if (deviceCode.isEmpty()) {
                        Toast.makeText(activity, AppUpdater.localized("Cihaz anahtarı alınamadı.", "The device key is unavailable."), Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(AppUpdater.localized("Kişisel cihaz kodu", "Personal device code")).setMessage(AppUpdater.localized("Sahip panelindeki kişisel erişime bu kodu girin.", "Enter this code under personal access in the owner panel.") + "\n\n" + deviceCode);
                        // The copy button's listener is DialogActionListener mode 1, which puts
                        // the code on the clipboard.
                        builder.setNegativeButton(AppUpdater.localized("Kapat", "Close"), null).setPositiveButton(AppUpdater.localized("Kodu kopyala", "Copy code"), new DialogActionListener(activity, deviceCode, 1)).show();
                    }
                }
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.context;
                String encodedImage = (String) this.payload;
                Consumer encodedCallback = (Consumer) this.callback;
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    if (encodedImage.isEmpty()) {
                        Toast.makeText(activity, AppUpdater.localized("Resim okunamadı. Başka bir resim seçin.", "Could not read the image. Choose another photo."), Toast.LENGTH_LONG).show();
                    } else {
                        encodedCallback.accept(encodedImage);
                    }
                }
                break;
            }
            case 5: {
                MainActivity activity = (MainActivity) this.context;
                ThrowingRunnable action = (ThrowingRunnable) this.payload;
                Runnable completion = (Runnable) this.callback;
                Handler uiHandler = activity.mainHandler;
                try {
                    action.run();
                    // Success posts the completion through UiTask, and failure posts the exception
                    // through ActionTask mode 9. Both run on the activity's main handler.
                    uiHandler.post(new UiTask(1, completion));
                } catch (Exception error) {
                    uiHandler.post(new ActionTask(activity, error, 9));
                }
                break;
            }
            default: {
                SosActivity activity = (SosActivity) this.context;
                Session session = (Session) this.payload;
                DeviceStatus status = (DeviceStatus) this.callback;
                SosService service = activity.service;
                if (service != null) {
                    UUID sessionId = session.id;
                    long now = System.currentTimeMillis();
                    SessionTracker state = service.state;
                    PeerRateTracker relay = state.relay;
                    // Expired peer state is pruned before the session lookup, so a session that
                    // just expired is not answered.
                    state.purgeExpired(now);
                    Session currentSession = state.records.get(sessionId);
                    byte[] packet = null;
                    // Only move the status forward, never back
                    if (state.running && currentSession != null && status.ordinal() >= currentSession.status.ordinal()) {
                        // If the session has a handshake entry, a receipt is built from its key
                        // material and also stored as the entry's receipt. An entry that exists but
                        // is null yields no packet. Without an entry, a plain type-4 packet
                        // carries the status ordinal as one byte.
                        if (relay.entries.containsKey(sessionId)) {
                            HandshakeSession handshake = (HandshakeSession) relay.entries.get(sessionId);
                            if (handshake == null) {
                                packet = null;
                            } else {
                                try {
                                    packet = PacketCodec.buildReceipt(handshake.material, handshake.keyPair, status);
                                    handshake.receipt = packet;
                                } catch (GeneralSecurityException ignored) {
                                    packet = null;
                                }
                            }
                        } else {
                            packet = SessionTracker.createPacket(4, sessionId, 1).put((byte) status.ordinal()).array();
                        }
                        if (packet != null) {
                            // The session's status changes only once a packet exists, so a failed
                            // receipt build leaves the status as it was.
                            currentSession.status = status;
                        }
                    }
                    // The session is looked up again, and the send happens only if it still exists
                    // and a packet was built.
                    Session currentSession2 = service.state.records.get(sessionId);
                    if (currentSession2 != null && packet != null) {
                        Connection bleTransport = service.transport;
                        if (bleTransport != null && bleTransport.send(currentSession2.senderAddress, packet)) {
                            delivered = true;
                        }
                        if (delivered) {
                            service.statusMessage = AppUpdater.localized("Durum yanıtı yerel aktarım için sıraya alındı.", "Your response is queued for local delivery.");
                        } else {
                            service.statusMessage = AppUpdater.localized("Bağlantı koptu. Yanıt gönderilemedi.", "Connection lost. Your response could not be sent.");
                            // On a failed send the status drops back to RECEIVED, so the user can
                            // respond again.
                            currentSession2.status = DeviceStatus.RECEIVED;
                        }
                    }
                }
                // The SOS screen is refreshed in every case, even when the service was missing or
                // nothing was sent.
                activity.updateStatusUi();
                break;
            }
        }
    }
}
