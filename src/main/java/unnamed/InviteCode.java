/*
 * Builds, parses and checks invitation codes and the stored session they belong to. The PublicKey
 * constructor writes both encoded keys into one payload with StreamWriter.writeBytes. It keeps
 * "SY1." plus the Base64 payload as key, and the encoded digest of the payload as keyHash. parse
 * undoes this and accepts a code only if re-encoding reproduces it exactly. The Context
 * constructor loads the stored values. verifySession and checkSubscription cast the Object fields
 * to String, so they work only on instances built that way.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InviteCode {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public final Object subscription;
    public Serializable account;
    public Object key;
    public Object keyHash;

    public InviteCode(final PublicKey subscription, final PublicKey account) throws IOException {
        this.subscription = subscription;
        this.account = account;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            StreamWriter.writeBytes(out, subscription.getEncoded());
            StreamWriter.writeBytes(out, account.getEncoded());
        }
        final byte[] payload = buffer.toByteArray();
        // keyHash depends only on the payload, so two codes with the same two keys always get the
        // same keyHash.
        this.keyHash = StreamWriter.encoder.encodeToString(StreamWriter.digest(payload));
        this.key = "SY1." + StreamWriter.encoder.encodeToString(payload);
    }

    public static InviteCode parse(final String encoded) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Length and prefix are checked before any decoding, so oversized or foreign input never
        // reaches the Base64 decoder.
        if (encoded == null || !encoded.startsWith("SY1.") || encoded.length() > 650) {
            Errors.throwChecked(AppUpdater.localized("Davet kodu ge\u00e7ersiz", "Invalid invitation code"));
            return null;
        }
        // substring(4) drops exactly the four characters of the "SY1." prefix.
        final DataInputStream input = StreamWriter.openReader(Base64.getUrlDecoder().decode(encoded.substring(4)));
        // Each key is read with a limit of 150 passed to readBytes, subscription key first, then
        // account key, matching the write order in the constructor.
        final InviteCode details = new InviteCode(StreamWriter.decodePublicKey(StreamWriter.readBytes(input, 150)), StreamWriter.decodePublicKey(StreamWriter.readBytes(input, 150)));
        StreamWriter.expectEnd(input);
        // Rebuilding the code from the decoded keys and comparing strings rejects any input that
        // decodes to the same keys but is spelled differently.
        if (!details.key.equals(encoded)) {
            Errors.throwChecked(AppUpdater.localized("Davet kodu ge\u00e7ersiz", "Invalid invitation code"));
            return null;
        }
        return details;
    }

    /**
     * Confirms the stored signed-in session still belongs to this invitation.
     *
     * @param context Android context
     */
    public void verifySession(final Context context) {
        final String subscription = (String) this.subscription;
        final String expected = (String) key;
        final SharedPreferences prefs = LicenseManager.getPrefs(context, "android_messenger");
        final String keyHash = (String) this.keyHash;
        final String account = (String) this.account;
        // The server value stored for this account must equal keyHash before the stored
        // preferences are compared at all.
        if (keyHash.equals(LicenseManager.getVerifiedServerUrl(context, account))) {
            final int flags = context.getApplicationInfo().flags;
            final int configFlags = BuildMode.level;
            // Requiring non-empty values means the empty defaults returned for missing preferences
            // can never pass as a match.
            if (!expected.isEmpty() && !subscription.isEmpty() && !account.isEmpty()
                    && expected.equals(prefs.getString("key", ""))
                    && subscription.equals(prefs.getString("sub", ""))
                    && account.equals(BearerStore.readBearer(prefs))) {
                return;
            }
        }
        throw new IllegalStateException(AppUpdater.localized(
                "Oturum de\u011fi\u015fti. Hesap durumunu yeniden a\u00e7\u0131n.",
                "Your session changed. Open your account status again."));
    }

    /**
     * Verifies the account server and renews the session for android_messenger.
     *
     * @param context Android context for session lookup
     * @return the server's subscription data when a subscription is required and it lists
     *         android_messenger, otherwise null
     */
    public JSONObject checkSubscription(final Context context) throws NoSuchAlgorithmException, JSONException, CodedException {
        // The session is checked before any network call, so a changed session never contacts the
        // server.
        verifySession(context);
        final String server = (String) keyHash;
        final JSONObject verified = LicenseManager.postJson(server, "/v1/control/key", null, "", null);
        // MessageDigest.isEqual compares the two SHA-256 digests in time independent of where they
        // differ.
        if (!MessageDigest.isEqual(LicenseManager.sha256Digest((String) key), LicenseManager.sha256Digest(verified.getString("key"))))
            throw new IllegalStateException(AppUpdater.localized("Hesap sunucusu do\u011frulanamad\u0131.", "Could not verify the account server."));
        try {
            // The session is checked again after the request, since it may have changed while the
            // server was answering.
            verifySession(context);
            // Renewal runs under LicenseManager.lock, so it cannot interleave with other code
            // holding that lock.
            synchronized (LicenseManager.lock) {
                LicenseManager.renewAccess(context, (String) keyHash, (String) subscription, (String) account);
                return null;
            }
        } catch (final CodedException error) {
            // Only a 403 whose detail is subscription_required is handled here; every other coded
            // error reaches the caller unchanged.
            if (error.code != 403 || !"subscription_required".equals(error.detail)) {
                throw error;
            }
            verifySession(context);
            final JSONObject data = LicenseManager.postJson(server, "/v1/control/whop", null, "", null);
            final JSONArray apps = data.getJSONArray("apps");
            // data is returned only when some entry of apps equals android_messenger; an empty
            // array gives null.
            for (int i = 0; i < apps.length(); i++)
                if ("android_messenger".equals(apps.optString(i))) {
                    return data;
                }
            return null;
        }
    }

    /**
     * keyHash stays null here, and key holds 32 zeroed ints rather than a string.
     */
    public InviteCode(final CroppedYuvImage image) {
        this.subscription = image;
        account = EMPTY_BYTES;
        key = new int[32];
    }

    /**
     * Only subscription is set; account, key and keyHash stay null.
     */
    public InviteCode() {
        subscription = new ArrayList<>();
    }

    /**
     * Missing preferences load as empty strings, which verifySession then rejects.
     */
    public InviteCode(final Context context) {
        final SharedPreferences prefs = LicenseManager.getPrefs(context, "android_messenger");
        subscription = prefs.getString("sub", "");
        final String storedAccount = BearerStore.readBearer(prefs);
        account = storedAccount;
        key = prefs.getString("key", "");
        keyHash = LicenseManager.getVerifiedServerUrl(context, storedAccount);
    }
}
