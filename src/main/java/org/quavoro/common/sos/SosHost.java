/*
 * Decides whether the SOS feature runs in the current app, and builds intents for SOS components.
 * Meet always hosts SOS. Messenger hosts it only while getSosState returns 1. activeService holds
 * the running service, so SosRadioHandoff can shut it down.
 */
package org.quavoro.common.sos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class SosHost {
    public static SosService activeService;

    public static boolean isSosEnabled(Context context) {
        if ("org.quavoro.meet".equals(context.getPackageName())) return true;
        if ("org.quavoro.messenger".equals(context.getPackageName()))
            return getSosState(context) == 1;
        return false;
    }

    /**
     * Returns 1 when meet is signed differently, not installed (the signature check fails first),
     * disabled, or its SosCompanion is disabled, and 2 when the companion is enabled. It returns 3
     * only when a lookup fails after the signature check passed, for example a missing
     * SosCompanion.
     */
    public static int getSosState(Context context) {
        PackageManager pm = context.getPackageManager();
        if (!isSignedBy(context, "org.quavoro.meet")) return 1;
        try {
            if (!pm.getApplicationInfo("org.quavoro.meet", 0).enabled) return 1;
            ActivityInfo activity = pm.getActivityInfo(
                    companionIntent().getComponent(), PackageManager.MATCH_DISABLED_COMPONENTS);
            return activity.enabled ? 2 : 1;
        } catch (PackageManager.NameNotFoundException never_installed) {
            return 3;
        }
    }

    public static Intent companionIntent() {
        return new Intent().setComponent(new ComponentName(
                "org.quavoro.meet", "org.quavoro.meet.SosCompanion"));
    }

    /**
     * The component always belongs to the current package. The class prefix is
     * org.quavoro.meet inside meet, and this class's own package in any other app.
     */
    public static Intent buildComponentIntent(Context context, String className) {
        String p = context.getPackageName();
        String base = "org.quavoro.meet".equals(p)
                ? "org.quavoro.meet" : SosHost.class.getPackage().getName();
        return new Intent().setComponent(new ComponentName(p, base + "." + className));
    }

    public static boolean isSignedBy(Context ctx, String otherPkg) {
        return ctx.getPackageManager().checkSignatures(ctx.getPackageName(), otherPkg)
                == PackageManager.SIGNATURE_MATCH;
    }
}
