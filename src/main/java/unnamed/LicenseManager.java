/*
 * Keeps a signed access pass ("lease") for the messenger against one fixed account server. It
 * signs in or registers over JSON HTTP, pins the server's RSA key by its SHA-256 digest, requests
 * a lease ticket (adding a device proof when the server asks for one), verifies the ticket's
 * claims, and stores it with an encrypted bearer in a private SharedPreferences file; it also
 * builds the Android dialogs that drive these steps. The shared state is that prefs file ("key",
 * "sub", "ticket", "bearer_enc", the denial fields and the clock anchors) plus the static fields
 * below. Writers take the class lock and recheck the stored account before committing, so a
 * sign-in or renewal that raced an account change is refused. Network work runs on a single-thread
 * executor while dialogs run on the UI thread, and checked exceptions travel unchecked through
 * sneakyThrow.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.common.DeviceProof;
import org.quavoro.messenger.MainActivity;

/**
 * Holds only static members, so callers use the class itself and never an instance; every
 * synchronized static method here shares one lock with the synchronized (LicenseManager.class)
 * blocks.
 */
public abstract class LicenseManager {
    /**
     * Seconds, not milliseconds: refreshAccessIfDue compares it against differences of
     * nowSeconds() values.
     */
    private static final long RETRY_WINDOW = 300;
    /**
     * Used only for the three POST routes listed in postJson; every other request gets a 7000 ms
     * read timeout.
     */
    private static final int AUTH_READ_TIMEOUT_MS = 21000;
    private static final String SERVER_URL = "https://accounts.example";
    /**
     * Cleared together with activeActivity by clearActiveActivity when the tracked activity is the
     * one leaving.
     */
    public static MultiResultConsumer callback;
    /**
     * One worker thread, so background refreshes and account checks run one at a time in
     * submission order and never overlap each other.
     */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public static final Object lock = new Object();
    /**
     * Weak keys: showAccessGate maps an activity to the account id shown when the denial reason is
     * "subscription_required", and the entry disappears once the activity is collected.
     */
    public static final WeakHashMap activityTickets = new WeakHashMap<>();
    /**
     * Maps an activity to a WeakReference of its license-key dialog, so neither the activity nor
     * the dialog is kept alive by this map.
     */
    public static final WeakHashMap licenseDialogs = new WeakHashMap<>();
    /**
     * Starts empty; clearActiveActivity only clears it when the caller is the activity it
     * currently holds.
     */
    public static WeakReference activeActivity = new WeakReference<>(null);

    /**
     * Throttled background renewal: it returns without work when a try happened in the last
     * RETRY_WINDOW seconds, when the base is not the hosted server, or when no account or bearer
     * is stored. Otherwise it stamps "lastTry" and hands the subject and bearer to a ContextTask
     * (mode 2) on the executor. Being synchronized, two callers cannot both pass the window check
     * before the stamp is written.
     */
    public static synchronized void refreshAccessIfDue(Context appContext) {
        // The application context is passed to the background task, so the queued work does not
        // hold on to an activity.
        Context context = appContext.getApplicationContext();
        SharedPreferences prefs = getPrefs(context, "android_messenger");
        int level = BuildMode.level;
        synchronized (BuildMode.class) {
        }
        long now = nowSeconds();
        long lastTry = prefs.getLong("lastTry", 0);
        // Example: lastTry 1000 and now 1200 give 200 < 300, so it returns; at now 1300 it
        // proceeds. If the stored lastTry is later than now (clock moved back), the first test
        // fails and the refresh proceeds instead of waiting.
        if (lastTry <= now && now - lastTry < RETRY_WINDOW) {
            return;
        }
        if (!isHostedServer(context)
                || prefs.getString("sub", "").isEmpty()) {
            return;
        }
        String bearer = BearerStore.readBearer(prefs);
        if (bearer.isEmpty()) {
            return;
        }
        // Stamped before the task is queued, so a failing renewal still waits a full window before
        // the next try; apply() writes asynchronously but the in-memory prefs already show the new
        // value.
        prefs.edit().putLong("lastTry", now).apply();
        String sub = prefs.getString("sub", "");
        executor.execute(new ContextTask(context, sub, bearer, 2));
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, reads at most 32768 bytes, and
     * returns the parsed object on HTTP 200. Any other status becomes a CodedException carrying the
     * status, the server's "error" text (or a localized default) and its "reason". All failures
     * leave through sneakyThrow, so callers can catch CodedException and IOException even though no
     * throws clause lists them.
     */
    public static JSONObject postJson(String base, String route,
                                      JSONObject body, String bearer,
                                      String clientApp) {
        try {
            String normalized;
            try {
                normalized = AppUpdater.normalizeServerUrl(base);
            } catch (IllegalArgumentException e) {
                // Turning the IllegalArgumentException into a plain Exception means describeError
                // shows its generic sign-in message instead of the argument text.
                throw new Exception(e.getMessage());
            }
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(normalized + route)
                            .openConnection();
            try {
                // With redirects off, a 3xx reply comes back as a non-200 status and becomes an
                // CodedException, so the Authorization header is never sent on to a redirect target.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                // Example: POST to "/v1/control/lease" waits up to 21000 ms for data; the GET to
                // "/v1/control/key" (body null) waits 7000 ms even though no route check is
                // reached.
                connection.setReadTimeout(
                        body != null && ("/v1/register/email-code"
                                .equals(route)
                                || "/v1/control/whop".equals(route)
                                || "/v1/control/lease".equals(route))
                                ? AUTH_READ_TIMEOUT_MS : 7000);
                connection.setUseCaches(false);
                // Only relayDiagnostics passes a client app; the sign-in, key and lease calls pass
                // null and send no such header.
                if (clientApp != null) {
                    connection.setRequestProperty("X-Selam-App", clientApp);
                }
                // bearer must not be null here; the empty string is how callers ask for an
                // unauthenticated request.
                if (!bearer.isEmpty()) {
                    connection.setRequestProperty(
                            "Authorization", "Bearer " + bearer);
                }
                // Without this block the connection keeps its default GET method and sends no
                // body.
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString()
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // The error stream can be null (for example when the server sent no body), which
                // the null check below turns into an empty response.
                InputStream source = status == 200
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                byte[] bytes;
                try (InputStream input = source) {
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    if (input != null) {
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The limit is checked before each write, so e.g. 31000 bytes already
                            // read plus a 2048-byte chunk throws even though the whole body might
                            // be slightly smaller than the sum suggests.
                            if (output.size() + count > 32768) {
                                throw new Exception(
                                        AppUpdater.localized(
                                                "Yanıt boyutu aşıldı.",
                                                "The server response "
                                                        + "exceeded the size limit."));
                            }
                            output.write(buffer, 0, count);
                        }
                    }
                    bytes = output.toByteArray();
                }
                // An empty body parses as an empty object, so a bodiless error still yields an
                // CodedException with the localized default message and an empty reason.
                JSONObject response = bytes.length == 0
                        ? new JSONObject()
                        : new JSONObject(new String(bytes, "UTF-8"));
                if (status != 200) {
                    throw new CodedException(
                            status,
                            response.optString("error",
                                    AppUpdater.localized(
                                            "Hizmet isteği reddetti.",
                                            "The service rejected the "
                                                    + "request.")),
                            response.optString("reason", ""));
                }
                return response;
            } finally {
                // Runs on every path, including the size-limit and CodedException throws above.
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception type unchanged, which is why requestLease needs its
            // dummy throw to catch CodedException.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the stored subject only while the stored base is the hosted server; otherwise the
     * empty string, which callers treat as no account.
     */
    public static String getAccountId(Context context) {
        return isHostedServer(context)
                ? getPrefs(context, "android_messenger")
                        .getString("sub", "")
                : "";
    }

    /**
     * Completes a sign-in under the class lock: it rechecks that the account seen when the form
     * opened is still stored, verifies the lease ticket through editAccessPass before anything is
     * written, drops any pending email-code registration, and saves base and encrypted bearer in
     * one commit. An invalid ticket or a failed commit throws and leaves the earlier account in
     * place.
     */
    public static void saveSignIn(Context context, String base,
                                  String previousIssuer,
                                  String previousSubject,
                                  String selectedIssuer,
                                  String account, String bearer,
                                  JSONObject lease) throws JSONException {
        synchronized (LicenseManager.class) {
            checkAccountUnchanged(context, base, previousIssuer,
                    previousSubject);
            SharedPreferences.Editor edit = editAccessPass(context, account,
                    selectedIssuer, lease.getString("ticket"));
            // commit() rather than apply() so a failed write is detected and reported; the legacy
            // plain "bearer" entry is removed so only the encrypted form remains.
            if (!edit.remove("otpOrigin").remove("otpEmail")
                    .remove("otpNickname").remove("otpUntil")
                    .putString("base", base)
                    .putString("bearer_enc",
                            BearerStore.encryptBearer(bearer))
                    .remove("bearer")
                    .commit()) {
                throw new IllegalStateException(AppUpdater.localized(
                        "Giriş bu cihaza kaydedilemedi.",
                        "Could not save your sign-in on this device."));
            }
        }
    }

    public static ScrollView wrapInScrollView(Activity activity,
                                              LinearLayout layout) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }

    /**
     * The field starts with the normalized fixed server URL; the neutral button and the Save
     * button are handled by ActionClickListener and DialogActionListener, which receive the
     * activity (and the field for Save).
     */
    public static void showServerAddressDialog(Activity activity) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(AppUpdater.normalizeServerUrl(SERVER_URL));
        input.setHint(AppUpdater.localized(
                "https://sunucu.ornek.com",
                "https://server.example.com"));
        new AlertDialog.Builder(activity)
                .setTitle(AppUpdater.localized("Sunucu adresi",
                        "Server address"))
                .setMessage(AppUpdater.localized(
                        "İnternet sunucusu için https:// adresi girin. "
                                + "USB/yerel deneme için http://127.0.0.1:8765 "
                                + "kalabilir.",
                        "Enter an https:// address for the online server. "
                                + "For local USB testing, keep "
                                + "http://127.0.0.1:8765."))
                .setView(input)
                .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"),
                        null)
                .setNeutralButton(AppUpdater.localized("Yerel (USB)",
                        "Local (USB)"),
                        new ActionClickListener(0, activity))
                .setPositiveButton(AppUpdater.localized("Kaydet", "Save"),
                        new DialogActionListener(activity, input, 0))
                .show();
    }

    /**
     * Returns the fixed server base only when the stored base is the hosted server and the given
     * bearer is non-empty and equal to the stored one, so a caller still holding a bearer from a
     * replaced account is told to sign in again.
     */
    public static synchronized String getVerifiedServerUrl(
            Context context, String bearer) {
        if (!isHostedServer(context) || bearer.isEmpty()
                || !bearer.equals(BearerStore.readBearer(
                getPrefs(context, "android_messenger")))) {
            throw new IllegalStateException(AppUpdater.localized(
                    "Bu sunucu için yeniden giriş yapın.",
                    "Sign in again for this server."));
        }
        return AppUpdater.normalizeServerUrl(SERVER_URL);
    }

    /**
     * Rejects a null or blank address first, then any address whose normalized form differs from
     * the normalized fixed server.
     */
    public static synchronized void setServerAddress(Context context,
                                                     String server) {
        if (server == null || server.trim().isEmpty()) {
            throw new IllegalArgumentException(AppUpdater.localized(
                    "Sunucu adresini girin.", "Enter the server address."));
        }
        String base = AppUpdater.normalizeServerUrl(server);
        if (!AppUpdater.normalizeServerUrl(SERVER_URL).equals(base)) {
            throw new IllegalArgumentException(AppUpdater.localized(
                    "Sunucu adresi bu sürümde sabittir.",
                    "The server address is fixed in this build."));
        }
        if (base.equals(AppUpdater.normalizeServerUrl(SERVER_URL))) {
            return;
        }
        if (!getPrefs(context, "android_messenger")
                .edit()
                .putString("server", base)
                .remove("base").remove("key").remove("sub").remove("ticket")
                .remove("lastTry").remove("accessDenial")
                .remove("denialReason")
                .remove("bearer_enc").remove("bearer")
                .commit()) {
            throw new IllegalStateException(AppUpdater.localized(
                    "Sunucu ayarı kaydedilemedi.",
                    "Could not save the server setting."));
        }
    }

    /**
     * Accepts two encodings of a 32-byte digest and returns the bytes; anything else goes to
     * Errors.throwUnchecked with the localized setup-code message. Surrounding whitespace is
     * trimmed first, so pasted codes with spaces or a newline at the ends still match.
     */
    public static byte[] decodeSetupCode(String code) {
        String value = code.trim();
        // Exactly 64 hex digits in either case; each pair becomes one byte, e.g. "ff" parses to
        // 255 and casts to the byte -1.
        if (value.matches("[0-9a-fA-F]{64}")) {
            byte[] digest = new byte[32];
            for (int i = 0; i < digest.length; i++) {
                digest[i] = (byte) Integer.parseInt(
                        value.substring(i * 2, i * 2 + 2), 16);
            }
            return digest;
        }
        // The prefix plus exactly 43 URL-safe base64 characters: 43 × 6 = 258 bits, enough for 32
        // bytes with 2 bits left over.
        if (value.matches("ESER1-[A-Za-z0-9_-]{43}")) {
            String encoded = value.substring(6);
            byte[] digest =
                    Base64.getUrlDecoder().decode(encoded);
            // Re-encoding without padding must reproduce the input, which rejects a last character
            // whose two spare bits are not zero, so each digest has only one accepted text form.
            if (digest.length == 32 && Base64.getUrlEncoder()
                    .withoutPadding().encodeToString(digest)
                    .equals(encoded)) {
                return digest;
            }
        }
        Errors.throwUnchecked(AppUpdater.localized(
                "Davetinizdeki kurulum kodunu eksiksiz girin.",
                "Enter the full setup code from your invitation."));
        return null;
    }

    /**
     * Shows the access gate for a stored denial, or goes straight to the account menu when
     * needsAccessDialog finds none. For "apps_paused" and "policy_unavailable" it shows only a
     * message with Close. Otherwise it shows the message with a spinner and a hidden license-key
     * button, then queues an AccountCheckTask that gets the dialog, progress bar, status text,
     * button and onAllowed.
     */
    public static void showAccessGate(Activity activity, Runnable onAllowed,
                                      boolean recheckExisting) {
        String reason = getDenialReason(activity);
        if ("subscription_required".equals(reason)) {
            activityTickets.put(activity, getAccountId(activity));
        }
        if (!needsAccessDialog(activity)) {
            showAccountMenu(activity, onAllowed);
            return;
        }
        InviteCode session =
                new InviteCode(activity);
        int level = BuildMode.level;
        LinearLayout content = createPaddedLayout(activity);
        String message;
        // getDenialReason returns "" rather than null when nothing is stored, which matters
        // because a switch on a null String throws NullPointerException.
        switch (getDenialReason(activity)) {
            case "subscription_required":
                message = AppUpdater.localized(
                        "Bu uygulamayı kullanmak için lisans gerekiyor.",
                        "You need a license to use this app.");
                break;
            case "policy_unavailable":
                message = AppUpdater.localized(
                        "Üyelik durumu güncellenemedi. İnternete bağlanınca "
                                + "yeniden kontrol edilir.",
                        "Could not refresh your membership. The app will "
                                + "check again when you are online.");
                break;
            case "apps_paused":
                message = AppUpdater.localized(
                        "Yönetici uygulamaya erişimi geçici olarak durdurdu.",
                        "The administrator temporarily paused access to "
                                + "this app.");
                break;
            default:
                // Any other or empty reason falls back to the stored server message, translated
                // with the stored status (403 when none was saved); with no stored message the
                // text is empty.
                SharedPreferences prefs =
                        getPrefs(activity, "android_messenger");
                String storedMessage =
                        prefs.getString("accessDenial", "");
                message = storedMessage.isEmpty()
                        ? ""
                        : AppUpdater.translateMessage(
                                prefs.getInt("denialStatus", 403),
                                storedMessage);
                break;
        }
        TextView status = addText(activity, content, message);
        // These two states give the user nothing to do here, so their dialog has no spinner, no
        // key button and no background check.
        boolean terminal =
                "apps_paused".equals(reason)
                        || "policy_unavailable".equals(reason);
        if (terminal) {
            new AlertDialog.Builder(activity)
                    .setTitle(AppUpdater.localized("Hesap durumu",
                            "Account status"))
                    .setView(wrapInScrollView(activity, content))
                    .setPositiveButton(
                            AppUpdater.localized("Kapat", "Close"), null)
                    .show();
            return;
        }
        ProgressBar progress = new ProgressBar(
                activity, null, android.R.attr.progressBarStyleSmall);
        progress.setContentDescription(AppUpdater.localized(
                "Hesap durumu kontrol ediliyor",
                "Checking account status"));
        content.addView(progress);
        Button gateKey = addButton(activity, content,
                AppUpdater.localized("Lisans anahtarını gir",
                        "Enter license key"));
        // Starts hidden; the button is passed to AccountCheckTask and LicenseKeyButtonListener,
        // which receive everything needed to act on it.
        gateKey.setVisibility(View.GONE);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AppUpdater.localized(
                        "Hesap durumu", "Account status"))
                .setView(wrapInScrollView(activity, content))
                .setPositiveButton(AppUpdater.localized("Kapat", "Close"),
                        null)
                .create();
        // The listener gets the dialog from create(), so it can refer to the same instance that is
        // shown next.
        gateKey.setOnClickListener(new LicenseKeyButtonListener(dialog,
                activity, session, onAllowed));
        dialog.show();
        // Queued after show(), so the task always finds a displayed dialog to update; it waits
        // behind any earlier work on the single executor thread.
        executor.execute(new AccountCheckTask(session, activity,
                dialog, progress,
                status, onAllowed,
                recheckExisting, gateKey));
    }

    /**
     * Posts the app id and installed version code to the lease route. A 403 whose detail is
     * "license_device_proof_required" triggers exactly one retry with a freshly signed device
     * proof added to the same body; any other CodedException, or a failure of the retry, reaches the
     * caller.
     */
    public static JSONObject requestLease(Context context, String base,
                                          String bearer)
            throws PackageManager.NameNotFoundException, JSONException,
            CodedException {
        JSONObject body = new JSONObject()
                .put("app", "android_messenger")
                .put("version", getVersionCode(context));
        try {
            // postJson throws CodedException without declaring it; this lets
            // the catch below compile
            if (false) {
                throw (CodedException) null;
            }
            return postJson(base, "/v1/control/lease", body, bearer, null);
        } catch (CodedException e) {
            // Both conditions must hold; e.g. a 403 with detail "license_device_mismatch" is
            // rethrown without building a proof.
            if (e.code != 403
                    || !"license_device_proof_required".equals(e.detail)) {
                throw e;
            }
            // The proof is signed for purpose "lease" over a new server challenge, so it cannot be
            // reused for another request type.
            body.put("device_proof", buildDeviceProof(
                    context, base, bearer, "lease"));
            return postJson(base, "/v1/control/lease", body, bearer, null);
        }
    }

    /**
     * Returns the stored reason code, or "" when none is stored.
     */
    public static String getDenialReason(Context context) {
        String reason = getPrefs(context, "android_messenger")
                .getString("denialReason", "");
        int level = BuildMode.level;
        return reason;
    }

    /**
     * Fetches the server's public key and accepts it only if its SHA-256 digest matches every
     * known reference: the key already trusted for this base (or the legacy "key" entry on the
     * hosted server), the fixed bootstrap digest, and the caller's digest when one is given. The
     * base must be the fixed server both before the request and again under the lock. On success
     * the key is remembered per base and the whole server response is returned.
     */
    public static JSONObject fetchVerifiedServerKey(Context context,
                                                    String base,
                                                    byte[] configuredDigest)
            throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException, JSONException {
        if (!base.equals(AppUpdater.normalizeServerUrl(SERVER_URL))) {
            throw new IllegalStateException(AppUpdater.localized(
                    "Sunucu adresi değişti. Formu yeniden açın.",
                    "The server address changed. Open the form again."));
        }
        JSONObject key =
                postJson(base, "/v1/control/key", null, "", null);
        String selectedIssuer = key.getString("key");
        int level = BuildMode.level;
        // The generated key is discarded; the call only makes a value that is not valid base64
        // X.509 RSA key data throw before any comparison.
        KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(
                        Base64.getDecoder().decode(selectedIssuer)));
        // Hashes the decoded key bytes, so the digest is the same however the base64 text was
        // wrapped by the server.
        byte[] digest = sha256Digest(selectedIssuer);
        // The recheck, comparison and write happen under the class lock so they cannot interleave
        // with a sign-in or renewal changing the same entries.
        synchronized (LicenseManager.class) {
            if (!base.equals(AppUpdater.normalizeServerUrl(SERVER_URL))) {
                throw new IllegalStateException(AppUpdater.localized(
                        "Sunucu adresi değişti. Formu yeniden açın.",
                        "The server address changed. Open the form again."));
            }
            SharedPreferences prefs =
                    getPrefs(context, "android_messenger");
            String trustedIssuer =
                    prefs.getString("issuer." + base, "");
            // Per-base entry first; the older "key" entry is used only when nothing is stored per
            // base and the stored base is the hosted server.
            if (trustedIssuer.isEmpty()
                    && isHostedServer(context)) {
                trustedIssuer = prefs.getString("key", "");
            }
            // A fixed 32-byte digest given in its hex form; every accepted server key must hash to
            // exactly this value.
            byte[] trustedBootstrapDigest = decodeSetupCode(
                    "043d067f37b640dcfe8b09a132e8b8428a9bbdc127cdbb63a313929699f6f33a");
            // Any one mismatch fails the whole check; an empty trusted issuer and a null
            // configured digest are skipped, but the bootstrap digest always applies.
            if ((!trustedIssuer.isEmpty()
                    && !MessageDigest.isEqual(
                    sha256Digest(trustedIssuer), digest))
                    || !MessageDigest.isEqual(
                    trustedBootstrapDigest, digest)
                    || (configuredDigest != null && !MessageDigest
                    .isEqual(configuredDigest, digest))) {
                throw new IllegalStateException(AppUpdater.localized(
                        "Hesap sunucusunun anahtarı doğrulanamadı.",
                        "Could not verify the account server's key."));
            }
            // Writes only when the stored value differs, and a failed commit throws so the caller
            // does not continue with a key that was not saved.
            if (!selectedIssuer.equals(
                    prefs.getString("issuer." + base, ""))
                    && !prefs.edit().putString("issuer." + base,
                    selectedIssuer).commit()) {
                throw new IOException(AppUpdater.localized(
                        "Sunucu anahtarı kaydedilemedi.",
                        "Could not save the server key."));
            }
        }
        // Callers read more than the key from this object, e.g. signIn checks "email_verification"
        // and "registration_password_bounds".
        return key;
    }

    /**
     * Verifies the ticket's signature through AppUpdater.verifySignedTicket against the given
     * issuer key and then checks its claims, returning the payload only when every rule holds. Any
     * failure is rethrown unchanged through sneakyThrow, so callers that only want a yes or no
     * catch everything, as currentAccessPass does.
     */
    public static JSONObject parseAccessPass(Context context,
                                             String account,
                                             String selectedIssuer,
                                             String encodedTicket) {
        try {
            int flags = context.getApplicationInfo().flags;
            int level = BuildMode.level;
            // The device wall clock in seconds is the reference for the issue and expiry checks
            // below.
            long serverNow = nowSeconds();
            int installedVersion = getVersionCode(context);
            JSONObject payload = AppUpdater.verifySignedTicket(
                    8192, selectedIssuer, encodedTicket);
            long issuedAt = payload.getLong("iat");
            long expiresAt = payload.getLong("exp");
            String billingSource = payload.optString("billing_source");
            // A "manual" grant must be free, carry no device binding and last at most 900 seconds;
            // e.g. iat 1000 with exp 1900 passes, exp 1901 throws.
            if ("manual".equals(billingSource)
                    && (!"free".equals(payload.optString("mode"))
                    || payload.has("license_device")
                    || issuedAt < 0 || expiresAt - issuedAt > 15 * 60)) {
                throw new SecurityException(AppUpdater.localized(
                        "Yönetici izni geçersiz.",
                        "Invalid administrator grant."));
            }
            // Only a paid pass from one of the two purchased billing sources counts as purchased.
            boolean purchasedLease =
                    "paid".equals(payload.optString("mode"))
                            && ("whop".equals(billingSource)
                            || "owner".equals(billingSource));
            // An "owner" pass must also be purchased and name a device id of exactly 43 URL-safe
            // base64 characters.
            if ("owner".equals(billingSource)
                    && (!purchasedLease
                    || !payload.optString("license_device").matches(
                    "[A-Za-z0-9_-]{43}"))) {
                throw new SecurityException(AppUpdater.localized(
                        "Kişisel hak için geçerli bir cihaz anahtarı gerekli.",
                        "A personal pass needs a valid device key."));
            }
            // The version claim depends on the pass type: a purchased pass must carry v 2, any
            // other pass v 1.
            int expectedAccessVersion =
                    purchasedLease ? 2 : 1;
            // Example: with now = 50000, iat = 50050 passes (at most 60 seconds ahead) but 50061
            // throws; exp must be later than both now and iat and no more than 86400 seconds after
            // iat. The subject must equal a non-empty stored account and the installed version
            // must reach "min".
            if (payload.getInt("v") != expectedAccessVersion
                    || !payload.getString("kind").equals("lease")
                    || !payload.getString("app").equals("android_messenger")
                    || account.isEmpty()
                    || !payload.getString("sub").equals(account)
                    || (!payload.getString("mode").equals("free")
                    && !payload.getString("mode").equals("paid"))
                    || installedVersion < payload.getInt("min")
                    || issuedAt > serverNow + 60 || expiresAt <= serverNow
                    || expiresAt <= issuedAt
                    || expiresAt - issuedAt > 24 * 60 * 60) {
                throw new Exception(AppUpdater.localized(
                        "Bu hesap, uygulama, sürüm veya zaman için geçerli "
                                + "bir bilet gerekiyor.",
                        "A current access pass for this account, app and "
                                + "version is required."));
            }
            // A paid pass whose billing source is not "play" must name a 43-character device id
            // and that id must resolve on this phone.
            if ("paid".equals(payload.getString("mode"))
                    && !"play"
                    .equals(payload.optString("billing_source"))) {
                String licenseDevice =
                        payload.optString("license_device", "");
                String source = payload.optString("billing_source");
                // findOrCreateLicenseKey is called with false and the pass's device id; a null
                // result means this phone is not the one named in the pass and the pass is
                // refused.
                if (!(("whop".equals(source)
                        || "owner".equals(source))
                        && licenseDevice.matches("[A-Za-z0-9_-]{43}")
                        && DeviceProof.findOrCreateLicenseKey(
                        context, false,
                        licenseDevice) != null)) {
                    throw new SecurityException(AppUpdater.localized(
                            "Bu ücretli bilet bu telefonda doğrulanamadı. "
                            + "İnternete bağlanıp yenileyin.",
                            "This paid access pass could not be verified on "
                                    + "this phone. Connect to the internet "
                                    + "to renew it."));
                }
            }
            return payload;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Confirms that the base is still the fixed server and that the stored "key" and "sub" equal
     * the values captured earlier, throwing so the caller discards results that belong to a
     * replaced account. It is synchronized on the class; Java locks are reentrant, so calling it
     * inside synchronized (LicenseManager.class) blocks is allowed.
     */
    public static synchronized void checkAccountUnchanged(
            Context context, String base, String previousIssuer,
            String previousSubject) {
        SharedPreferences prefs =
                getPrefs(context, "android_messenger");
        if (!base.equals(AppUpdater.normalizeServerUrl(SERVER_URL))
                || !previousIssuer.equals(prefs.getString("key", ""))
                || !previousSubject.equals(prefs.getString("sub", ""))) {
            throw new IllegalStateException(AppUpdater.localized(
                    "Hesap ayarları değişti. Giriş ekranını yeniden açın.",
                    "Account settings changed. Open the sign-in "
                            + "screen again."));
        }
    }

    /**
     * Math.toIntExact throws ArithmeticException if the long version code does not fit in an int,
     * rather than sending a truncated version to the server or comparing one with "min".
     */
    public static int getVersionCode(Context context)
            throws PackageManager.NameNotFoundException {
        return Math.toIntExact(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0)
                .getLongVersionCode());
    }

    /**
     * Builds the sign-in dialog: mode 2 registers, mode 3 signs in with a setup code, and any
     * other mode signs in normally; a non-null verifyEmail prefills a locked email and the
     * password to confirm an existing account. The base, "key" and "sub" are captured when the
     * dialog opens and passed to DialogSetupListener with every field, so a later submit can
     * detect an account change. The positive button is created without a listener; the show
     * listener receives the dialog and wires the submit.
     */
    public static void showAuthDialog(Activity activity, Runnable onDone,
                                      int mode, String verifyEmail,
                                      String verifyPassword) {
        boolean register = mode == 2;
        boolean setupCode = mode == 3;
        String positiveLabel;
        if (verifyEmail != null) {
            positiveLabel = AppUpdater.localized("E-postamı doğrula",
                    "Verify my email");
        } else if (register) {
            positiveLabel = AppUpdater.localized("Kayıt Ol",
                    "Create account");
        } else {
            positiveLabel = AppUpdater.localized("Giriş Yap", "Sign in");
        }
        String title = setupCode
                ? AppUpdater.localized("Kurulum koduyla giriş",
                        "Sign in with a setup code")
                : positiveLabel;
        int flags = activity.getApplicationInfo().flags;
        SharedPreferences prefs = getPrefs(activity, "android_messenger");
        String base = AppUpdater.normalizeServerUrl(SERVER_URL);
        String previousIssuer = prefs.getString("key", "");
        String previousSubject = prefs.getString("sub", "");
        LinearLayout content = createPaddedLayout(activity);
        // A one-element holder lets listeners built before create() reach the dialog once it is
        // stored at the end.
        AlertDialog[] dialogHolder = new AlertDialog[1];
        // One-element array so ActivityClickListener can replace the chosen photo text and
        // DialogSetupListener sees the new value.
        String[] photo = {""};
        Button photoButton;
        EditText nickname;
        if (register) {
            nickname = addLabeledField(activity, content,
                    AppUpdater.localized("Takma ad", "Nickname"), false);
            nickname.setHint(AppUpdater.localized("Örn. Ayşe", "e.g. Alex"));
            photoButton = addButton(activity, content,
                    AppUpdater.localized("Profil resmi seç (isteğe bağlı)",
                            "Choose profile photo (optional)"));
            photoButton.setOnClickListener(
                    new ActivityClickListener(activity, photo, photoButton));
        } else {
            nickname = null;
            photoButton = null;
        }
        EditText email = addLabeledField(activity, content,
                AppUpdater.localized("E-posta", "Email"), false);
        EditText password = addLabeledField(activity, content,
                AppUpdater.localized("Parola", "Password"), true);
        EditText code;
        Button sendCode;
        if (register) {
            sendCode = new Button(activity);
            sendCode.setAllCaps(false);
            sendCode.setText(AppUpdater.localized("Doğrulama kodu gönder",
                    "Send verification code"));
            code = new EditText(activity);
            code.setSingleLine(true);
            code.setHint(AppUpdater.localized("E-postadaki 6 haneli kod",
                    "6-digit code from your email"));
            code.setInputType(InputType.TYPE_CLASS_NUMBER);
            TextView codeLabel = new TextView(activity);
            codeLabel.setText(AppUpdater.localized("Doğrulama kodu",
                    "Verification code"));
            // Inserts the send button, label and code field directly after the email field instead
            // of at the end, e.g. email at index 3 puts them at 4, 5 and 6 ahead of the password
            // caption.
            int emailIndex = content.indexOfChild(email);
            content.addView(sendCode, emailIndex + 1);
            content.addView(codeLabel, emailIndex + 2);
            content.addView(code, emailIndex + 3);
        } else {
            code = null;
            sendCode = null;
        }
        CheckBox showPassword = new CheckBox(activity);
        showPassword.setText(AppUpdater.localized("Parolayı göster",
                "Show password"));
        content.addView(showPassword);
        showPassword.setOnCheckedChangeListener(
                new ToggleListener(password, 0));
        // Set after addLabeledField, so it replaces that method's no-suggestions type with an
        // email-address keyboard.
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // restore a registration whose email code is still pending
        if (register && base.equals(prefs.getString("otpOrigin", ""))
                && prefs.getLong("otpUntil", 0L) > nowSeconds()) {
            email.setText(prefs.getString("otpEmail", ""));
            // nickname is non-null here because this branch requires register.
            nickname.setText(prefs.getString("otpNickname", ""));
        }
        Spinner spinner = new Spinner(activity);
        if (verifyEmail != null) {
            email.setText(verifyEmail);
            email.setEnabled(false);
            password.setText(verifyPassword);
            addText(activity, content, AppUpdater.localized(
                    "Mevcut hesabınızı doğrulamak için e-posta kodunu girin.",
                    "Enter the code from your email to verify your "
                            + "existing account."));
        } else if (register) {
            addText(activity, content, AppUpdater.localized(
                    "Parola: en az 8 karakter, içinde en az bir harf ve bir "
                            + "rakam olsun (en fazla 64).",
                    "Use 8\u201364 characters, including at least one "
                            + "letter and one number."));
        }
        EditText setupField;
        if (setupCode) {
            setupField = addLabeledField(activity, content,
                    AppUpdater.localized("Kurulum kodu", "Setup code"),
                    false);
        } else {
            setupField = null;
        }
        if (setupCode) {
            addText(activity, content, AppUpdater.localized(
                    "Özel pilot sunucunuzun kurulum kodunu girin. Bağlantı "
                            + "ayarı başarılı girişten sonra kaydedilir.",
                    "Enter your private pilot server\u2019s setup code. "
                            + "The connection is saved after you sign in."));
        }
        TextView notice = addText(activity, content, "");
        notice.setVisibility(View.GONE);
        Button verifyButton = addButton(activity, content,
                AppUpdater.localized("E-postamı doğrula", "Verify my email"));
        verifyButton.setVisibility(View.GONE);
        // Order is fixed; entries are null for controls not built in the current mode, and index 3
        // is always null.
        View[] inputs = {email, password, setupField, null, nickname, code,
                sendCode, photoButton, spinner};
        if (register) {
            sendCode.setOnClickListener(new SendCodeClickListener(email, nickname,
                    notice, sendCode, activity, base, prefs, dialogHolder));
        }
        // The advanced panel is left out of the setup-code dialog, so that dialog cannot open
        // itself again.
        if (!setupCode) {
            LinearLayout advanced = new LinearLayout(activity);
            advanced.setOrientation(LinearLayout.VERTICAL);
            advanced.setVisibility(View.GONE);
            Button advancedToggle = new Button(activity);
            advancedToggle.setAllCaps(false);
            advancedToggle.setText(AppUpdater.localized(
                    "Gelişmiş ayarlar \u25b8", "Advanced settings \u25b8"));
            content.addView(advancedToggle);
            content.addView(advanced);
            advancedToggle.setOnClickListener(
                    new MultiActionClickListener(advanced, advancedToggle, 3));
            View serverButton = addButton(activity, advanced,
                    AppUpdater.localized("Sunucu adresi", "Server address"));
            View setupButton = addButton(activity, advanced,
                    AppUpdater.localized("Kurulum koduyla giriş",
                            "Sign in with a setup code"));
            View offlineButton = addButton(activity, advanced,
                    AppUpdater.localized("Çevrimdışı giriş",
                            "Offline sign-in"));
            View deviceCodeButton = addButton(activity, advanced,
                    AppUpdater.localized("Kişisel erişim için cihaz kodu",
                            "Device code for personal access"));
            deviceCodeButton.setOnClickListener(
                    new MultiActionClickListener(deviceCodeButton, activity, 1));
            addPilotAccountButton(activity, advanced,
                    new ActionTask(dialogHolder, onDone, 3));
            // The server-address entry stays hidden; only the other advanced buttons are reachable
            // from this panel.
            serverButton.setVisibility(View.GONE);
            serverButton.setOnClickListener(
                    new MultiActionClickListener(dialogHolder, activity, 0));
            setupButton.setOnClickListener(
                    new DismissClickListener(dialogHolder, activity, onDone, 0));
            offlineButton.setOnClickListener(
                    new DismissClickListener(dialogHolder, activity, onDone, 1));
        }
        notice.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ScrollView scroll = wrapInScrollView(activity, content);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"),
                        null)
                .setPositiveButton(positiveLabel, null)
                .create();
        // Must be filled before show(), because the listeners created above reach the dialog only
        // through this holder.
        dialogHolder[0] = dialog;
        dialog.setOnDismissListener(new DismissListener(0, activity));
        dialog.setOnShowListener(new DialogSetupListener(dialog, setupCode,
                setupField, password, activity, email, register, nickname,
                code, verifyEmail, spinner, photo, null, notice, scroll,
                inputs, base, previousIssuer, previousSubject, mode, onDone,
                verifyButton));
        dialog.show();
    }

    /**
     * setAllCaps(false) keeps the label text's case as written.
     */
    public static Button addButton(Activity activity, LinearLayout content,
                                   String label) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        content.addView(button);
        return button;
    }

    /**
     * True only when a stored pass currently passes all checks in currentAccessPass.
     */
    public static boolean hasValidAccess(Context context) {
        return currentAccessPass(context) != null;
    }

    /**
     * Verifies the server key, checks that a registration server supports email verification and
     * the required password range, rechecks the stored account, then logs in or registers and
     * requests a lease. A 403 or 426 on the lease still saves the account with its denial when it
     * is the same account or no account was stored, and throws DeniedAccessException with a user
     * message. On success the ticket, account and bearer are saved together by saveSignIn.
     */
    public static void signIn(Context context, String base, String login,
                              String password, boolean adult,
                              byte[] pinnedDigest, String previousIssuer,
                              String previousSubject, int mode,
                              JSONObject profile)
            throws PackageManager.NameNotFoundException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            JSONException, DeniedAccessException, CodedException {
        SharedPreferences prefs = getPrefs(context, "android_messenger");
        JSONObject server = fetchVerifiedServerKey(context, base,
                pinnedDigest);
        String issuer = server.getString("key");
        if (mode == 2) {
            if (server.optInt("email_verification", 0) < 1) {
                throw new IllegalStateException(AppUpdater.localized(
                        "Sunucu e-posta doğrulamasını desteklemiyor. "
                                + "Sunucuyu güncelleyin.",
                        "The server does not support email verification. "
                                + "Update the server."));
            }
            JSONArray bounds =
                    server.optJSONArray("registration_password_bounds");
            // The advertised range must include 8 to 64; e.g. [8, 64] or [6, 128] pass, while [10,
            // 64] or a missing array throws.
            if (bounds == null || bounds.length() != 2
                    || bounds.optInt(0, 0) > 8 || bounds.optInt(1, 0) < 64) {
                throw new IllegalStateException(AppUpdater.localized(
                        "Bilgisayardaki pilot sunucusu eski. Yeni Windows "
                                + "paketinden hizmeti yeniden başlatın.",
                        "The pilot server on the PC is out of date. "
                                + "Restart it from the new Windows package."));
            }
        }
        // Checked before credentials are sent, so no account is created or logged into for a form
        // whose stored account has already changed.
        checkAccountUnchanged(context, base, previousIssuer, previousSubject);
        JSONObject body = new JSONObject().put("login", login)
                .put("password", password);
        String route;
        // Registration sends app and adult plus the profile fields; an adult login goes to the
        // general login route; otherwise the app-specific control route is used.
        if (mode == 2) {
            body.put("app", "android_messenger").put("adult", adult);
            // Profile fields are copied after login and password, and JSONObject.put replaces
            // existing keys, so a profile key of the same name overrides them.
            Iterator<String> keys = profile.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                body.put(name, profile.get(name));
            }
            route = "/v1/register";
        } else if (adult) {
            body.put("adult", true);
            route = "/v1/login";
        } else {
            body.put("app", "android_messenger");
            route = "/v1/control/login";
        }
        // No bearer is sent here; the response must contain "account" and "token" or getString
        // throws JSONException.
        JSONObject session = postJson(base, route, body, "", null);
        String account = session.getString("account");
        String bearer = session.getString("token");
        JSONObject lease;
        try {
            lease = requestLease(context, base, bearer);
        } catch (CodedException e) {
            synchronized (LicenseManager.class) {
                checkAccountUnchanged(context, base, previousIssuer,
                        previousSubject);
                // sameAccount means the server key and account match the form's snapshot;
                // noPreviousAccount is true when the base is not the hosted server or both
                // snapshot values were empty.
                boolean sameAccount = issuer.equals(previousIssuer)
                        && account.equals(previousSubject);
                boolean noPreviousAccount = !(isHostedServer(context)
                        && (!previousIssuer.isEmpty()
                        || !previousSubject.isEmpty()));
                int code = e.code;
                // Only these statuses are saved as a denial; e.g. a 503 or a 403 for a different
                // account falls through without writing anything.
                if ((code == 403 || code == 426)
                        && (sameAccount || noPreviousAccount)) {
                    String message = (mode == 2
                            ? AppUpdater.localized("Hesabınız oluşturuldu. ",
                                    "Your account has been created. ")
                            : "") + describeError(e);
                    // The ticket is removed and the denial written in one commit, so
                    // needsAccessDialog sees an account with a denial and the gate shows on the
                    // next check.
                    if (!prefs.edit().putString("key", issuer)
                            .putString("sub", account)
                            .putString("bearer_enc",
                                    BearerStore.encryptBearer(bearer))
                            .remove("bearer").putString("base", base)
                            .remove("ticket")
                            .putString("accessDenial", e.getMessage())
                            .putInt("denialStatus", e.code)
                            .putString("denialReason", e.detail).commit()) {
                        throw new IllegalStateException(AppUpdater.localized(
                                "Hesap durumu bu cihaza kaydedilemedi.",
                                "Could not save the account status on this "
                                        + "device."));
                    }
                    throw new DeniedAccessException(message);
                }
            }
            // Outside registration the original CodedException reaches the caller; during
            // registration the account already exists, so the message says so and suggests signing
            // in later.
            if (mode != 2) {
                throw e;
            }
            throw new IllegalStateException(AppUpdater.localized(
                    "Hesabınız oluşturuldu. ",
                    "Your account has been created. ")
                    + describeError(e)
                    + AppUpdater.localized(" Daha sonra giriş yapabilirsiniz.",
                    " You can sign in later."));
        } catch (Exception e) {
            if (mode == 2) {
                throw new IllegalStateException(AppUpdater.localized(
                        "Hesabınız oluşturuldu. Oturum açmak için Giriş yap "
                                + "seçeneğini kullanın.",
                        "Your account has been created. Select Sign in to "
                                + "continue."));
            }
            throw e;
        }
        // Reached only when a lease was obtained; the ticket is verified and saved together with
        // the session.
        saveSignIn(context, base, previousIssuer, previousSubject, issuer,
                account, bearer, lease);
    }

    /**
     * The operation must match one of the five names in full, so no other path segment can be
     * appended to the route. The server URL comes from getVerifiedServerUrl, which requires the
     * bearer to be the stored one.
     */
    public static JSONObject relayDiagnostics(Context context, String bearer,
                                              String operation,
                                              JSONObject body) {
        if (operation.matches("challenge|join|observe|receipt|leave")) {
            return postJson(getVerifiedServerUrl(context, bearer),
                    "/v1/control/relay-diagnostics/" + operation, body,
                    bearer, "android_messenger");
        }
        Errors.throwUnchecked("Unknown diagnostic operation");
        return null;
    }

    /**
     * The identity check keeps an older activity that finishes late from clearing the reference
     * and callback of a newer one.
     */
    public static void clearActiveActivity(Activity activity) {
        if (activeActivity.get() == activity) {
            activeActivity.clear();
            callback = null;
        }
    }

    /**
     * Returns the stored pass only when the base is the hosted server, the clock anchors saved
     * with the ticket show no wall-clock rollback, and parseAccessPass accepts the ticket; any
     * other case, including a parse failure, gives null.
     */
    public static JSONObject currentAccessPass(Context context) {
        SharedPreferences prefs = getPrefs(context, "android_messenger");
        JSONObject pass;
        if (isHostedServer(context)) {
            // With no anchors stored, anchoredWall is 0 and anchoredElapsed defaults to the
            // current uptime, so the clock test passes and only the ticket check decides.
            long anchoredWall = prefs.getLong("anchoredWall", 0L);
            long elapsed = SystemClock.elapsedRealtime() / 1000L;
            long anchoredElapsed = prefs.getLong("anchoredElapsed", elapsed);
            long latest = nowSeconds() + 60L;
            // reject a wall clock set back since the pass was stored
            if (latest >= anchoredWall && (elapsed < anchoredElapsed
                    || latest >= anchoredWall + elapsed - anchoredElapsed)) {
                try {
                    pass = parseAccessPass(context,
                            prefs.getString("sub", ""),
                            prefs.getString("key", ""),
                            prefs.getString("ticket", ""));
                } catch (Exception e) {
                    pass = null;
                }
            } else {
                pass = null;
            }
        } else {
            pass = null;
        }
        if (pass != null) {
            getPrefs(context, "android_messenger");
            if (!"manual".equals(pass.optString("billing_source"))) {
                pass.optString("mode");
            }
            int level = BuildMode.level;
            synchronized (BuildMode.class) {
            }
            return pass;
        }
        return null;
    }

    /**
     * Loads or creates this phone's license key (the true argument), asks the server for a
     * challenge bound to the app, the purpose and the key's public part, and returns the key's
     * signature over that challenge. With no key available it throws SecurityException before any
     * network call.
     */
    public static JSONObject buildDeviceProof(Context context,
                                              String base, String bearer,
                                              String purpose)
            throws JSONException {
        SecureStore identity =
                DeviceProof.findOrCreateLicenseKey(context, true, null);
        if (identity == null) {
            throw new SecurityException(AppUpdater.localized(
                    "Telefon lisans anahtarı bulunamadı.",
                    "Could not find this phone's license key."));
        }
        JSONObject challenge = postJson(base,
                "/v1/control/device-challenge",
                new JSONObject()
                        .put("app", "android_messenger")
                        .put("purpose", purpose)
                        .put("public_key", (String) identity.cache),
                bearer, null);
        return identity.signChallenge(context, purpose,
                challenge.getString("challenge"));
    }

    /**
     * Runs the ContextTask (mode 1) with the text and onDone on the activity's UI thread, so
     * background code can reach views safely through it.
     */
    public static void postToUiThread(Activity activity, Runnable onDone,
                                      String text) {
        activity.runOnUiThread(new ContextTask(activity, text, onDone, 1));
    }

    /**
     * Reads the image twice: first only its size, then decoded with a power-of-two sample size
     * until the longest side is at most 1536 px. It then center-crops to a square, scales to
     * 256×256 and JPEG-encodes at quality 85, 70, 55 and 40, returning base64 of the first result
     * of at most 45000 bytes; otherwise it reports a failure through Errors.throwChecked.
     */
    public static String encodeProfilePhoto(MainActivity activity, Uri uri)
            throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream =
                     activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // A failed bounds decode leaves the size at 0 or -1, which lands in the "no image" failure
        // below.
        if (Math.min(bounds.outWidth, bounds.outHeight) > 0) {
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            // halve the sample size until the longest side fits 1536 px
            while (largest / decode.inSampleSize > 1536) {
                decode.inSampleSize = decode.inSampleSize * 2;
            }
            Bitmap bitmap;
            try (InputStream stream =
                         activity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(stream, null, decode);
            }
            if (bitmap != null) {
                // The crop offsets split the excess evenly; e.g. 1000×750 crops a 750 square
                // starting at x 125, y 0.
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap square = Bitmap.createScaledBitmap(
                        Bitmap.createBitmap(bitmap,
                                (bitmap.getWidth() - side) / 2,
                                (bitmap.getHeight() - side) / 2, side, side),
                        256, 256, true);
                for (int quality = 85; quality >= 40; quality -= 15) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    square.compress(Bitmap.CompressFormat.JPEG, quality,
                            output);
                    if (output.size() <= 45000) {
                        return Base64.getEncoder()
                                .encodeToString(output.toByteArray());
                    }
                }
                Errors.throwChecked(AppUpdater.localized("resim çok büyük",
                        "the image is too large"));
                return null;
            }
            Errors.throwChecked(AppUpdater.localized("resim çözülemedi",
                    "could not decode the image"));
            return null;
        }
        Errors.throwChecked(AppUpdater.localized("resim yok", "no image"));
        return null;
    }

    /**
     * Adds a caption and a single-line field linked through setLabelFor, which needs the generated
     * id so accessibility services read the caption for the field. Password fields hide their
     * text; other fields turn off suggestions.
     */
    public static EditText addLabeledField(Activity activity,
                                           LinearLayout content,
                                           String label,
                                           boolean password) {
        TextView caption = new TextView(activity);
        caption.setText(label);
        content.addView(caption);
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setId(View.generateViewId());
        caption.setLabelFor(field.getId());
        field.setInputType(password
                ? InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        content.addView(field);
        return field;
    }

    /**
     * Hashes the decoded key bytes rather than the base64 text; input that is not valid base64
     * makes the decoder throw IllegalArgumentException.
     */
    public static byte[] sha256Digest(String encodedPublicKey)
            throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(
                Base64.getDecoder().decode(encodedPublicKey));
    }

    public static LinearLayout createPaddedLayout(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels and truncates; e.g. density 2.75 gives 55 px on every side.
        int padding = (int) (activity.getResources().getDisplayMetrics()
                .density * 20.0F);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    /**
     * Verifies the ticket first, so an invalid pass throws before any edit is made. It returns an
     * uncommitted editor that stores the pass, clears the denial message and reason, and anchors
     * the current wall clock and uptime for currentAccessPass; the caller must add its own entries
     * and commit. "denialStatus" is left in place.
     */
    public static SharedPreferences.Editor editAccessPass(Context context,
                                                          String account,
                                                          String issuer,
                                                          String ticket) {
        parseAccessPass(context, account, issuer, ticket);
        return getPrefs(context, "android_messenger").edit()
                .remove("accessDenial").remove("denialReason")
                .putString("key", issuer)
                .putString("sub", account)
                .putString("ticket", ticket)
                .putLong("anchoredWall", nowSeconds())
                .putLong("anchoredElapsed",
                        SystemClock.elapsedRealtime() / 1000L);
    }

    /**
     * True when an account is stored on this phone for the hosted server, whatever the state of
     * its pass.
     */
    public static boolean hasAccountRecord(Context context) {
        return !getAccountId(context).isEmpty();
    }

    /**
     * True only on the hosted server with a stored account and bearer and either a stored denial
     * message or a stored reason; every other case returns false, and showAccessGate then shows
     * the account menu.
     */
    public static boolean needsAccessDialog(Activity activity) {
        SharedPreferences prefs = getPrefs(activity, "android_messenger");
        if (isHostedServer(activity)) {
            int flags = activity.getApplicationInfo().flags;
            if (!prefs.getString("sub", "").isEmpty()
                    && !BearerStore.readBearer(prefs).isEmpty()
                    && (!prefs.getString("accessDenial", "").isEmpty()
                    || !getDenialReason(activity).isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the offline package text and a setup code; SetupClickListener receives both
     * fields, the activity and onDone when Verify is pressed.
     */
    public static void showOfflineSignIn(Activity activity, Runnable onDone) {
        LinearLayout content = createPaddedLayout(activity);
        EditText packageField = addLabeledField(activity, content,
                AppUpdater.localized("Çevrimdışı giriş paketi (JSON)",
                        "Offline access package (JSON)"), false);
        EditText codeField = addLabeledField(activity, content,
                AppUpdater.localized("Kurulum kodu", "Setup code"), false);
        new AlertDialog.Builder(activity)
                .setTitle(AppUpdater.localized("Çevrimdışı giriş",
                        "Offline sign-in"))
                .setView(wrapInScrollView(activity, content))
                .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"),
                        null)
                .setPositiveButton(AppUpdater.localized("Doğrula", "Verify"),
                        new SetupClickListener(packageField, codeField,
                                activity, onDone, 0))
                .show();
    }

    /**
     * Builds the license-key dialog and registers it in licenseDialogs for this activity before
     * showing it. The Activate button is wired by DialogShowListener, which also gets the
     * status text and the hidden subscriptions button. DismissCleanupListener receives the
     * activity and dialog.
     */
    public static void showLicenseKeyDialog(Activity activity,
                                            InviteCode session,
                                            Runnable onAllowed) {
        LinearLayout content = createPaddedLayout(activity);
        EditText keyField = addLabeledField(activity, content,
                AppUpdater.localized("Lisans anahtarı", "License key"), true);
        // The key is kept out of saved view state and out of autofill, so it is not stored by the
        // system outside this dialog.
        keyField.setSaveEnabled(false);
        keyField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        TextView status = addText(activity, content, "");
        status.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AppUpdater.localized("Lisans anahtarını gir",
                        "Enter license key"))
                .setView(wrapInScrollView(activity, content))
                .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"),
                        null)
                .setPositiveButton(AppUpdater.localized("Etkinleştir",
                        "Activate"), null)
                .create();
        Button subscriptions = addButton(activity, content,
                AppUpdater.localized("Abonelik seçenekleri",
                        "View subscription"));
        subscriptions.setVisibility(View.GONE);
        dialog.setOnShowListener(new DialogShowListener(dialog, activity,
                session, subscriptions, status, keyField, onAllowed));
        WeakReference reference = new WeakReference<>(dialog);
        licenseDialogs.put(activity, reference);
        dialog.setOnDismissListener(
                new DismissCleanupListener(activity, dialog));
        dialog.show();
    }

    /**
     * Turns an exception into a user message; the order of checks matters. SSL exceptions and
     * ConnectException or SocketTimeoutException are all IOExceptions, so they must be tested
     * before the general IOException branch. CodedExceptions get specific text for a device
     * mismatch, 401 and 426, the server's translated message for 400, 403, 409, 429, 502 and 503,
     * and a generic retry message otherwise.
     */
    public static String describeError(Exception error) {
        if (error instanceof SSLHandshakeException
                || error instanceof SSLPeerUnverifiedException) {
            return AppUpdater.localized(
                    "Sunucunun HTTPS sertifikası doğrulanamadı. Sunucu "
                            + "adresini kontrol edin.",
                    "Could not verify the server's HTTPS certificate. "
                            + "Check the server address.");
        }
        if (error instanceof ConnectException
                || error instanceof SocketTimeoutException) {
            return AppUpdater.localized(
                    "Bağlanılamadı. İnternetinizi kontrol edip tekrar deneyin.",
                    "Could not connect. Check your internet connection and "
                            + "try again.");
        }
        if (error instanceof IOException) {
            return AppUpdater.localized("Bağlantı kesildi. Tekrar deneyin.",
                    "Connection lost. Please try again.");
        }
        if (error instanceof CodedException) {
            CodedException api = (CodedException) error;
            int code = api.code;
            // Tested before the status code, so a device mismatch shows this text whatever status
            // came with it.
            if ("license_device_mismatch".equals(api.detail)) {
                return AppUpdater.localized(
                        "Bu lisans başka bir telefona bağlı. Cihaz "
                                + "değişikliği için yöneticiye başvurun.",
                        "This license is linked to another phone. Contact "
                                + "your administrator to change devices.");
            }
            if (code == 401) {
                return AppUpdater.localized(
                        "E-posta veya parola yanlış. Kontrol edip yeniden "
                                + "deneyin.",
                        "Incorrect email or password. Check your details "
                                + "and try again.");
            }
            if (code == 426) {
                return AppUpdater.localized(
                        "Güncelleme gerekiyor. Pilotun güncel sürümünü "
                                + "isteyin.",
                        "An update is required. Ask for the latest pilot "
                                + "version.");
            }
            if (code != 400 && code != 403 && code != 409 && code != 429
                    && code != 502 && code != 503) {
                return AppUpdater.localized(
                        "Sunucu hesap işlemini tamamlayamadı. Biraz sonra "
                                + "yeniden deneyin.",
                        "The server could not complete the account "
                                + "request. Try again shortly.");
            }
            return AppUpdater.translateMessage(code, error.getMessage());
        }
        // These carry messages already localized by this class, so they are shown as they are.
        if (error instanceof IllegalStateException
                || error instanceof IllegalArgumentException) {
            return error.getMessage();
        }
        return AppUpdater.localized(
                "Giriş doğrulanamadı. Kurulum bilgilerini kontrol edip "
                        + "yeniden deneyin.",
                "Could not verify sign-in. Check the setup details and "
                        + "try again.");
    }

    /**
     * Without a valid pass it opens the sign-in dialog (mode 1) instead. Otherwise it shows the
     * signed-in text, any "announcement" from the current pass, a More options button and a Switch
     * account button, whose listeners get the activity and onDone.
     */
    public static void showAccountMenu(Activity activity, Runnable onDone) {
        if (!hasValidAccess(activity)) {
            showAuthDialog(activity, onDone, 1, null, null);
            return;
        }
        LinearLayout content = createPaddedLayout(activity);
        addText(activity, content, AppUpdater.localized(
                "Bu cihazda oturumunuz açık.",
                "You\u2019re signed in on this device."));
        JSONObject pass = currentAccessPass(activity);
        String announcement = "";
        if (pass != null) {
            announcement = pass.optString("announcement", "");
        }
        if (!announcement.isEmpty()) {
            addText(activity, content, AppUpdater.localized("Duyuru\n",
                    "Announcement\n") + announcement);
        }
        View moreOptions = addButton(activity, content,
                AppUpdater.localized("Diğer seçenekler", "More options"));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AppUpdater.localized("Hesabım", "My account"))
                .setView(wrapInScrollView(activity, content))
                .setPositiveButton(AppUpdater.localized("Kapat", "Close"),
                        null)
                .setNegativeButton(AppUpdater.localized("Hesap değiştir",
                        "Switch account"),
                        new SwitchAccountListener(activity, onDone, 0))
                .create();
        moreOptions.setOnClickListener(
                new MoreOptionsListener(dialog, activity, onDone, 0));
        dialog.show();
    }

    public static TextView addText(Activity activity,
                                   LinearLayout content, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        content.addView(view);
        return view;
    }

    /**
     * Whole seconds of the device wall clock; the stored times and ticket claims compared with it
     * all use this unit.
     */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * True only when the stored "base", or the local default when none is stored, equals the
     * normalized fixed server URL. The stored value is compared as saved, so writers store it
     * already normalized.
     */
    public static boolean isHostedServer(Context context) {
        return AppUpdater.normalizeServerUrl(SERVER_URL)
                .equals(getPrefs(context, "android_messenger")
                        .getString("base", "http://127.0.0.1:8765"));
    }

    /**
     * Adds the personal pilot account button only when the fixed server address uses plain http;
     * an address that fails to normalize adds nothing.
     */
    public static void addPilotAccountButton(Activity activity,
                                             LinearLayout content,
                                             Runnable onDone) {
        String base = AppUpdater.normalizeServerUrl(SERVER_URL);
        boolean local = false;
        try {
            local = AppUpdater.normalizeServerUrl(base).startsWith("http://");
        } catch (Exception e) {
            // an unusable address is treated as not local
        }
        if (!local) {
            return;
        }
        Button button = addButton(activity, content,
                AppUpdater.localized("Yerel kişisel hesabı aç",
                        "Open personal pilot account"));
        button.setOnClickListener(
                new SignInClickListener(activity, button, onDone, base, false));
    }

    /**
     * One private prefs file per app id; every caller here passes "android_messenger", so all
     * entries live in the same file.
     */
    public static SharedPreferences getPrefs(Context context, String app) {
        return context.getSharedPreferences(
                "lab_rights_" + app, Context.MODE_PRIVATE);
    }

    /**
     * Renews the lease for the stored account: it checks that base, bearer and subject are still
     * current, re-verifies the server key, requests a ticket and saves it with the bearer under
     * the lock. A 403 or 426 stores the denial when the session is still the same and is then
     * rethrown; every failure leaves through sneakyThrow.
     */
    public static void renewAccess(Context context, String base, String sub,
                                   String bearer) throws CodedException {
        try {
            SharedPreferences prefs = getPrefs(context, "android_messenger");
            // Read before any network call, so the save below can tell whether the pinned key
            // changed while the request was running.
            String issuer = prefs.getString("key", "");
            if (!base.equals(getVerifiedServerUrl(context, bearer))
                    || !sub.equals(getAccountId(context))) {
                throw new IllegalStateException(AppUpdater.localized(
                        "Oturum değişti.", "Your session changed."));
            }
            // Only the verification side effect is wanted; a key that no longer matches the pinned
            // digest throws here before a lease is requested.
            fetchVerifiedServerKey(context, base, null).getString("key");
            if (issuer.isEmpty()) {
                throw new Exception(AppUpdater.localized(
                        "Önce yönetim ekranından laboratuvar imzasını "
                                + "eşleştirin.",
                        "Pair the pilot server's signature in the admin "
                                + "panel first."));
            }
            try {
                String ticket = requestLease(context, base, bearer)
                        .getString("ticket");
                // Everything is rechecked under the lock right before writing, so a sign-out or
                // account switch during the lease request makes this renewal throw instead of
                // overwriting the new state.
                synchronized (LicenseManager.class) {
                    checkAccountUnchanged(context, base, issuer, sub);
                    getVerifiedServerUrl(context, bearer);
                    SharedPreferences.Editor editor = editAccessPass(context,
                            sub, issuer, ticket)
                            .putString("bearer_enc",
                                    BearerStore.encryptBearer(bearer))
                            .remove("bearer");
                    String normalized;
                    try {
                        normalized = AppUpdater.normalizeServerUrl(base);
                    } catch (IllegalArgumentException e) {
                        throw new Exception(e.getMessage());
                    }
                    if (!editor.putString("base", normalized).commit()) {
                        throw new IOException(AppUpdater.localized(
                                "Giriş bu cihaza kaydedilemedi.",
                                "Could not save your sign-in on this "
                                        + "device."));
                    }
                }
                return;
            } catch (CodedException e) {
                synchronized (LicenseManager.class) {
                    int code = e.code;
                    // The denial is saved only if base, subject, server key and bearer are all
                    // unchanged; the commit result is not checked, and the exception is rethrown
                    // either way.
                    if ((code == 426 || code == 403)
                            && base.equals(AppUpdater
                            .normalizeServerUrl(SERVER_URL))
                            && sub.equals(getAccountId(context))
                            && issuer.equals(prefs.getString("key", ""))
                            && bearer.equals(BearerStore.readBearer(prefs))) {
                        prefs.edit().remove("ticket")
                                .putString("accessDenial", e.getMessage())
                                .putInt("denialStatus", e.code)
                                .putString("denialReason", e.detail)
                                .commit();
                    }
                }
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
        // The unchecked cast is erased at run time, and T is inferred as RuntimeException at each
        // call site, so the original throwable leaves unchanged; the return type lets callers
        // write throw sneakyThrow(...) so the compiler knows the method ends there.
        throw (T) thrown;
    }
}
