/*
 * The phone key provider (DeviceProof) that same-signed sibling apps call: the app's own
 * client finds or creates the key through the provider and has challenges signed; requests for
 * another app, another key or a malformed challenge, and callers signed differently, are refused.
 */
package org.quavoro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import standin.AndroidKeyStoreStandIn;
import unnamed.SecureStore;

/**
 * Runs under Robolectric, so each test can set package signatures, install packages and choose the
 * binder calling uid before calling the provider. setUp deletes the key entry each time, so every
 * test starts with no license key.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProofTest {
    /**
     * 43 characters from the URL-safe Base64 alphabet, the unpadded length for 32 bytes. The
     * refusal test shows that dropping one character or appending '=' makes the provider reject
     * it.
     */
    private static final String CHALLENGE = "Abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The signature set on this app's own package in setUp. The refusal test gives the same
     * signature to another package and still expects that package's "public" call to be refused.
     */
    private final Signature signer = new Signature("0a0b0c0d");
    private DeviceProof provider;

    @Before
    public void setUp() throws Exception {
        // Runs before the KeyStore lookup below, which asks for the "AndroidKeyStore" type by
        // name.
        AndroidKeyStoreStandIn.install();
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Removing the alias makes the first lookup in keyIsCreatedOnceAndSignsChallenges return
        // null. Without it, a key left by an earlier test would be found.
        keys.deleteEntry("eser-whop-phone-sign-v1");
        // Gives this app's package a signature, so a caller check that compares signatures has one
        // to compare.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        provider = Robolectric.buildContentProvider(DeviceProof.class).create("org.quavoro.messenger.license-device").get();
    }

    @After
    public void tearDown() {
        // Restores the calling uid that the refusal test changes, so later tests run as this app
        // again.
        ShadowBinder.reset();
    }

    /** The key is made once, found again by its fingerprint, and signs lease and personal-login challenges. */
    @Test
    public void keyIsCreatedOnceAndSignsChallenges() throws Exception {
        // With the create flag false and no fingerprint, nothing is found, because setUp deleted
        // the key.
        assertEquals(null, DeviceProof.findOrCreateLicenseKey(app, false, null));
        SecureStore key = DeviceProof.findOrCreateLicenseKey(app, true, null);
        // cache holds the public key as standard Base64 of its X.509 encoding; verifies() decodes
        // it that way.
        String publicKey = (String) key.cache;
        String fingerprint = DeviceProof.sha256Fingerprint(publicKey);
        // A second call with create set returns the same public key rather than making a new one.
        assertEquals(publicKey, DeviceProof.findOrCreateLicenseKey(app, true, null).cache);
        // Finding the key by its SHA-256 fingerprint works without the create flag.
        assertEquals(publicKey, DeviceProof.findOrCreateLicenseKey(app, false, fingerprint).cache);

        JSONObject proof = key.signChallenge(app, "lease", CHALLENGE);
        // A lease proof signs five newline-joined lines: the prefix, the app id, the purpose, the
        // challenge and the fingerprint.
        assertTrue(verifies(publicKey, proof.getString("signature"),
                "eser/whop/phone/v1\nandroid_messenger\nlease\n" + CHALLENGE + "\n" + fingerprint));
        // The same signature fails once only the purpose line changes, so the purpose is part of
        // what is signed.
        assertFalse(verifies(publicKey, proof.getString("signature"),
                "eser/whop/phone/v1\nandroid_messenger\nredeem\n" + CHALLENGE + "\n" + fingerprint));
        proof = key.signChallenge(app, "personal-login", CHALLENGE);
        // Personal-login uses its own prefix and leaves out the purpose line, giving four lines.
        assertTrue(verifies(publicKey, proof.getString("signature"),
                "eser/personal/login/v1\nandroid_messenger\n" + CHALLENGE + "\n" + fingerprint));
    }

    /** Requests that do not match the caller, the key or the challenge rules, and foreign callers, are refused. */
    @Test
    public void refusesMismatchedRequestsAndUnknownCallers() {
        // "create" through the provider needs no extras and answers with the public key, which the
        // sign requests below must repeat.
        String publicKey = provider.call("create", null, null).getString("public_key");
        // Each of the five sign requests changes one field of an otherwise valid lease request:
        // the challenge is one character short, has '=' appended, the purpose is unknown, the app
        // id is another one, or the key is cut.
        assertThrows(SecurityException.class, sign("lease", CHALLENGE.substring(1), "android_messenger", publicKey)::run);
        assertThrows(SecurityException.class, sign("lease", CHALLENGE + "=", "android_messenger", publicKey)::run);
        assertThrows(SecurityException.class, sign("transfer", CHALLENGE, "android_messenger", publicKey)::run);
        assertThrows(SecurityException.class, sign("lease", CHALLENGE, "android_meet", publicKey)::run);
        assertThrows(SecurityException.class, sign("lease", CHALLENGE, "android_messenger", publicKey.substring(4))::run);
        // A sign call without extras is refused rather than answered.
        assertThrows(SecurityException.class, () -> provider.call("sign", null, null));
        // An unknown method name is refused.
        assertThrows(SecurityException.class, () -> provider.call("export", null, new Bundle()));

        // A different package with a different signature, mapped to uid 10099, then made the
        // caller.
        install("org.example.other", 10099, new Signature("0e0f"));
        ShadowBinder.setCallingUid(10099);
        assertThrows(SecurityException.class, () -> provider.call("public", null, null));
        // Same signature as this app, yet "public" is still refused for this package.
        install("org.quavoro.sibling", 10098, signer);
        ShadowBinder.setCallingUid(10098);
        assertThrows(SecurityException.class, () -> provider.call("public", null, null));
    }

    /**
     * Returns the call unrun, so that assertThrows runs it and catches the SecurityException.
     */
    private Runnable sign(String purpose, String challenge, String appId, String publicKey) {
        Bundle extras = new Bundle();
        extras.putString("purpose", purpose);
        extras.putString("challenge", challenge);
        extras.putString("app", appId);
        extras.putString("public_key", publicKey);
        return () -> provider.call("sign", null, extras);
    }

    private void install(String packageName, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Maps the uid to the package, so a lookup of packages by calling uid finds it.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    private static boolean verifies(String publicKey, String signature, String text) throws Exception {
        // Uses the standard Base64 decoder, not the URL-safe one, for both the key and the
        // signature.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        // The text is signed as US-ASCII bytes; the newline-joined lines above are plain ASCII.
        verifier.update(text.getBytes(StandardCharsets.US_ASCII));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}
