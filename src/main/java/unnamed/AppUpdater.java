/*
 * Checks a signed update manifest from the account service, picks the best release for this phone,
 * verifies a downloaded APK and hands it to the system installer, and shows an in-app notice for
 * pending updates. fetchLatestRelease verifies the manifest with the server key and selects a
 * release, and recordVersion stores the highest verified version with its ABI and hash.
 * verifyApkFile and installUpdate then check the file against that selection before the installer
 * is launched. All state lives in the "apk-update" preferences under keys prefixed with the
 * normalized server URL, which updateNoticeView and startBackgroundCheck read to decide what to
 * show and when to check again. The class also holds shared helpers for safety numbers, signed
 * tickets, server URLs and Turkish or English text.
 */
package unnamed;

import static unnamed.Errors.throwChecked;
import static unnamed.Errors.throwUnchecked;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.common.BuildConfig;
import org.quavoro.messenger.MainActivity;

public abstract class AppUpdater {
    /**
     * App identifier used in the update endpoint path; it must also match the manifest's "app"
     * field and every release's "app" field.
     */
    private static final String UPDATE_APP = "android_messenger";

    private static final String DEFAULT_SERVER = BuildConfig.SERVER_URL;

    /**
     * Overrides the device locale in isEnglish when set; volatile so a value set on one thread is
     * seen by the background check and task threads.
     */
    public static volatile String forcedLanguage = null;

    /**
     * Sets both how long a completed check suppresses automatic checks and how long a stored
     * "available" version stays eligible for the notice.
     */
    private static final int AUTOMATIC_INTERVAL_SECONDS = 60 * 60;

    /**
     * Minimum gap between automatic attempts, so a failing server is not contacted on every start.
     */
    private static final int AUTOMATIC_RETRY_SECONDS = 5 * 60;

    /**
     * Manifests listing more releases than this are rejected outright rather than truncated.
     */
    private static final int MAX_ACCEPTED_RELEASE_COUNT = 5;

    public static final String[] emojis = new String[]{
            "\uD83C\uDF4E", "\uD83D\uDEB2", "\uD83D\uDC2C", "\uD83C\uDF35",
            "\uD83C\uDF88", "\uD83E\uDD8A", "\uD83C\uDF19", "\uD83C\uDF40",
            "\u2693", "\uD83C\uDFB8", "\uD83D\uDC22", "\uD83C\uDF49",
            "\uD83C\uDF3B", "\uD83D\uDE80", "\uD83E\uDDED", "\uD83D\uDC1D"
    };

    /**
     * Entry point for a user-started check: the server URL is normalized first, then ContactAction
     * runs on a background thread behind a cancellable progress dialog and MultiResultConsumer
     * receives the outcome.
     */
    public static void checkForUpdates(Activity activity) {
        final String server;
        try {
            server = normalizeServerUrl(DEFAULT_SERVER);
        } catch (IllegalArgumentException exception) {
            showUpdateDialog(
                    activity,
                    localized(
                            "Hesap hizmeti adresi geçersiz.",
                            "Invalid account service address."));
            return;
        }
        runWithCancelDialog(
                activity,
                localized(
                        "Güncellemeler denetleniyor…",
                        "Checking for updates…"),
                new ContactAction(activity, server, 4),
                new MultiResultConsumer(activity, server, 2));
    }

    public static byte[] pairDigest(String firstPublicKey, String secondPublicKey)
            throws NoSuchAlgorithmException {
        // Sorting the public-key pair gives both peers the same order without
        // needing to know which one is the sender.
        String first = firstPublicKey.compareTo(secondPublicKey) <= 0
                ? firstPublicKey
                : secondPublicKey;
        String second = firstPublicKey.compareTo(secondPublicKey) <= 0
                ? secondPublicKey
                : firstPublicKey;
        // The fixed prefix makes this digest differ from a plain SHA-256 of the same keys, and the
        // newline between keys keeps their boundary unambiguous as long as keys contain no
        // newline.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("selam-safety-v1\n".getBytes(StandardCharsets.UTF_8));
        digest.update(first.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) '\n');
        digest.update(second.getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }

    /**
     * Turns the 32-byte pair digest into 12 five-digit groups laid out as three lines of four,
     * identical for both peers because pairDigest sorts the keys.
     */
    public static String safetyNumber(String firstPublicKey, String secondPublicKey)
            throws NoSuchAlgorithmException {
        byte[] hash = pairDigest(firstPublicKey, secondPublicKey);
        StringBuilder result = new StringBuilder();
        // Twelve groups read 60 bytes, more than the 32 the digest holds, so indices wrap: group 7
        // reads bytes 35 to 39, which modulo 32 are bytes 3 to 7, and the later groups reuse early
        // bytes.
        for (int group = 0; group < 12; group++) {
            long value = 0L;
            for (int offset = 0; offset < 5; offset++) {
                // Five bytes are packed big-endian into a 40-bit value, which fits a long without
                // overflow; the mask stops sign extension of negative bytes.
                value =
                        (value << 8)
                                | ((int) hash[(group * 5 + offset) % hash.length] & 0xFF);
            }
            // Only the low five decimal digits are kept, zero-padded, so every group is exactly
            // five characters; Locale.ROOT keeps ASCII digits on any device locale.
            result.append(String.format(
                    Locale.ROOT,
                    "%05d",
                    value % 100000L));
            // A newline follows groups 3 and 7, a space follows the others, and nothing follows
            // the last group.
            if (group < 11) {
                result.append(group % 4 == 3 ? "\n" : " ");
            }
        }
        return result.toString();
    }

    /**
     * Stores the version the user chose to postpone; updateNoticeView keeps the notice hidden
     * until a version above this one is available.
     */
    public static void dismissUpdate(Activity activity, String server, int version) {
        activity.getSharedPreferences("apk-update", Context.MODE_PRIVATE)
                .edit()
                .putInt(server.concat(".dismissed"), version)
                .apply();
        updateNoticeView(activity, server);
    }

    /**
     * Verifies a ticket of the form base64url(payload).base64url(signature) as SHA256withRSA over
     * the raw payload bytes, using a standard-Base64 X.509 public key, and parses the payload as
     * JSON only after the signature checks out.
     */
    public static JSONObject verifySignedTicket(
            int maxTicketLength,
            String publicKey,
            String ticket) {
        try {
            // Length limits bound the decoding and key-parsing work before anything is decoded.
            if (ticket.length() > maxTicketLength || publicKey.length() > 4096) {
                throw new Exception(localized("Geçersiz bilet.", "Invalid access pass."));
            }
            // The -1 limit keeps trailing empty parts, so a ticket like "a.b." splits into three
            // parts and is rejected instead of losing the extra dot.
            String[] parts = ticket.split("\\.", -1);
            if (parts.length != 2) {
                throw new Exception(localized(
                        "Geçersiz bilet biçimi.",
                        "Invalid access pass format."));
            }
            byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[0]);
            PublicKey verificationKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(verificationKey);
            verifier.update(payloadBytes);
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) {
                throw new Exception(localized(
                        "Bilet imzası geçersiz.",
                        "The access pass signature is invalid."));
            }
            return new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Fetches and checks the signed update manifest, picks the best release for this phone and
     * records it; returns null when no release matches a supported ABI. The server key is verified
     * before the manifest is requested, and recordVersion runs before the "checked" and
     * "available" preferences are written, so a release it rejects never reaches the notice.
     */
    public static UpdateNotice fetchLatestRelease(
            Context context,
            String server,
            CancellationSignal cancellation)
            throws PackageManager.NameNotFoundException,
            IOException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            JSONException {
        JSONObject serverKey = LicenseManager.fetchVerifiedServerKey(
                context,
                server,
                null);
        String publicKey = serverKey.getString("key");
        // Last cancellation point before the update request; after this the call runs to
        // completion.
        cancellation.throwIfCanceled();
        JSONObject response = LicenseManager.postJson(
                server,
                "/v1/control/update/" + UPDATE_APP,
                null,
                "",
                null);
        // The time is taken after the response arrives and serves both to validate the ticket
        // window and as the stored check time.
        long now = System.currentTimeMillis() / 1000L;
        String packageName = context.getPackageName();
        JSONObject ticket = verifySignedTicket(
                32_768,
                publicKey,
                response.getString("manifest"));
        long issuedAt = ticket.getLong("iat");
        long expiresAt = ticket.getLong("exp");
        // The manifest must be this app's version-1 update notice, issued at most 60 seconds in
        // the future to allow for clock skew, not yet expired, and valid for at most one hour; iat
        // 1000 with exp 4700 fails because the span is 3700 seconds.
        if (!"android-update".equals(ticket.getString("kind"))
                || ticket.getInt("v") != 1
                || !UPDATE_APP.equals(ticket.getString("app"))
                || !packageName.equals(ticket.getString("package"))
                || issuedAt < 0
                || issuedAt > now + 60
                || expiresAt <= now
                || expiresAt <= issuedAt
                || expiresAt - issuedAt > 3600) {
            throwChecked(localized(
                    "Bu uygulama için güncel ve imzalı bir sürüm bildirimi gerekiyor.",
                    "This app requires a current, signed update notice."));
            return null;
        }
        UpdateNotice selected = null;
        int bestRank = Integer.MAX_VALUE;
        List<String> supported = Arrays.asList(Build.SUPPORTED_ABIS);
        JSONArray releases = ticket.getJSONArray("releases");
        if (releases.length() > MAX_ACCEPTED_RELEASE_COUNT) {
            throwChecked(localized(
                    "Sürüm listesi geçersiz.",
                    "Invalid version list."));
            return null;
        }
        // Each ABI may appear once; a duplicate makes seenAbis.add return false and rejects the
        // whole manifest.
        HashSet<String> seenAbis = new HashSet<>();
        for (int index = 0; index < releases.length(); index++) {
            JSONObject item = releases.getJSONObject(index);
            UpdateNotice candidate = new UpdateNotice(item);
            if (!UPDATE_APP.equals(item.getString("app"))
                    || !packageName.equals(item.getString("package"))
                    || !seenAbis.add(candidate.abi)) {
                throwChecked(localized(
                        "Güncelleme kanalındaki uygulama bilgileri eşleşmiyor.",
                        "The app details do not match this update channel."));
                return null;
            }
            // Universal packages rank after every ABI this phone supports.
            int rank = "universal".equals(candidate.abi)
                    ? supported.size()
                    : supported.indexOf(candidate.abi);
            if (rank < 0) {
                // Skip packages built for an ABI this phone does not support.
                continue;
            }
            // A newer version always wins and rank only breaks ties: with supported ABIs
            // [arm64-v8a, armeabi-v7a], version 10 for armeabi-v7a (rank 1) beats version 10
            // universal (rank 2), but version 11 universal beats both.
            if (selected == null
                    || candidate.version > selected.version
                    || (candidate.version == selected.version && rank < bestRank)) {
                selected = candidate;
                bestRank = rank;
            }
        }
        // Only the server URL fixed by this APK build can establish release
        // freshness.
        boolean productionServer = server.equals(
                normalizeServerUrl(DEFAULT_SERVER));
        // A server that differs from the normalized built-in one gets no recorded state, and the
        // call ends in throwChecked asking the user to check again.
        if (productionServer) {
            recordVersion(
                    context,
                    server,
                    selected);
            // With no suitable release "available" is written as 0, replacing any higher value
            // left by an earlier check.
            context.getSharedPreferences("apk-update", Context.MODE_PRIVATE)
                    .edit()
                    .putLong(server + ".checked", now)
                    .putInt(
                            server + ".available",
                            selected == null ? 0 : selected.version)
                    .apply();
            return selected;
        }
        throwChecked(localized(
                "Hesap hizmeti değişti. Güncellemeyi yeniden denetleyin.",
                "The account service changed. Check for updates again."));
        return null;
    }

    /**
     * Checks a downloaded APK against the selected release and the installed app: same package
     * name, exactly the announced version and newer than the installed one, an identical signer
     * set, and native libraries that fit the selected ABI. It throws on the first mismatch and
     * returns normally only when every check passes.
     */
    public static void verifyApkFile(
            Context context,
            File file,
            UpdateNotice config) throws PackageManager.NameNotFoundException,
            IOException {
        PackageManager packageManager = context.getPackageManager();
        // The package name plus the same release signing key identify the app.
        PackageInfo current = packageManager.getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo candidate = packageManager.getPackageArchiveInfo(
                file.getPath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        // getPackageArchiveInfo returns null for files Android cannot parse as a package.
        if (candidate == null) {
            throwChecked(localized(
                    "Android, dosyayı imzalı bir APK olarak okuyamadı.",
                    "Android could not read this file as a signed APK."));
            return;
        }
        String installedPackage = current.packageName;
        long targetVersion = config.version;
        long installedVersion = current.getLongVersionCode();
        String archivePackage = candidate.packageName;
        long archiveVersion = candidate.getLongVersionCode();
        HashSet<String> installedSigners = getSignerCertificates(current);
        HashSet<String> archiveSigners = getSignerCertificates(candidate);
        // Requiring the archive version to be strictly above the installed one rejects reinstalls
        // and downgrades even when the manifest announces them.
        if (!installedPackage.equals(archivePackage)
                || targetVersion != archiveVersion
                || targetVersion <= installedVersion) {
            throwChecked(localized(
                    "APK uygulama adı veya sürümü bu güncellemeyle eşleşmiyor.",
                    "The APK package name or version does not match the update."));
            return;
        }
        // An empty installed set is refused so that two empty sets, from missing signing info,
        // never count as a match.
        if (installedSigners.isEmpty() || !installedSigners.equals(archiveSigners)) {
            throwChecked(localized(
                    "APK imzası telefondaki uygulamanın imzasıyla eşleşmiyor.",
                    "The APK signature does not match the app installed on this phone."));
            return;
        }
        String selectedAbi = config.abi;
        HashSet<String> supported = new HashSet<>(
                Arrays.asList(Build.SUPPORTED_ABIS));
        // "universal" passes without a processor check; any other ABI must be one the device
        // lists.
        if (!"universal".equals(selectedAbi)
                && !supported.contains(selectedAbi)) {
            throwChecked(localized(
                    "Güncelleme bu telefonun işlemcisiyle uyumlu değil.",
                    "This update does not support your phone's processor."));
            return;
        }
        // If the APK ships native libraries, at least one of them must be for
        // the selected ABI.
        boolean libraryFound = false;
        boolean libraryForSelectedAbiFound = false;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    // Entries outside the lib/<abi>/<file> layout are not
                    // normal native libraries and are ignored.
                    String[] parts = name.split("/", -1);
                    // For "lib/arm64-v8a/libx.so" the split gives [lib, arm64-v8a, libx.so]; a
                    // nested "lib/arm64-v8a/sub/libx.so" gives four parts and is skipped.
                    if (parts.length != 3) continue;
                    libraryFound = true;
                    // A universal APK passes if it carries libraries for any ABI the device
                    // supports; otherwise the libraries must be for the selected ABI itself.
                    if (supported.contains(parts[1])
                            && ("universal".equals(selectedAbi)
                                    || selectedAbi.equals(parts[1]))) {
                        libraryForSelectedAbiFound = true;
                    }
                }
            }
        }
        // An APK with no libraries in that layout passes this check.
        if (libraryFound && !libraryForSelectedAbiFound) {
            throwChecked(localized(
                    "APK içindeki kütüphaneler bu telefonun işlemcisiyle uyumlu değil.",
                    "The libraries in this APK do not support your phone's processor."));
        }
    }

    /**
     * Collects the Base64 encoding of each current APK signer's certificate bytes, with no digest
     * applied. The set is empty when signing info or signers are absent, which verifyApkFile
     * treats as a failure for the installed app.
     */
    public static HashSet<String> getSignerCertificates(PackageInfo packageInfo) {
        HashSet<String> result = new HashSet<>();
        SigningInfo signingInfo = packageInfo.signingInfo;
        if (signingInfo == null) return result;
        android.content.pm.Signature[] signers = signingInfo.getApkContentsSigners();
        if (signers == null) return result;
        for (android.content.pm.Signature signer : signers) {
            result.add(
                    Base64.getEncoder().encodeToString(signer.toByteArray()));
        }
        return result;
    }

    /**
     * Starts an automatic check on a background thread at most once per retry window and once per
     * check interval, showing any stored notice first; an invalid built-in server address ends it
     * silently.
     */
    public static void startBackgroundCheck(MainActivity activity) {
        final String server;
        try {
            server = normalizeServerUrl(DEFAULT_SERVER);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Show any stored update right away, before contacting the server.
        updateNoticeView(activity, server);
        long now = System.currentTimeMillis() / 1000L;
        SharedPreferences preferences = activity.getSharedPreferences(
                "apk-update",
                Context.MODE_PRIVATE);
        // The lock covers reading both timestamps and writing the attempt time, so concurrent
        // calls cannot both pass the window test and start two threads; recordVersion holds the
        // same monitor.
        synchronized (AppUpdater.class) {
            if (QrDecodeUtils.isWithinWindow(
                            now,
                            preferences.getLong(server + ".attempt", 0L),
                            AUTOMATIC_RETRY_SECONDS)
                    || QrDecodeUtils.isWithinWindow(
                            now,
                            preferences.getLong(server + ".checked", 0L),
                            AUTOMATIC_INTERVAL_SECONDS)) return;
            // The attempt is stamped before the thread starts, so a check that fails or hangs
            // still delays the next automatic try by AUTOMATIC_RETRY_SECONDS.
            preferences.edit().putLong(server + ".attempt", now).apply();
        }
        new Thread(
                new MainTask(activity, server, 3),
                "eser-update-notice")
                .start();
    }

    /**
     * Hands a verified APK to the system package installer through a content URI with a read
     * grant. The server check and recordVersion run again first, so the release is compared
     * against whatever versions were recorded after it was selected.
     */
    public static void installUpdate(
            Activity activity,
            String server,
            File file,
            UpdateNotice config) throws PackageManager.NameNotFoundException,
            IOException {
        if (!server.equals(normalizeServerUrl(DEFAULT_SERVER))) {
            throwChecked(localized(
                    "Hesap hizmeti değişti. Yeniden denetleyin.",
                    "The account service changed. Please check again."));
            return;
        }
        recordVersion(activity, server, config);
        // The file must still exist and the target must still be above the installed version;
        // installing version 15 over an installed 15 is refused.
        if (!file.isFile()
                || LicenseManager.getVersionCode(activity) >= config.version) {
            throwChecked(localized(
                    "APK veya yüklü sürüm değişti. Yeniden denetleyin.",
                    "The APK or the installed version changed. Check again."));
            return;
        }
        // The URI carries only the file name under this package's ".updates" authority, so the
        // content provider serving it has to map that name back to the downloaded file.
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(activity.getPackageName() + ".updates")
                .appendPath(file.getName())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Attaching the URI as ClipData as well lets the read-grant flag apply to it when the
        // intent is delivered.
        intent.setClipData(ClipData.newRawUri("APK", uri));
        // Only a system installer may receive the APK.
        List<ResolveInfo> installers = activity.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY);
        if (installers.isEmpty()) {
            throwChecked(localized(
                    "Android paket yükleyicisi bu cihazda kullanılamıyor.",
                    "The Android package installer is unavailable on this device."));
            return;
        }
        // Naming the first system installer explicitly keeps the intent from resolving to a
        // non-system activity at launch.
        intent.setClassName(
                installers.get(0).activityInfo.packageName,
                installers.get(0).activityInfo.name);
        activity.startActivity(intent);
    }

    /**
     * Keeps a per-server record of the highest verified version with its ABI and APK hash. It
     * rejects a different hash for the same version and ABI, and an offer below the recorded
     * highest while that version is not yet installed.
     */
    public static synchronized void recordVersion(
            Context context,
            String server,
            UpdateNotice config) throws PackageManager.NameNotFoundException,
            IOException {
        SharedPreferences preferences = context.getSharedPreferences(
                "apk-update",
                Context.MODE_PRIVATE);
        int highest = preferences.getInt(server.concat(".highest"), 0);
        if (config != null && config.version >= highest) {
            // The same version and ABI must always come with the same APK hash.
            if (config.version == highest
                    && config.abi.equals(preferences.getString(server.concat(".abi"), ""))
                    && !config.sha256.equals(preferences.getString(server.concat(".sha256"), ""))) {
                throw new IOException(localized(
                        "Aynı sürüm için değişmiş bir APK bildirildi.",
                        "A different APK was offered for this same version."));
            }
            // commit rather than apply writes synchronously and reports failure, so the record is
            // known to be saved before the caller goes on.
            if (!preferences.edit()
                    .putInt(server.concat(".highest"), config.version)
                    .putString(server.concat(".abi"), config.abi)
                    .putString(server.concat(".sha256"), config.sha256)
                    .commit()) {
                throw new IOException(localized(
                        "Sürüm kaydı saklanamadı.",
                        "Could not save the version information."));
            }
            return;
        }
        // Reached for a null or older config: with highest 12 and installed 11, an offer of 11
        // throws; once 12 is installed, the same offer passes.
        if (highest > LicenseManager.getVersionCode(context)) {
            throw new IOException(localized(
                    "Daha önce doğrulanan sürümden eski bir bildirim alındı.",
                    "The announced version is older than the last verified update."));
        }
    }

    /**
     * Rebuilds the update notice inside the view tagged "eser.apk.update.notice" from stored
     * preferences only, without network access. The view is cleared and hidden first, so it ends
     * hidden whenever any condition fails.
     */
    public static void updateNoticeView(Activity activity, String server) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout notice = (LinearLayout) activity.getWindow()
                .getDecorView()
                .findViewWithTag("eser.apk.update.notice");
        if (notice == null) return;
        notice.removeAllViews();
        notice.setVisibility(View.GONE);
        try {
            if (!normalizeServerUrl(DEFAULT_SERVER).equals(server)) return;
            SharedPreferences preferences = activity.getSharedPreferences(
                    "apk-update",
                    Context.MODE_PRIVATE);
            int available = preferences.getInt(server.concat(".available"), 0);
            int installed = LicenseManager.getVersionCode(activity);
            int dismissed = preferences.getInt(server.concat(".dismissed"), 0);
            long checked = preferences.getLong(server.concat(".checked"), 0L);
            long now = System.currentTimeMillis() / 1000L;
            // Example: available 14, installed 13 and dismissed 14 keep it hidden until a check
            // records 15; a last check older than one hour also hides it.
            if (available > installed
                    && available > dismissed
                    && QrDecodeUtils.isWithinWindow(now, checked, AUTOMATIC_INTERVAL_SECONDS)) {
                Button open = new Button(activity);
                open.setAllCaps(false);
                open.setText(String.format(
                        localized(
                                "Sürüm %d güncellemesini aç",
                                "View update to version %d"),
                        available));
                open.setOnClickListener(new LanguageDialogListener(activity, 1));
                notice.addView(open);
                Button later = new Button(activity);
                later.setAllCaps(false);
                later.setText(localized("Daha sonra", "Later"));
                later.setOnClickListener(new ViewActionListener(activity, server, available));
                notice.addView(later);
                notice.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
            // The notice is optional; any failure leaves it hidden.
        }
    }

    /**
     * Shows a message with a single Close button that only dismisses the dialog.
     */
    public static void showUpdateDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(localized("Uygulama güncellemesi", "App update"))
                .setMessage(message)
                .setPositiveButton(localized("Kapat", "Close"), null)
                .show();
    }

    /**
     * One CancellationSignal is shared by the Cancel button, the dialog's cancel listener and the
     * worker thread, so either way of dismissing the dialog signals the running task. The dialog
     * is shown before the thread starts, and the runner receives it along with the consumer for
     * the result.
     */
    public static void runWithCancelDialog(
            Activity activity,
            String message,
            CancellableOperation task,
            Consumer consumer) {
        CancellationSignal cancellation = new CancellationSignal();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(
                        localized("Vazgeç", "Cancel"),
                        new ActionClickListener(5, cancellation))
                .create();
        dialog.setOnCancelListener(new CancelActionListener(1, cancellation));
        dialog.show();
        new Thread(
                new TaskRunnable(task, cancellation, activity, dialog, consumer),
                "eser-apk-update")
                .start();
    }

    /**
     * Chooses the text through isEnglish at call time, so a change to forcedLanguage affects later
     * calls.
     */
    public static String localized(String turkish, String english) {
        return isEnglish() ? english : turkish;
    }

    /**
     * Returns Turkish text unchanged unless English is active. A null message becomes empty, and
     * the account-created prefix is translated apart from the rest, which goes through
     * QrDecodeUtils.translateMessage with the resource id.
     */
    public static String translateMessage(int resource, String turkish) {
        if (!isEnglish()) return turkish;
        String source = turkish == null ? "" : turkish;
        if (source.startsWith("Hesabınız oluşturuldu. ")) {
            return "Your account has been created. "
                    .concat(QrDecodeUtils.translateMessage(resource, source.substring(
                            "Hesabınız oluşturuldu. ".length())));
        }
        return QrDecodeUtils.translateMessage(resource, source);
    }

    public static String normalizeServerUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "http://127.0.0.1:8765";
        }
        final URI address;
        try {
            address = new URI(value.trim());
        } catch (Exception ignored) {
            throwUnchecked(localized(
                    "Sunucu adresi geçersiz.",
                    "Invalid server address."));
            return null;
        }
        String scheme = address.getScheme() == null
                ? ""
                : address.getScheme().toLowerCase(Locale.ROOT);
        String host = address.getHost();
        // Only a bare origin is accepted: user info, a query, a fragment or any path other than
        // "/" is refused.
        if (host == null
                || host.isEmpty()
                || address.getUserInfo() != null
                || address.getQuery() != null
                || address.getFragment() != null
                || address.getPath() != null
                        && !address.getPath().isEmpty()
                        && !address.getPath().equals("/")) {
            throwUnchecked(localized(
                    "Sunucu adresi https://alanadi[:port] biçiminde olmalı.",
                    "Enter the server address as https://hostname[:port]."));
            return null;
        }
        boolean loopback = "127.0.0.1".equals(host)
                || "localhost".equalsIgnoreCase(host);
        if ("https".equals(scheme)) {
            return "https://" + address.getRawAuthority();
        }
        // Plain HTTP is allowed only for loopback hosts; any other scheme or host fails below.
        if ("http".equals(scheme) && loopback) {
            return "http://" + address.getRawAuthority();
        }
        throwUnchecked(localized(
                "Güvenlik için yalnızca HTTPS sunucu (veya USB/yerel 127.0.0.1) kullanılabilir.",
                "Use an HTTPS server address, or 127.0.0.1 for a local USB connection."));
        return null;
    }

    /**
     * A forced language wins, where "en" means English and any other value means Turkish; without
     * one, any device language other than "tr" gives English.
     */
    public static boolean isEnglish() {
        String language = forcedLanguage;
        return language == null
                ? !"tr".equals(Locale.getDefault().getLanguage())
                : "en".equals(language);
    }

    /**
     * The interface language in effect, "en" or "tr" as isEnglish decides it. MailService keeps the
     * value its notification was built with, and MainActivity compares the two with != , which
     * works because both come from these two literals.
     */
    public static String currentLanguage() {
        return isEnglish() ? "en" : "tr";
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
