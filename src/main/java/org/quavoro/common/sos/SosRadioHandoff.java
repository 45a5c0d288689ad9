/*
 * Lets the meet companion ask this app to release its SOS service through a provider call named
 * yield. The caller must hold the SOS_YIELD permission, meet must share this app's signature, and
 * the binder uid must be meet's own uid. Shutdown happens on the main thread: directly when the
 * call already runs there, otherwise through a posted UiTask and a wait of up to two seconds on a
 * latch.
 */
package org.quavoro.common.sos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.UiTask;

public final class SosRadioHandoff extends ContentProvider {
    @Override public boolean onCreate() {return true;}
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        context.enforceCallingPermission("org.quavoro.messenger.permission.SOS_YIELD",
                "Signed SOS companion required");
        try {
            if (!"yield".equals(method) || !SosHost.isSignedBy(context, "org.quavoro.meet")
                    || Binder.getCallingUid() != context.getPackageManager()
                    .getPackageUid("org.quavoro.meet", 0)) throw new SecurityException("Signed SOS companion required");
        } catch (PackageManager.NameNotFoundException failed) {
            throw new SecurityException("SOS companion unavailable");
        }
        Bundle result = new Bundle();
        // Covers calls already on the main thread, where waiting on the latch would block the
        // thread that has to run the posted task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (SosHost.activeService != null) SosHost.activeService.shutDown();
            result.putBoolean("released", true); return result;
        }
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new UiTask(2, latch));
        // released is false when the latch does not reach zero within two seconds. On interruption
        // the key stays unset, which readers see as false, and the interrupt status is restored.
        try { result.putBoolean("released", latch.await(2, TimeUnit.SECONDS)); }
        catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
    @Override public String getType(Uri uri) {return null;}
    @Override public Uri insert(Uri uri, ContentValues values) {throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri, String where, String[] args) {throw new UnsupportedOperationException();}
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {throw new UnsupportedOperationException();}
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {throw new UnsupportedOperationException();}
}
