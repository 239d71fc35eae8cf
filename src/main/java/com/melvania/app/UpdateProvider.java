/*
 * Serves the update that DistributionUpdater downloaded and verified,
 * content://com.melvania.app.updates/release.apk, read-only from the cache directory, so that the
 * package installer it starts with a read grant can open the file. Nothing else is served.
 */
package com.melvania.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() {return true;}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"/release.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "release.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {return "application/vnd.android.package-archive";}

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {return null;}

    @Override public Uri insert(Uri uri, ContentValues values) {throw new UnsupportedOperationException();}

    @Override public int delete(Uri uri, String selection, String[] args) {throw new UnsupportedOperationException();}

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {throw new UnsupportedOperationException();}
}
