/*
 * The update check from the main screen against the account service stand-in
 * (which refuses), the background check and its notice with "Later", the offer dialog, and the
 * download-verify-record-install chain run on a local APK, handed to the installer through
 * UpdateFileProvider. The verified manifest cannot be had from the stand-in, so the offer starts
 * behind that check with the UpdateNotice it would yield. Robolectric cannot read APK signatures,
 * so its package manager reports the installed app's and the archive's signers (as Android would).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.AccountServiceStandIn;
import standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Every key the tests read or write in the update preferences starts with this normalized
     * address, as in SERVER + ".available", so it must be built with the same call the app uses on
     * the same BuildConfig value.
     */
    private static final String SERVER = AppUpdater.normalizeServerUrl(BuildConfig.SERVER_URL);
    /**
     * The first ABI the test runtime reports. Each release names it, and apk() puts its library
     * under lib/<ABI>/, so the processor check accepts the archive; the lib/mips archive later in
     * the file is the case that check refuses.
     */
    private static final String ABI = Build.SUPPORTED_ABIS[0];
    /**
     * The "apk-update" preferences, opened in setUp. The tests seed per-server state here before
     * building an activity and read it back afterwards.
     */
    private SharedPreferences updates;

    @Before
    public void setUp() {
        // Both services are installed before any MainActivity is built, because building one
        // already starts a background update check.
        AndroidKeyStoreStandIn.install();
        AccountServiceStandIn.install();
        // Cleared for each test, so the exact-list assertion in the first test sees only requests
        // made during that test.
        AccountServiceStandIn.REQUESTS.clear();
        // Sets the app locale to English, so every asserted dialog and button text is compared
        // against the English strings.
        RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class)
                .setApplicationLocales(LocaleList.forLanguageTags("en"));
        updates = RuntimeEnvironment.getApplication().getSharedPreferences("apk-update", 0);
    }

    @After
    public void tearDown() {
        // Resets the static language override so that it cannot carry into other test classes that
        // share the runtime.
        AppUpdater.forcedLanguage = null;
    }

    @Test
    public void checkReachesAccountServiceAndShowsRefusal() {
        // setup() runs the activity through its start, and starting triggers the background check
        // that the next lines wait for.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The background check runs on start, is refused and stays silent; it is stamped for its window.
        waitFor(() -> AccountServiceStandIn.REQUESTS.contains("GET /v1/control/key"));
        // Once refused, the background check has still written its attempt time, which shows the
        // refusal was recorded and not silently skipped.
        assertTrue(updates.getLong(SERVER + ".attempt", 0) > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clears the background request so that the list at the end holds only the manual check's
        // requests.
        AccountServiceStandIn.REQUESTS.clear();

        button(activity.rootView, "Check for updates").performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Checking for updates\u2026", shadowOf(progress).getMessage().toString());
        // The progress dialog counts as finished only when a newer dialog replaces it as the
        // latest. Waiting on isShowing alone would miss whether a result dialog appeared.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertFalse(progress.isShowing());
        assertShown("App update", "Could not verify the update source. Check your connection and service settings.");
        // Only the key request appears, so the manual check stopped at the first refusal and made
        // no further calls.
        assertEquals(List.of("GET /v1/control/key"), AccountServiceStandIn.REQUESTS);
    }

    @Test
    public void storedUpdateShowsNoticeUntilLater() {
        // Seeds a stored version 5, checked now. The checked time is in seconds (milliseconds /
        // 1000), so a millisecond value would make the stamp wrong.
        updates.edit().putInt(SERVER + ".available", 5)
                .putLong(SERVER + ".checked", System.currentTimeMillis() / 1000).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The notice is found by its view tag. Child 0 is the view button and child 1 is "Later",
        // as the assertions below use them.
        LinearLayout notice = notice(controller.get());
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("View update to version 5", ((Button) notice.getChildAt(0)).getText().toString());

        notice.getChildAt(0).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Checking for updates\u2026", shadowOf(progress).getMessage().toString());
        // The negative button cancels the check the notice started, which leaves the notice free
        // for the "Later" step.
        press(progress, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(progress.isShowing());

        assertEquals("Later", ((Button) notice.getChildAt(1)).getText().toString());
        notice.getChildAt(1).performClick();
        assertEquals(View.GONE, notice.getVisibility());
        // "Later" stores the dismissed version, 5 here. The recreate below shows that this stored
        // value, not the view's state, keeps the notice hidden.
        assertEquals(5, updates.getInt(SERVER + ".dismissed", 0));
        controller.recreate();
        assertEquals(View.GONE, notice(controller.get()).getVisibility());
    }

    @Test
    public void offerLaterAndFailedDownload() throws Exception {
        // Stamps an attempt for now before the activity starts, so the start-up check's attempt
        // time is already set and the consumer's dialogs are the ones asserted.
        updates.edit().putLong(SERVER + ".attempt", System.currentTimeMillis() / 1000).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Results go straight into the consumer that decides which dialog to show, so both the
        // empty case and an offer can be driven without a check.
        MultiResultConsumer result = new MultiResultConsumer(activity, SERVER, 2);
        // A null result means no newer version, and the consumer reports that in a plain dialog.
        result.accept(null);
        assertShown("App update", "No new version is available for this phone.");

        // The hash is that of the single byte 1, not of any real body. This is harmless here
        // because the download below never delivers bytes.
        UpdateNotice release = release(5, sha256Hex(new byte[]{1}), "https://downloads.example/quavoro-5.apk");
        result.accept(release);
        assertShown("Update available", "Version 5 is ready to download. Android will ask you to confirm the installation.");
        // Declining the offer records version 5 as dismissed, the same key that the notice's
        // "Later" writes.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(5, updates.getInt(SERVER + ".dismissed", 0));

        // Fed the same release again, the consumer still shows an offer even though version 5 was
        // dismissed.
        result.accept(release);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        press(offer, AlertDialog.BUTTON_POSITIVE);
        // No network here: the download fails and is reported; the offer was recorded first and no APK is kept.
        waitFor(() -> "App update".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(offer.isShowing());
        // The highest offered version is stored even though the download failed, so it must be
        // written before the download starts.
        assertEquals(5, updates.getInt(SERVER + ".highest", 0));
        // After the failure, no file exists under the hash-named path that the provider would
        // serve.
        assertFalse(new File(activity.getCacheDir(), "verified-apks/" + release.sha256 + ".apk").exists());
    }

    @Test
    public void localApkIsVerifiedRecordedAndHandedToSystemInstaller() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] apk = apk("lib/" + ABI + "/libquavoro.so");
        UpdateNotice release = release(5, sha256Hex(apk), "https://downloads.example/quavoro-5.apk");
        // Writes the body into the verified-apks folder as a temporary "incoming-" file, checked
        // against the announced hash and length on the way.
        File incoming = download(activity, apk, release);
        // The installed app's signer must be set before verification, since the archive's signer
        // is compared against it.
        signers(activity, "release-key");
        archive(incoming, "org.quavoro.messenger", 5, "release-key");
        // verifyApkFile signals refusal by throwing IOException. Returning normally here means the
        // matching package, version, signer and libraries were all accepted.
        AppUpdater.verifyApkFile(activity, incoming, release);
        File verified = new File(incoming.getParentFile(), release.sha256 + ".apk");
        // Renamed to <sha256>.apk, the only name form the provider serves, as
        // providerServesVerifiedApksReadOnly checks.
        assertTrue(incoming.renameTo(verified));

        new UpdateInstallConsumer(activity, release, SERVER).accept(verified);
        assertShown("Update ready", "Version 5 was verified.");
        AlertDialog ready = ShadowAlertDialog.getLatestAlertDialog();
        // With no installer registered, the hand-off reports that it is unavailable and starts
        // nothing, as the null next-activity shows.
        press(ready, AlertDialog.BUTTON_POSITIVE);
        assertShown("App update", "The Android package installer is unavailable on this device.");
        assertNull(shadowOf(activity).getNextStartedActivity());

        Uri content = Uri.parse("content://org.quavoro.messenger.updates/" + release.sha256 + ".apk");
        // Registers a resolver entry for the ACTION_VIEW intent with this URI and the APK type,
        // flagged as a system app.
        installer(activity, content, "com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM);
        // The same ready dialog is pressed a second time, so its positive button must still work
        // after the first press failed.
        press(ready, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.packageinstaller", intent.getComponent().getPackageName());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(content, intent.getData());
        // The read grant, together with the ClipData item that carries the same URI, lets the
        // installer open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(intent.getData(), intent.getClipData().getItemAt(0).getUri());
        assertEquals(5, updates.getInt(SERVER + ".highest", 0));
        // Reading the handed-over URI through the app's own resolver returns the exact APK bytes,
        // so the provider maps the name to the renamed file.
        try (InputStream read = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(apk, read.readAllBytes());
        }
    }

    @Test
    public void verificationRefusesForeignOrStaleApks() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] apk = apk("lib/" + ABI + "/libquavoro.so");
        UpdateNotice release = release(5, sha256Hex(apk), "https://downloads.example/quavoro-5.apk");
        // The body must match the announced hash and length.
        expectRefusal("The update file failed its SHA-256 check.", () ->
                QrDecodeUtils.copyVerifiedUpdate(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), -1, sha256Hex(new byte[]{1})));
        expectRefusal("The update file is incomplete.", () ->
                QrDecodeUtils.copyVerifiedUpdate(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), apk.length + 1, release.sha256));
        expectRefusal("The update file size is invalid.", () ->
                QrDecodeUtils.copyVerifiedUpdate(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), 0, release.sha256));

        File incoming = download(activity, apk, release);
        signers(activity, "release-key");
        // No parser result has been registered for this path yet, so Android's package reading
        // yields nothing and verification refuses the file.
        expectRefusal("Android could not read this file as a signed APK.", () -> AppUpdater.verifyApkFile(activity, incoming, release));
        // Each archive() call replaces the parser result for the same path, so one file is tried
        // with a foreign signer, then version 4, then another package name.
        archive(incoming, "org.quavoro.messenger", 5, "someone-else");
        expectRefusal("The APK signature does not match the app installed on this phone.", () -> AppUpdater.verifyApkFile(activity, incoming, release));
        archive(incoming, "org.quavoro.messenger", 4, "release-key");
        expectRefusal("The APK package name or version does not match the update.", () -> AppUpdater.verifyApkFile(activity, incoming, release));
        archive(incoming, "org.example.other", 5, "release-key");
        expectRefusal("The APK package name or version does not match the update.", () -> AppUpdater.verifyApkFile(activity, incoming, release));
        byte[] mips = apk("lib/mips/libquavoro.so");
        File foreignLibs = download(activity, mips, release(5, sha256Hex(mips), release.url));
        archive(foreignLibs, "org.quavoro.messenger", 5, "release-key");
        expectRefusal("The libraries in this APK do not support your phone's processor.", () -> AppUpdater.verifyApkFile(activity, foreignLibs, release));

        // Replay and downgrade guard, and the installer hand-off's own rechecks.
        AppUpdater.recordVersion(activity, SERVER, release);
        // After version 5 is recorded with one hash, a second hash for the same version is
        // refused, and so is any lower version.
        expectRefusal("A different APK was offered for this same version.", () ->
                AppUpdater.recordVersion(activity, SERVER, release(5, sha256Hex(new byte[]{2}), release.url)));
        expectRefusal("The announced version is older than the last verified update.", () ->
                AppUpdater.recordVersion(activity, SERVER, release(4, release.sha256, release.url)));
        // The hand-off compares the server it is given with the one the update came from.
        expectRefusal("The account service changed. Please check again.", () ->
                AppUpdater.installUpdate(activity, "https://elsewhere.example", incoming, release));
        // Raising the installed version code to 5 makes the update no newer than the installed
        // app, and the hand-off refuses it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("org.quavoro.messenger").setLongVersionCode(5);
        expectRefusal("The APK or the installed version changed. Check again.", () ->
                AppUpdater.installUpdate(activity, SERVER, incoming, release));
    }

    @Test
    public void providerServesVerifiedApksReadOnly() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        String name = sha256Hex(new byte[]{7}) + ".apk";
        Uri uri = Uri.parse("content://org.quavoro.messenger.updates/" + name);
        // The name is a lowercase SHA-256 hex string plus ".apk", but no such file exists yet, so
        // opening it throws FileNotFoundException.
        expectFileNotFound(() -> resolver.openInputStream(uri)); // nothing verified yet
        File file = new File(activity.getCacheDir(), "verified-apks/" + name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{9, 8, 7});
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{9, 8, 7}, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The SIZE column reports the file's length, 3 bytes for the three bytes written
            // above.
            assertEquals(3, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // Opening for writing, in either mode, fails the same way as a missing file.
        expectFileNotFound(() -> resolver.openOutputStream(uri));
        expectFileNotFound(() -> resolver.openFileDescriptor(uri, "rw"));
        // Each name is refused with IllegalArgumentException: an uppercase hash, a name that is
        // not a hash, a folder prefix (Uri.encode keeps its "/"), and another extension.
        for (String other : new String[]{name.toUpperCase(), "x.apk", "verified-apks/" + name, name.replace(".apk", ".txt")}) {
            try {
                resolver.openInputStream(Uri.parse("content://org.quavoro.messenger.updates/" + Uri.encode(other, "/")));
                fail(other);
            } catch (IllegalArgumentException expected) {
                assertEquals("Invalid APK address.", expected.getMessage());
            }
        }
        // Insert, delete and update each throw UnsupportedOperationException. The file still
        // existing afterwards shows that the delete had no effect.
        for (Runnable write : new Runnable[]{() -> resolver.insert(uri, null), () -> resolver.delete(uri, null, null),
                () -> resolver.update(uri, null, null, null)}) {
            try {
                write.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
        assertTrue(file.exists());
    }

    /**
     * Unlike Runnable, this lets the lambdas throw checked exceptions such as IOException.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Only IOException is caught, so any other exception fails the test. The AssertionError from
     * fail() is not an IOException and passes through as well.
     */
    private static void expectRefusal(String message, Step step) throws Exception {
        try {
            step.run();
            fail(message);
        } catch (java.io.IOException refused) {
            assertEquals(message, refused.getMessage());
        }
    }

    /**
     * Catches FileNotFoundException only. Any other IOException, such as a generic I/O error,
     * propagates and fails the test.
     */
    private static void expectFileNotFound(Step step) throws Exception {
        try {
            step.run();
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click posts its work to the main looper. Idling runs that work before the caller
        // asserts on the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShown(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** Runs the main looper until the condition holds, for work the app does on its own threads. */
    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 1000 times, 10 ms apart, about ten seconds in all, idling the looper each
        // time so results posted from worker threads are delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checks after the loop, so a timeout fails here and not at a later, less clear
        // assertion.
        assertTrue(condition.getAsBoolean());
    }

    private static LinearLayout notice(MainActivity activity) {
        return (LinearLayout) activity.rootView.findViewWithTag("eser.apk.update.notice");
    }

    private static Button button(View root, String text) {
        // getText returns a CharSequence, so contentEquals compares it with the String. Only
        // touchable views are searched.
        for (View view : root.getTouchables()) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new AssertionError(text);
    }

    private static UpdateNotice release(int version, String sha256, String url) throws Exception {
        // Builds a notice from the same four JSON fields an announcement would carry, always
        // naming this runtime's ABI.
        return new UpdateNotice(new JSONObject().put("abi", ABI).put("url", url).put("sha256", sha256).put("version", version));
    }

    /** Copies the body into the verified-apks folder the way ApkDownloadTask does after its HTTPS request. */
    private static File download(MainActivity activity, byte[] body, UpdateNotice release) throws Exception {
        File dir = new File(activity.getCacheDir(), "verified-apks");
        dir.mkdirs();
        File incoming = File.createTempFile("incoming-", ".apk", dir);
        try (OutputStream out = new FileOutputStream(incoming)) {
            QrDecodeUtils.copyVerifiedUpdate(new ByteArrayInputStream(body), out, body.length, release.sha256);
        }
        return incoming;
    }

    private static byte[] apk(String library) throws Exception {
        // A minimal zip with a manifest entry and one library entry. Its signer, package and
        // version come only from archive(), never from these bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.putNextEntry(new ZipEntry(library));
            zip.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        return bytes.toByteArray();
    }

    private static SigningInfo signing(String signer) {
        SigningInfo info = new SigningInfo();
        // The signer string's bytes become the single signature, so two signings are equal exactly
        // when their strings are.
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer.getBytes())});
        return info;
    }

    private static void signers(MainActivity activity, String signer) {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("org.quavoro.messenger").signingInfo = signing(signer);
    }

    /** What Android's package parser reports for the file. */
    private static void archive(File file, String packageName, int version, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        info.signingInfo = signing(signer);
        // The parser result is keyed by file path, so it still applies while the file keeps that
        // path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
    }

    private static void installer(MainActivity activity, Uri content, String packageName, int flags) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".InstallStart";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.flags = flags;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.android.package-archive");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Resolution succeeds only for an intent that matches this action, URI and type, which is
        // why the content URI must equal the one the hand-off builds.
        packages.addResolveInfoForIntent(view, info);
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, for example 0x0a becomes "0a", giving the
        // 64-character form that release names and file names use.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
