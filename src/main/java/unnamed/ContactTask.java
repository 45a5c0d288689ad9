/*
 * Task for MainActivity, chosen by mode. Mode 0 does nothing when run: it only carries the
 * activity to QrScanDialog, which hands a scanned code to activity.showAddContactDialog. Mode 1
 * sends the text typed into the conversation's input to the selected contact in the background
 * (ApkDownloadTask kind 0, follow-up MainMenuAction 11) and clears the input. Mode 2 shows the
 * own invitation: the "SY1." code as text and as a QR image, with a Copy button
 * (DialogActionListener in its invitation mode).
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import org.quavoro.messenger.MainActivity;

public final class ContactTask implements ThrowingRunnable {
    public final MainActivity activity;
    public final int mode;

    public ContactTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (mode) {
            case 1: {
                // A blank message is not sent and the input keeps what was typed.
                String text = activity.messageInput.getText().toString().trim();
                if (text.isEmpty() || activity.selectedContact == null) {
                    return;
                }
                activity.runInBackground(new ApkDownloadTask(activity, activity.selectedContact, text, 0),
                        new MainMenuAction(activity, 11));
                activity.messageInput.setText("");
                return;
            }
            case 2: {
                MailboxStore store = activity.mailStore;
                if (store == null) {
                    return;
                }
                String code = (String) store.identity.session.key;
                LinearLayout content = activity.form();
                content.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(6));
                content.addView(activity.text(AppUpdater.localized(
                        "Bu kodu kişinize gönderin veya QR kodunu okutun. İkiniz de birbirinizi ekleyin.",
                        "Send this code to your contact or let them scan the QR code. Each of you needs to add the other."),
                        14, 0xFF132D34));
                ImageView qr = new ImageView(activity);
                qr.setImageBitmap(qrBitmap(code, activity.dp(240)));
                qr.setContentDescription(AppUpdater.localized("Davet QR kodu", "Invitation QR code"));
                content.addView(qr, new LinearLayout.LayoutParams(activity.dp(240), activity.dp(240)));
                TextView codeView = activity.text(code, 13, 0xFF132D34);
                codeView.setTextIsSelectable(true);
                content.addView(codeView);
                // The code is long, so the content scrolls on small screens.
                ScrollView scroll = new ScrollView(activity);
                scroll.addView(content);
                new AlertDialog.Builder(activity)
                        .setTitle(AppUpdater.localized("Davetim", "My invitation"))
                        .setView(scroll)
                        .setNegativeButton(AppUpdater.localized("Kapat", "Close"), null)
                        .setPositiveButton(AppUpdater.localized("Kopyala", "Copy"), new DialogActionListener(activity, code, 2))
                        .show();
                return;
            }
            default:
                // Mode 0 is only a holder for the QR scan dialog.
                return;
        }
    }

    /**
     * Black modules on white, one bitmap pixel per matrix cell, encoded by zxing's QRCodeWriter at
     * the requested size with a two-module quiet zone.
     */
    public static Bitmap qrBitmap(String text, int size) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 2);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        com.google.zxing.common.BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
