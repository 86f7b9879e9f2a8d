package com.lanviza.download;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the downloaded update to the package installer. Since Android 7 a file:// URI may not
 * leave the app, so the installer gets a content:// URI of this provider, which the app declares
 * under its package name plus ".lanviza.update". It serves that one file of the app's private
 * cache, read-only, to the app it grants the URI to.
 */
public class ApkProvider extends ContentProvider {
    private static final String FILE_NAME = "lanviza-upgrade-1.apk";

    /**
     * Where the update is downloaded: the app's private cache, so no other app can replace it.
     */
    public static File getFile(Context context) {
        return new File(context.getCacheDir(), FILE_NAME);
    }

    public static Uri getUri(Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".lanviza.update").path(FILE_NAME).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
