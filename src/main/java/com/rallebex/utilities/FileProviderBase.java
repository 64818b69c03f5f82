/*
 * Content provider that only opens files, read only whatever mode is asked for. The URI's last
 * path segment names a file in the app's private files folder. Query, type, insert, delete and
 * update do nothing and return null or 0. Each subclass construction writes its authority into the
 * shared static field.
 */
package com.rallebex.utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files of the app's files folder read only, under the authority given by the subclass.
 */
public abstract class FileProviderBase extends ContentProvider {

    /**
     * Authority of the provider
     */
    static String PACKAGE_NAME;

    protected FileProviderBase(String authority) {
        PACKAGE_NAME = authority;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment counts, so a URI ending in a/b.txt opens b.txt in the files
        // folder; a missing file makes open throw FileNotFoundException.
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
