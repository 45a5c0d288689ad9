/*
 * Create account, sign in, verify email, setup code and offline sign-in, started from the
 * signed-out screen's buttons. The forms answer their own checks; what passes them goes to the
 * account service, whose stand-in refuses, and the dialog shows that refusal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.app.LocaleManager;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavoro.common.BuildConfig;
import org.quavoro.messenger.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServiceStandIn;
import standin.AndroidKeyStoreStandIn;

/**
 * Robolectric tests that open MainActivity's signed-out dialogs by clicking buttons and find views
 * by their visible text. The static helpers below the tests wait for background work and walk the
 * view tree. Each test begins in standIns(), so AccountServiceStandIn.REQUESTS holds only the
 * requests that test caused.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** The account service's refusal (HTTP 403, empty body) as describeError shows it in English. */
    static final String REFUSAL = "Access to this feature is restricted for your account.";
    /**
     * The request line that AccountServiceStandIn.REQUESTS records for a server key fetch. Tests
     * compare whole request lists against copies of it, so List.of(KEY) means one submission
     * reached the key fetch and nothing else was requested.
     */
    static final String KEY = "GET /v1/control/key";

    @Before
    public void setUp() throws InterruptedException {
        // Runs before every test, so each starts with fresh installs, an empty request list and
        // English strings.
        standIns();
    }

    /** Installs the stand-ins, in English, with only the account jobs reaching the service. */
    static void standIns() throws InterruptedException {
        AndroidKeyStoreStandIn.install();
        AccountServiceStandIn.install();
        // An update check started by an earlier test must not land in this one's requests, and
        // this test's screens skip theirs: the automatic check has just run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // join(20000) waits at most 20 seconds for each thread with this name to end. A thread
            // that has already ended returns at once.
            if (thread.getName().equals("eser-update-notice")) thread.join(20000);
        }
        // Clearing comes after the joins, so requests made by an update thread that has just
        // finished are discarded as well.
        AccountServiceStandIn.REQUESTS.clear();
        // Stores the current time in seconds (milliseconds divided by 1000) under the server URL
        // plus ".attempt". commit() writes synchronously, so the value is in place before any
        // activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("apk-update", 0).edit()
                .putLong(BuildConfig.SERVER_URL + ".attempt", System.currentTimeMillis() / 1000).commit();
        // Sets the app locale to English so the asserted texts, such as REFUSAL, titles and hints,
        // match word for word.
        RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class)
                .setApplicationLocales(LocaleList.forLanguageTags("en"));
    }

    @After
    public void tearDown() {
        // Clears any language forced through AppUpdater so it does not carry into a later test.
        AppUpdater.forcedLanguage = null;
    }

    /**
     * Checks the sign-in flow in order: the local check, the busy state while the request runs,
     * then the refusal, with the form usable again afterwards.
     */
    @Test
    public void signInChecksTheFormThenShowsTheServiceRefusal() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = open(activity.rootView, "Sign in");
        assertEquals("Sign in", shadowOf(dialog).getTitle().toString());
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Both fields are empty, so the form answers on its own and nothing reaches the service.
        submit.performClick();
        assertTrue(shows(dialog, "Enter your email and password."));

        field(dialog, "Email").setText("ayse@example.com");
        field(dialog, "Password").setText("secret1");
        submit.performClick();
        // These busy-state checks run before settle(), so the refusal cannot yet have been
        // delivered to the dialog through the main looper.
        assertTrue(shows(dialog, "Signing in\u2026"));
        assertFalse(submit.isEnabled());
        assertFalse(field(dialog, "Email").isEnabled());

        settle();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog, REFUSAL));
        assertTrue(submit.isEnabled());
        assertTrue(field(dialog, "Email").isEnabled());
        // The server key is checked before any credentials are sent; nothing is stored.
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);
        // The refused sign-in leaves no stored account record behind.
        assertFalse(LicenseManager.hasAccountRecord(activity));
    }

    @Test
    public void createAccountChecksEachFieldAndRequestsTheEmailCode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = open(activity.rootView, "Create account");
        Button send = button(root(dialog), "Send verification code");

        // "ayse" has no @, so the send button's own check refuses it, and REQUESTS stays empty.
        field(dialog, "Email").setText("ayse");
        send.performClick();
        assertTrue(shows(dialog, "Enter a valid email address first."));
        assertTrue(AccountServiceStandIn.REQUESTS.isEmpty());

        field(dialog, "Email").setText("ayse@example.com");
        field(dialog, "Nickname").setText("Ay\u015fe");
        send.performClick();
        assertTrue(shows(dialog, "Sending code\u2026"));
        assertFalse(send.isEnabled());
        settle();
        assertTrue(shows(dialog, REFUSAL));
        assertTrue(send.isEnabled());
        // A single KEY entry shows the code request stopped at the key fetch.
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);
        // A refused code request leaves no pending registration.
        assertFalse(LicenseManager.getPrefs(activity, "android_messenger").contains("otpUntil"));

        // The code field is found by its hint rather than through field().
        EditText code = find(root(dialog), EditText.class, v -> "6-digit code from your email".equals(v.getHint()));
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        field(dialog, "Password").setText("password");
        // Each row holds a nickname, a code and the expected message. "password" fails the
        // password rule in every row, so the rows show the order of checks. Row one: "A" is 1
        // character, under the 2-character minimum, and the nickname message wins over the
        // password. Row two: "12345" is 5 digits, and the code message wins. Row three: with
        // nickname and code valid, the password message finally shows.
        String[][] checks = {
                {"A", "123456", "Use 2\u201324 characters for your nickname."},
                {"Ay\u015fe", "12345", "Enter the 6-digit code from your email. If it has not arrived, tap \u201cSend verification code\u201d."},
                {"Ay\u015fe", "123456", "Use 8\u201364 characters, including at least one letter and one number."},
        };
        for (String[] check : checks) {
            field(dialog, "Nickname").setText(check[0]);
            code.setText(check[1]);
            submit.performClick();
            assertTrue(check[2], shows(dialog, check[2]));
        }
        // Still only the earlier request: none of the three refused submissions reached the
        // service.
        assertEquals(1, AccountServiceStandIn.REQUESTS.size());

        // "passw0rd" has 8 characters, with letters and a digit, so it passes. The second
        // submission adds a second KEY.
        field(dialog, "Password").setText("passw0rd");
        submit.performClick();
        assertTrue(shows(dialog, "Creating your account\u2026"));
        settle();
        assertTrue(shows(dialog, REFUSAL));
        assertEquals(List.of(KEY, KEY), AccountServiceStandIn.REQUESTS);
    }

    @Test
    public void profilePhotoIsPickedEncodedAndShownOnTheForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = open(activity.rootView, "Create account");
        Button photo = button(root(dialog), "Choose profile photo (optional)");
        // A real 640x480 PNG, and a decoder that refuses what is not an image, as a phone's does.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 640x480 RGB image, all black, as PNG into memory.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
        // With invalid data disallowed, decoding the two bytes "hi" fails instead of producing a
        // placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri image = Uri.parse("content://media/external/images/1");
        Uri text = Uri.parse("content://media/external/file/2");
        // Each supplier builds a new stream every time it is called, so either URI can be read
        // more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(text, () -> new ByteArrayInputStream(new byte[] {'h', 'i'}));

        // The text file is picked first and the image second, so the final button label reflects
        // the image after a failed pick.
        for (Uri picked : new Uri[] {text, image}) {
            photo.performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // receiveResult answers the started chooser intent, and Robolectric matches it to this
            // request code so the activity's result handling sees the pick.
            assertEquals(7731, chooser.requestCode);
            // The chooser wraps the actual GET_CONTENT picker in EXTRA_INTENT.
            Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            assertEquals("image/*", picker.getType());
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
            // Lets background work and main-looper updates finish before the next pick or the
            // final asserts.
            settle();
        }
        // The unreadable file is refused with a toast; the image is encoded and marks the button.
        assertTrue(ShadowToast.showedToast("Could not read the image. Choose another photo."));
        assertEquals("Profile photo selected \u2713 (change)", photo.getText().toString());
    }

    @Test
    public void verifyEmailOpensWhenTheServiceAsksForItAndSkipsThePasswordRule() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog signIn = open(activity.rootView, "Sign in");
        Button verify = button(root(signIn), "Verify my email");
        // The verify button stays hidden until a refusal asks for verification.
        assertEquals(View.GONE, verify.getVisibility());
        ViewGroup content = (ViewGroup) verify.getParent();
        // The notice is the view just before the verify button in the same parent. It is handed to
        // ErrorDialogUpdater together with the scroll view that holds the content.
        TextView notice = (TextView) content.getChildAt(content.indexOfChild(verify) - 1);

        // A sign-in refused with reason email_verification_required, as ConnectTask reports it.
        CodedException refused = new CodedException(403, "Verify your email first.", "email_verification_required");
        // Runs ErrorDialogUpdater directly on the test thread with a 403 CodedException whose
        // reason is email_verification_required, so no service call is needed to reach this state.
        new ErrorDialogUpdater(signIn, activity, refused, field(signIn, "Password"), new MainMenuAction(activity, 9),
                false, "ayse@example.com", verify, "pass", notice, (ScrollView) content.getParent(),
                signIn.getButton(AlertDialog.BUTTON_POSITIVE), signIn.getButton(AlertDialog.BUTTON_NEGATIVE),
                new View[0], null, field(signIn, "Email")).run();
        assertEquals(View.VISIBLE, verify.getVisibility());

        verify.performClick();
        // Clicking verify closes the sign-in dialog and opens a new one, which latest() returns.
        assertFalse(signIn.isShowing());
        AlertDialog dialog = latest();
        assertEquals("Verify my email", shadowOf(dialog).getTitle().toString());
        // The email comes from the value given to ErrorDialogUpdater and is locked against
        // editing.
        assertFalse(field(dialog, "Email").isEnabled());
        assertEquals("ayse@example.com", field(dialog, "Email").getText().toString());
        field(dialog, "Nickname").setText("Ay\u015fe");
        find(root(dialog), EditText.class, v -> "6-digit code from your email".equals(v.getHint()))
                .setText("123456");
        // The existing password is kept even though it fails the new-account rule.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Submission proceeds even though the password passed at the updater call, "pass", has 4
        // characters, under the 8 to 64 rule that new accounts must meet.
        assertTrue(shows(dialog, "Creating your account\u2026"));
        settle();
        assertTrue(shows(dialog, REFUSAL));
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);
    }

    @Test
    public void setupCodeAndOfflineSignInOpenFromAdvancedSettings() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog signIn = open(activity.rootView, "Sign in");
        Button setup = button(root(signIn), "Sign in with a setup code");
        // visible() checks every ancestor, so the button counts as hidden while the advanced
        // section is collapsed, whatever its own visibility.
        assertFalse(visible(setup, root(signIn)));
        button(root(signIn), "Advanced settings \u25b8").performClick();
        assertTrue(visible(setup, root(signIn)));
        // Opening the advanced settings still leaves Server address hidden.
        assertEquals(View.GONE, button(root(signIn), "Server address").getVisibility());

        setup.performClick();
        assertFalse(signIn.isShowing());
        AlertDialog dialog = latest();
        assertEquals("Sign in with a setup code", shadowOf(dialog).getTitle().toString());
        field(dialog, "Email").setText("ayse@example.com");
        field(dialog, "Password").setText("secret1");
        // "ESER1-short" is refused locally as an incomplete code, and no request is made.
        field(dialog, "Setup code").setText("ESER1-short");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shows(dialog, "Enter the full setup code from your invitation."));
        assertTrue(AccountServiceStandIn.REQUESTS.isEmpty());
        // 64 characters padded with spaces and a newline. The form accepts it and goes on to the
        // key fetch, so surrounding whitespace does not fail its check.
        field(dialog, "Setup code").setText("  " + "ab".repeat(32) + "\n");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shows(dialog, REFUSAL));
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);

        // Offline sign-in: a package whose key matches its setup code is still refused, because
        // only the pinned account server's key is trusted before an online check.
        signIn = open(activity.rootView, "Sign in");
        button(root(signIn), "Advanced settings \u25b8").performClick();
        button(root(signIn), "Offline sign-in").performClick();
        assertFalse(signIn.isShowing());
        AlertDialog offline = latest();
        assertEquals("Offline sign-in", shadowOf(offline).getTitle().toString());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A freshly generated RSA-2048 public key, as Base64 of its encoded form, which cannot
        // match the account server's key.
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        field(offline, "Offline access package (JSON)").setText(new JSONObject()
                .put("key", otherKey).put("account", "acct-1").put("ticket", "x.y").toString());
        StringBuilder digest = new StringBuilder();
        // The setup code is the lowercase hex SHA-256 of that key string, 64 characters long, so
        // package and code agree with each other.
        for (byte b : LicenseManager.sha256Digest(otherKey)) digest.append(String.format("%02x", b));
        field(offline, "Setup code").setText(digest);
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the main looper is idled here, which is enough for the rejection toast to show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Package rejected. Verify the account server online first.", ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseManager.getPrefs(activity, "android_messenger").contains("ticket"));
        // The one request is the KEY from the setup-code attempt, so offline sign-in sent nothing.
        assertEquals(1, AccountServiceStandIn.REQUESTS.size());
    }

    // ---- helpers shared with AccessTest ----

    /** Waits for LicenseManager's worker and the main looper until both are quiet. */
    static void settle() throws Exception {
        // Each round waits up to 20 seconds for an empty job to run on the executor, then drains
        // the main looper. If the executor runs jobs in order, that means everything queued before
        // the empty job has finished. Five rounds cover work that passes between the worker and
        // the main thread up to that many times.
        for (int i = 0; i < 5; i++) {
            LicenseManager.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the button with this text and returns the dialog it opened. */
    static AlertDialog open(View root, String text) {
        // Recording the previous dialog lets assertNotSame prove the click opened a new one
        // instead of finding an old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latest();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialog shown last, once its show listener has run. */
    static AlertDialog latest() {
        // Idling first lets posted work such as show listeners run before the dialog is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static View root(AlertDialog dialog) {
        // Searches start at the decor view so they include the title, the content and the dialog's
        // own buttons.
        return dialog.getWindow().getDecorView();
    }

    static Button button(View root, String text) {
        return (Button) find(root, Button.class, v -> text.equals(v.getText().toString()));
    }

    /** The field that follows the caption with this text. */
    static EditText field(AlertDialog dialog, String label) {
        // Captions point at their fields through labelFor. Requiring a label id skips other text
        // views with the same words, such as a button or the title. The first match in tree order
        // wins.
        TextView caption = find(root(dialog), TextView.class, v -> label.equals(v.getText().toString()) && v.getLabelFor() != View.NO_ID);
        return root(dialog).findViewById(caption.getLabelFor());
    }

    /** True when a text view showing exactly this text is visible in the dialog. */
    static boolean shows(AlertDialog dialog, String text) {
        for (TextView view : all(root(dialog), TextView.class)) {
            // Only exact text counts, and the view and all its ancestors up to the root must be
            // visible.
            if (text.equals(view.getText().toString()) && visible(view, root(dialog))) return true;
        }
        return false;
    }

    static boolean visible(View view, View root) {
        // Walks from the view up through its parents, stopping before the root, whose own
        // visibility is not checked.
        for (View v = view; v != root; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    interface Match<T> { boolean test(T view); }

    /**
     * Returns the first match in the order all() lists views. When nothing matches, the
     * AssertionError fails the test at this point.
     */
    static <T extends View> T find(View root, Class<T> type, Match<T> match) {
        for (T view : all(root, type)) {
            if (match.test(view)) return view;
        }
        throw new AssertionError("not found");
    }

    /**
     * Depth-first: the view itself comes before its children, and children come in index order,
     * each with its whole subtree.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
