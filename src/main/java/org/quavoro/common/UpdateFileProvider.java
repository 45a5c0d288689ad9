/*
 * Serves APKs read-only from the verified-apks cache folder through content URIs under this
 * package's .updates authority. openFile, query and getType all pass the URI through
 * resolveApkFile first, so they accept and reject the same addresses. Writes are refused.
 */
package org.quavoro.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import unnamed.AppUpdater;
import unnamed.Errors;

/** Serves read-only APKs from the verified-apks cache directory, named by a 64-character hex digest. */
public final class UpdateFileProvider extends ContentProvider {
    public final File resolveApkFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if ("content".equals(uri.getScheme()) && (getContext().getPackageName() + ".updates").equals(uri.getAuthority())
                && segments.size() == 1 && segments.get(0).matches("[a-f0-9]{64}\\.apk")) {
            return new File(new File(getContext().getCacheDir(), "verified-apks"), segments.get(0));
        }
        Errors.throwUnchecked(AppUpdater.localized("Geçersiz APK adresi.", "Invalid APK address."));
        return null;
    }

    @Override public boolean onCreate() {return true;}

    /**
     * The file is not checked for existence here, so a missing file surfaces as
     * FileNotFoundException from open.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException(AppUpdater.localized(
                "Yalnızca okuma yapılabilir.", "Read-only access."));
        return ParcelFileDescriptor.open(resolveApkFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Builds a one-row cursor. The display name is always Eser-AI.apk whatever the digest, the
     * size is file.length(), which is 0 for a missing file, and unknown columns get null.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = resolveApkFile(uri);
        if (projection == null) projection = new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("Eser-AI.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }
    /**
     * Validates the URI first, so an invalid address fails here as well.
     */
    @Override public String getType(Uri uri) {resolveApkFile(uri); return "application/vnd.android.package-archive";}
    @Override public Uri insert(Uri uri, ContentValues values) {throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri, String selection, String[] args) {throw new UnsupportedOperationException();}
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {throw new UnsupportedOperationException();}
}
