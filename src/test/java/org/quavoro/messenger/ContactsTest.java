/*
 * The signed-in screen: contact list, adding contacts (typed or scanned), my
 * invitation, the conversation and the contact menu. They run only behind a valid access pass, so
 * each test begins behind it: MainActivity gets a MailboxStore built as openMailStore builds one
 * (two EC key pairs and an AES-GCM SecureStore over an AtomicFile, with software keys) and refreshes
 * its screen as onResume does after opening a new store. The other phone is a second MailboxStore.
 */
package org.quavoro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.util.AtomicFile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServiceStandIn;
import standin.AndroidKeyStoreStandIn;
import unnamed.ActionTask;
import unnamed.AppUpdater;
import unnamed.ChatMessage;
import unnamed.ContactAction;
import unnamed.CroppedYuvImage;
import unnamed.IndexedValue;
import unnamed.InviteCode;
import unnamed.KeyPairHolder;
import unnamed.MailboxStore;
import unnamed.MainMenuAction;
import unnamed.MemoryDataHolder;
import unnamed.ResultDecoder;
import unnamed.ContactTask;
import unnamed.SecureStore;
import unnamed.SelamPacket;
import unnamed.ServiceEntry;

/**
 * Each test gets a fresh activity and two fresh stores. Only `me` is tied to the activity and the
 * no-backup file, while `friend` lives in memory. Packets cross between them only through
 * exchange, so nothing reaches the other phone unless a test calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). A message stamped now - DAY - 60_000 is one
     * day and one minute old, which puts it past expiry.
     */
    private static final long DAY = 86_400_000L;
    private MainActivity activity;
    /**
     * Kept with storageKey and file so reopen can rebuild the store from exactly what `me` saved.
     */
    private KeyPairHolder myKeys;
    private SecretKey storageKey;
    private File file;
    private MailboxStore me;
    private MailboxStore friend;

    @Before
    public void setUp() throws Exception {
        // A static field, so the expected English strings match whatever the device locale is.
        // tearDown clears it so it does not leak into later tests.
        AppUpdater.forcedLanguage = "en";
        // Both installs come before buildActivity so they are in place when setup() runs the
        // activity through create, start and resume.
        AndroidKeyStoreStandIn.install();
        AccountServiceStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        myKeys = keys();
        // A new random 32-byte (256-bit) AES key for each test, so no test can read another test's
        // file.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        storageKey = new SecretKeySpec(raw, "AES");
        file = new File(activity.getNoBackupFilesDir(), "mail-v1-test");
        // `me` and every later reopen() read and write the same file with the same keys. A
        // reopened store shows only what was actually persisted.
        me = reopen();
        // The other phone keeps its data in a MemoryDataHolder and never touches the file that
        // reopen reads.
        friend = new MailboxStore(keys(), new MemoryDataHolder(), false);
        // Behind the pass: the store reloadStore would have opened, drawn as onResume draws it.
        activity.mailStore = me;
        activity.refreshUi();
    }

    @After
    public void tearDown() {
        // Resets the static language so it is not carried into other test classes.
        AppUpdater.forcedLanguage = null;
    }

    @Test
    public void contactListIsLoadedOffTheUiThreadAndDrawn() throws Exception {
        // Nothing is drawn until the executor has built the rows.
        assertEquals(0, activity.messageView.getChildCount());
        drain();
        // With no contacts, the first text is the hint about invitation codes.
        assertTrue(texts(activity.messageView).get(0).startsWith("To add a contact, enter their invitation code"));
        // Without an announcement in the pass the banner is hidden, not shown blank.
        assertEquals(View.GONE, activity.announcementView.getVisibility());

        me.addContact("Bob", code(friend));
        me.sendMessage(key(friend), "see   you\nat noon", System.currentTimeMillis());
        // Asks for the list to be rebuilt. The rows only appear after drain lets the executor and
        // the UI thread run.
        activity.updateStatusAndMessages();
        drain();
        List<Button> rows = views(activity.messageView, Button.class);
        assertEquals(1, rows.size());
        // The preview joins the name and the last message with a newline and collapses whitespace.
        // "see   you\nat noon" becomes "You: see you at noon".
        assertEquals("Bob\nYou: see you at noon", rows.get(0).getText().toString());
        // A long press opens the contact menu, titled with the contact's name. A plain click
        // selects the contact by its key hash.
        rows.get(0).performLongClick();
        assertEquals("Bob", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        rows.get(0).performClick();
        assertEquals(key(friend), activity.selectedContact);
    }

    @Test
    public void addContactByCodeSavesItAndShowsErrors() throws Exception {
        // The name is padded on purpose; it is stored trimmed as "Bob".
        addContactDialog(" Bob ", code(friend));
        drain();
        // Read back through a reopened store to prove the contact reached the file, not just
        // memory.
        assertEquals("Bob", ((ServiceEntry) reopen().contacts.get(key(friend))).name);
        assertEquals("Bob\nNo messages yet", views(activity.messageView, Button.class).get(0).getText().toString());

        MailboxStore other = new MailboxStore(keys(), new MemoryDataHolder(), false);
        // A blank name is refused with a toast, and nothing is saved.
        addContactDialog("  ", code(other));
        assertEquals("Enter a valid contact name and the other person’s invitation code", ShadowToast.getTextOfLatestToast());
        // Rewriting the code's "SY1." prefix to "SY2." makes it unreadable as an invitation.
        addContactDialog("Eve", code(other).replace("SY1.", "SY2."));
        assertEquals("Invalid invitation code", ShadowToast.getTextOfLatestToast());
        // The next expected toast has the same text as the one above. Clearing first makes sure
        // the assertion sees a new toast.
        ShadowToast.reset();
        // Adding your own invitation code is refused with the same message as a blank name.
        addContactDialog("Me", code(me));
        assertEquals("Enter a valid contact name and the other person’s invitation code", ShadowToast.getTextOfLatestToast());
        // Only Bob survived, so none of the refused attempts wrote anything.
        assertEquals(1, reopen().contacts.size());
    }

    @Test
    public void addContactByScanningItsQrCode() throws Exception {
        activity.showAddContactDialog("");
        // The neutral button of the add dialog starts a scan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The first scan asks for the camera; the scanner opens once the user allows it.
        assertNull(activity.qrDialog);
        // The camera permission request uses request code 2. The same code is passed back below
        // with grant result 0, which is PERMISSION_GRANTED.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        activity.onRequestPermissionsResult(2, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertNotNull(activity.qrDialog);
        // Android creates the preview surface; the scanner then opens the camera.
        SurfaceView surface = views(activity.qrDialog.dialog.getWindow().getDecorView(), SurfaceView.class).get(0);
        // Robolectric never creates a real surface, so the test calls every registered callback
        // itself.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera camera = activity.qrDialog.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Sets the preview to 640×480 so that the hand-built frame below matches its size.
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);

        // The camera sees the other phone's invitation QR: an NV21 frame, white around black modules.
        String invite = code(friend);
        // An NV21 frame is a full-size Y plane followed by interleaved chroma at a quarter size.
        // 640 × 480 × 3 / 2 = 460,800 bytes, of which the first 307,200 are luma.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Light background luma (0xE0). The next line sets the chroma to 128, which is neutral and
        // means no color.
        Arrays.fill(frame, (byte) 0xE0);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        com.google.zxing.common.BitMatrix qr = new QRCodeWriter().encode(invite, BarcodeFormat.QR_CODE, 400, 400);
        // Dark modules get luma 0x20. The offsets centre the 400×400 code: (640 − 400) / 2 = 120
        // across and (480 − 400) / 2 = 40 down. The code covers x 120–519 and y 40–439.
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (qr.get(x, y)) frame[(y + 40) * 640 + x + 120] = 0x20;
        // Delivers the frame as the preview callback would. idle() then runs whatever the scanner
        // posted to the UI thread.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();

        // A successful scan closes the scanner and reopens the add dialog with the code in its
        // second field.
        assertFalse(activity.qrDialog.dialog.isShowing());
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = views(shadowOf(add).getView(), EditText.class);
        assertEquals(invite, fields.get(1).getText().toString());
        fields.get(0).setText("Bob");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(me.contacts.containsKey(key(friend)));
    }

    @Test
    public void myInvitationShowsCodeAndQrAndCopies() throws Exception {
        String mine = code(me);
        // The task built with 2 shows the "My invitation" dialog, as the assertions below check.
        new ContactTask(activity, 2).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My invitation", shadowOf(dialog).getTitle().toString());
        View content = shadowOf(dialog).getView();
        assertTrue(texts(content).contains(mine));
        // The QR image reads back as the code through the app's own scanner path.
        Bitmap bitmap = ((BitmapDrawable) views(content, ImageView.class).get(0).getDrawable()).getBitmap();
        // The bitmap is turned back into luminance so the scanner's own decoder can read it.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] luminance = new byte[w * h];
        // Takes the low byte of each ARGB pixel, which is the blue channel. For a black-and-white
        // QR image, that equals the gray level.
        for (int i = 0; i < pixels.length; i++) luminance[i] = (byte) (pixels[i] & 0xff);
        CroppedYuvImage image = new CroppedYuvImage(luminance, w, h, w, h);
        assertEquals(mine, new ResultDecoder(3).decode(new SecureStore(new InviteCode(image))).source);

        // The positive button copies the code to the clipboard and shows a toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(mine, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Invitation code copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentMessageIsStoredEncryptedPendingThenDelivered() throws Exception {
        befriend();
        open(key(friend));
        // Spaces are padded around the text; the bubble shows it trimmed.
        activity.messageInput.setText("  Meet at the north gate  ");
        // Behind Send's pass check (MainMenuAction 17 → runWhenReady).
        new ContactTask(activity, 1).run();
        drain();
        // A sent message clears the input field.
        assertEquals("", activity.messageInput.getText().toString());
        List<String> shown = texts(activity.messageView);
        assertTrue(shown.contains("Meet at the north gate"));
        // Until the other phone acknowledges it, the bubble's status reads " · Pending".
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith(" · Pending")));
        byte[] onDisk = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one character, so any byte sequence decodes. Not finding
        // the plain words shows the file is not stored in the clear.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("north gate"));
        // Reopening with the same key decrypts it back to the trimmed text.
        assertEquals("Meet at the north gate", ((ChatMessage) reopen().records.values().iterator().next()).text);

        long now = System.currentTimeMillis();
        // The forward exchange delivers the message. The received copy's peer is the sender's key
        // hash.
        exchange(me, friend, now);
        ChatMessage received = (ChatMessage) friend.records.values().iterator().next();
        assertEquals("Meet at the north gate", received.text);
        assertEquals(key(me), received.peer);
        // The reverse exchange carries the acknowledgment back, which marks the message as
        // acknowledged on the sending side.
        exchange(friend, me, now);
        assertTrue(((ChatMessage) me.records.values().iterator().next()).acknowledged);
        // The action built with 8 redraws the conversation, which is why the status then reads
        // Delivered.
        new MainMenuAction(activity, 8).run();
        assertTrue(texts(activity.messageView).stream().anyMatch(t -> t.endsWith(" · Delivered")));
        // The acknowledgment is also persisted, not only held in memory.
        assertTrue(((ChatMessage) reopen().records.values().iterator().next()).acknowledged);
    }

    @Test
    public void expiredMessageShowsFailedAndRetrySendsItAgain() throws Exception {
        befriend();
        long now = System.currentTimeMillis();
        ChatMessage old = me.sendMessage(key(friend), "are you safe?", now - DAY - 60_000);
        // Expired and unacknowledged: it is no longer offered, and the bubble offers Retry.
        assertEquals(0, offered(me, friend, now).size());
        open(key(friend));
        assertTrue(texts(activity.messageView).stream().anyMatch(t -> t.endsWith(" · Failed to send")));
        // The only button in the conversation is the failed bubble's Retry.
        Button retry = views(activity.messageView, Button.class).get(0);
        assertEquals("Retry", retry.getText().toString());

        // Behind the Retry button's pass check (MainTask 0), its background action runs.
        activity.runInBackground(new ContactAction(activity, MailboxStore.keyOf(old.packet), 1), new MainMenuAction(activity, 13));
        drain();
        assertTrue(texts(activity.messageView).stream().anyMatch(t -> t.endsWith(" · Pending")));
        // After a resend, the Retry button is gone and the status is Pending again.
        assertTrue(views(activity.messageView, Button.class).isEmpty());
        // The resend reuses the same record rather than adding a second one.
        assertEquals(1, me.records.size());
        exchange(me, friend, now);
        assertEquals("are you safe?", ((ChatMessage) friend.records.values().iterator().next()).text);

        // A message that has not failed cannot be resent.
        String live = MailboxStore.keyOf(((ChatMessage) me.records.values().iterator().next()).packet);
        activity.runInBackground(new ContactAction(activity, live, 1), new MainMenuAction(activity, 13));
        drain();
        assertEquals("Only failed messages can be sent again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void safetyNumberIsTheSameOnBothPhones() throws Exception {
        befriend();
        MailboxStore third = new MailboxStore(keys(), new MemoryDataHolder(), false);
        // A third contact checks that the number depends on the contact and is not fixed for the
        // store.
        me.addContact("Carol", code(third));
        String mine = safetyNumber(key(friend));
        String carol = safetyNumber(key(third));
        // Switches the activity to the other phone's store to read the number from its side.
        activity.mailStore = friend;
        activity.refreshUi();
        String theirs = safetyNumber(key(me));
        assertEquals(mine, theirs);
        assertFalse(mine.equals(carol));
    }

    @Test
    public void renameAndBlockAreSavedAndBlockingHolds() throws Exception {
        befriend();
        // Item 1 is rename. The dialog's view is the EditText itself, and the name is stored
        // trimmed.
        menu(key(friend)).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("  Robert ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertEquals("Robert", ((ServiceEntry) reopen().contacts.get(key(friend))).name);

        // Item 2 blocks the contact, and the row label gains " (blocked)".
        menu(key(friend)).clickOnItem(2);
        drain();
        assertTrue(reopen().isBlocked(key(friend)));
        assertEquals("Robert (blocked)\nNo messages yet", views(activity.messageView, Button.class).get(0).getText().toString());
        friend.sendMessage(key(me), "let me in", System.currentTimeMillis());
        exchange(friend, me, System.currentTimeMillis());
        // A message from a blocked contact is dropped on arrival, so no record is stored.
        assertEquals(0, me.records.size());
        // Adding the same code again does not lift the block.
        me.addContact("Bob again", code(friend));
        assertTrue(me.isBlocked(key(friend)));
        // Sending to a blocked contact must throw. The AssertionError is outside the try, so it is
        // not caught by the catch.
        try {
            me.sendMessage(key(friend), "hi", System.currentTimeMillis());
            throw new AssertionError("sent to a blocked contact");
        } catch (Exception expected) {
            assertEquals("You cannot send messages to a blocked contact", expected.getMessage());
        }

        ShadowAlertDialog menu = menu(key(friend));
        // Once blocked, the same menu item reads "Unblock" and reverses the block.
        assertEquals("Unblock", menu.getItems()[2].toString());
        menu.clickOnItem(2);
        drain();
        assertFalse(reopen().isBlocked(key(friend)));
    }

    @Test
    public void clearAndDeleteRemoveOnlyThatContactsMessages() throws Exception {
        befriend();
        MailboxStore third = new MailboxStore(keys(), new MemoryDataHolder(), false);
        me.addContact("Carol", code(third));
        long now = System.currentTimeMillis();
        me.sendMessage(key(friend), "one", now);
        me.sendMessage(key(third), "two", now);

        // Item 3 clears messages after confirmation. The contact stays, and Carol's message is
        // untouched.
        menu(key(friend)).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        MailboxStore stored = reopen();
        assertTrue(stored.contacts.containsKey(key(friend)));
        assertEquals(1, stored.records.size());
        assertEquals("two", ((ChatMessage) stored.records.values().iterator().next()).text);

        // A new message to Bob shows that deleting Carol below keeps other contacts' messages.
        me.sendMessage(key(friend), "three", now);
        // Item 4 deletes the contact, after a confirmation naming it. Its messages go with it.
        menu(key(third)).clickOnItem(4);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Carol and all messages with this contact?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        stored = reopen();
        assertFalse(stored.contacts.containsKey(key(third)));
        assertEquals(1, stored.records.size());
        assertEquals("three", ((ChatMessage) stored.records.values().iterator().next()).text);
    }

    // ---- the other phone, the wire and the screen

    private static KeyPairHolder keys() throws Exception {
        // Two independent 256-bit EC key pairs make one phone's identity. Each call gives a
        // different identity.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return new KeyPairHolder(generator.generateKeyPair(), generator.generateKeyPair());
    }

    /** The store as openMailStore opens it from the same file and keys. */
    private MailboxStore reopen() {
        // A new store over the same file and key, so its contents come only from disk.
        return new MailboxStore(myKeys, new SecureStore(new AtomicFile(file), storageKey, 3), false);
    }

    private static String code(MailboxStore store) {
        // The invitation code is the session key. Contacts are looked up by the session's key
        // hash, returned by key().
        return (String) store.identity.session.key;
    }

    private static String key(MailboxStore store) {
        return (String) store.identity.session.keyHash;
    }

    /**
     * Each side adds the other, so messages and acknowledgments can travel both ways.
     */
    private void befriend() {
        me.addContact("Bob", code(friend));
        friend.addContact("Alice", code(me));
    }

    /** The packets one phone offers the other after both checked each other's hello. */
    private static List<byte[]> offered(MailboxStore from, MailboxStore to, long now) throws Exception {
        // A fresh 16-byte nonce for each call. The same nonce builds the receiver's hello and
        // checks it.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        List<byte[]> frames = new ArrayList<>();
        // The sender collects what it would send after checking the receiver's parsed hello.
        // Expired messages are left out.
        for (Object item : from.collectOutgoing(MailboxStore.parseHandshake(to.createHandshake(nonce), nonce), now)) {
            IndexedValue wrapped = (IndexedValue) item;
            byte[] encoded = ((SelamPacket) wrapped.value).encode();
            // Each frame is byte 2, then the packet's index cut to one byte, then the encoded
            // packet. A 100-byte packet gives a 102-byte frame.
            byte[] frame = new byte[encoded.length + 2];
            frame[0] = 2;
            frame[1] = (byte) wrapped.index;
            System.arraycopy(encoded, 0, frame, 2, encoded.length);
            frames.add(frame);
        }
        return frames;
    }

    private static void exchange(MailboxStore from, MailboxStore to, long now) throws Exception {
        // Frames are handled in the order offered, with the same clock as when they were
        // collected.
        for (byte[] frame : offered(from, to, now)) to.handleIncoming(frame, now);
    }

    private void addContactDialog(String name, String invite) {
        // Opens the dialog empty and fills the name (first field) and the code (second field)
        // before pressing the positive button.
        activity.showAddContactDialog("");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = views(shadowOf(dialog).getView(), EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(invite);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the conversation as a tap on its contact row does. */
    private void open(String contact) {
        // Uses the same task the contact row's tap runs, so the conversation opens without going
        // through the list.
        new ActionTask(activity, new String[]{contact, "", ""}, 8).run();
    }

    private ShadowAlertDialog menu(String contact) {
        activity.showContactMenu(contact);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private String safetyNumber(String contact) {
        // Item 0 shows the safety number as the dialog message.
        menu(contact).clickOnItem(0);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the single background executor, then runs what it posted to the UI thread. */
    private static void drain() throws Exception {
        // Three rounds, because work posted to the UI thread can queue more executor work. With a
        // single executor, the empty task's get returns only after every earlier task. The
        // 20-second limit throws a TimeoutException instead of hanging.
        for (int i = 0; i < 3; i++) {
            MainActivity.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            idle();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, including toasts and dialog updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, with the root before its children, so results follow layout order. The callers'
     * get(0) and get(1) rely on that order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        // Buttons and EditTexts are TextViews too, so their labels and contents are included.
        for (TextView view : views(root, TextView.class)) found.add(view.getText().toString());
        return found;
    }
}
