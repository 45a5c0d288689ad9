/*
 * Exposes a per-device EC signing key, kept in the Android Keystore, to sibling apps signed with
 * the same certificate, and finds that key from the client side. Every provider call first
 * identifies the caller through callerAppId, then handles create, public or sign. Clients use
 * findOrCreateLicenseKey, which asks each package in appPackages for its public key through
 * callLicenseProvider. It requests creation only from the first package that answered, and only
 * when no key turned up and no fingerprint was requested. Signed texts embed the caller's app id,
 * the challenge and the key's SHA-256 fingerprint, which binds each signature to one app and one
 * key.
 */
package org.quavoro.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import unnamed.AppUpdater;
import unnamed.SecureStore;

/** Content-provider boundary to the caller's own device proof key. */
public final class DeviceProof extends ContentProvider {
    /**
     * Probe order for findOrCreateLicenseKey: the first package whose provider answers is where a
     * new key gets created.
     */
    public static final String[] appPackages = {
            "org.quavoro.meet",
            "org.quavoro.messenger"
    };

    @Override public boolean onCreate() {return true;}
    @Override public String getType(Uri uri) {return null;}
    @Override public Uri insert(Uri uri, ContentValues values) {throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri, String where, String[] args) {throw new UnsupportedOperationException();}
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {throw new UnsupportedOperationException();}
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {throw new UnsupportedOperationException();}

    /**
     * The signature check runs before the package name is read, so a caller signed differently
     * fails even if it names a listed package. A null calling package is accepted only for a call
     * from this app's own uid, which then uses this app's package name. Example:
     * org.quavoro.messenger maps to android_messenger, and any other same-signed package
     * throws.
     */
    public final String callerAppId() {
        Context context = getContext();
        if (context == null) throw new SecurityException();
        PackageManager packages = context.getPackageManager();
        int uid = Binder.getCallingUid();
        if (packages.checkSignatures(uid, android.os.Process.myUid()) != PackageManager.SIGNATURE_MATCH) throw new SecurityException();
        String packageName = getCallingPackage();
        if (packageName == null && uid == android.os.Process.myUid()) packageName = context.getPackageName();
        if (packageName == null) throw new SecurityException();
        if ("org.quavoro.meet".equals(packageName)) return "android_meet";
        if ("org.quavoro.messenger".equals(packageName)) return "android_messenger";
        throw new SecurityException(AppUpdater.localized("Bilinmeyen uygulama", "Unknown app"));
    }

    /**
     * Synchronized, so the alias check and key generation of two concurrent create calls on this
     * provider cannot interleave.
     */
    @Override public synchronized Bundle call(String method, String arg, Bundle extras) {
        String app = callerAppId();
            try {
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                // Create is idempotent: an existing key under the alias is kept and its public key
                // is returned.
                if (method.equals("create") && !store.containsAlias("eser-whop-phone-sign-v1")) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                    generator.initialize(new KeyGenParameterSpec.Builder("eser-whop-phone-sign-v1",
                            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256).build());
                    generator.generateKeyPair();
                }
                Bundle result = new Bundle();
                // Without a usable private key entry an empty Bundle comes back instead of an
                // error, and findOrCreateLicenseKey reads the missing public_key as no key.
                if (!store.isKeyEntry("eser-whop-phone-sign-v1")
                        || !(store.getKey("eser-whop-phone-sign-v1", null) instanceof PrivateKey)) return result;
                String publicKey = Base64.getEncoder().encodeToString(
                        store.getCertificate("eser-whop-phone-sign-v1").getPublicKey().getEncoded());
                if ("public".equals(method) || "create".equals(method)) {
                    result.putString("public_key", publicKey);
                    return result;
                }
                // Any other method name, or sign without extras, is refused.
                if (!"sign".equals(method) || extras == null) throw new SecurityException();
                String purpose = extras.getString("purpose", "");
                String challenge = extras.getString("challenge", "");
                // The challenge must be exactly 43 URL-safe base64 characters. The caller must
                // echo its own app id and the current public key, so a request prepared for
                // another app or an older key fails.
                if (!(purpose.equals("redeem") || purpose.equals("lease") || purpose.equals("personal-login"))
                        || !challenge.matches("[A-Za-z0-9_-]{43}")
                        || !app.equals(extras.getString("app"))
                        || !publicKey.equals(extras.getString("public_key"))) throw new SecurityException();
                // Lines are joined with newlines. personal-login omits the purpose line and signs
                // four lines, while redeem and lease sign five; both end with the key fingerprint.
                String signedText = purpose.equals("personal-login")
                        ? "eser/personal/login/v1\n" + app + "\n" + challenge + "\n" + sha256Fingerprint(publicKey)
                        : "eser/whop/phone/v1\n" + app + "\n" + purpose + "\n" + challenge + "\n" + sha256Fingerprint(publicKey);
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign((PrivateKey) store.getKey("eser-whop-phone-sign-v1", null));
                // Every part is either fixed text, a checked app id, the checked challenge or
                // base64url, so ASCII encoding loses nothing.
                signature.update(signedText.getBytes(StandardCharsets.US_ASCII));
                result.putString("signature", Base64.getEncoder().encodeToString(signature.sign()));
                return result;
            } catch (SecurityException error) { throw error;
            } catch (Exception error) {
                // SecurityException is rethrown as it is, so refusals stay distinct. Keystore and
                // crypto failures are wrapped with a localized message.
                throw new IllegalStateException(AppUpdater.localized(
                        "Telefon lisans anahtarı kullanılamadı.", "The phone's license key is unavailable."), error);
            }
    }
    /**
     * Decodes the standard-base64 key and returns its SHA-256 digest as unpadded base64url, 43
     * characters for 32 bytes. Malformed base64 propagates unchanged through sneakyThrow.
     */
    public static String sha256Fingerprint(String publicKey) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(Base64.getDecoder().decode(publicKey)));
        } catch (Throwable error) {
            // sneakyThrow always throws, so this throw exists only to satisfy the compiler.
            throw sneakyThrow(error);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Finds the phone license key held by a signed sibling app, or creates one in the
     * first such app found when no fingerprint is requested. */
    public static SecureStore findOrCreateLicenseKey(Context context, boolean create, String trustedFingerprint) {
        // Remembers the first package whose provider answered, whether or not that provider had a
        // key.
        String firstProvider = null;
        for (String packageName : appPackages) {
            Bundle key = callLicenseProvider(context, packageName, "public", null);
            if (key == null) continue;
            if (firstProvider == null) firstProvider = packageName;
            String publicKey = key.getString("public_key", "");
            // An empty public_key means that provider holds no key. With a fingerprint given,
            // packages holding a different key are skipped.
            if (!publicKey.isEmpty() && (trustedFingerprint == null || trustedFingerprint.equals(sha256Fingerprint(publicKey)))) return new SecureStore(packageName, publicKey, 2);
        }
        if (firstProvider == null || !create) return null;
        if (trustedFingerprint != null) return null; // a specific key was requested: never create a new one
        Bundle created = callLicenseProvider(context, firstProvider, "create", null);
        // A missing Bundle or key after create means the provider vanished or could not generate,
        // which is reported as a SecurityException.
        if (created == null || !created.containsKey("public_key")) throw new SecurityException(AppUpdater.localized(
                "Telefon lisans anahtarı üretilemedi.", "Could not generate the phone's license key."));
        return new SecureStore(firstProvider, created.getString("public_key"), 2);
    }
    public static Bundle callLicenseProvider(Context context, String packageName, String method, Bundle extras) {
        PackageManager packages = context.getPackageManager();
        // The authority must belong to packageName itself and share this app's signature,
        // otherwise null is returned, which callers treat as no provider.
        ProviderInfo provider = packages.resolveContentProvider(packageName + ".license-device", 0);
        if (provider == null || !packageName.equals(provider.packageName)
                || packages.checkSignatures(context.getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH)
            return null;
        return context.getContentResolver().call(Uri.parse("content://" + packageName + ".license-device"), method, null, extras);
    }
}
