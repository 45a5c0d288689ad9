package org.quavoro.common;

public final class BuildConfig {
    public static final boolean RELEASE_ENABLED = true;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "site";
    public static final String SERVER_URL = "https://accounts.example";
    public static final boolean PRIVATE_WHOP_CHECKOUT = true;
    public static final boolean PLAY_STORE = false;
    public static final String PILOT_ISSUER_FINGERPRINT = "043d067f37b640dcfe8b09a132e8b8428a9bbdc127cdbb63a313929699f6f33a";
}
