/*
 * Read-only content provider that serves files packaged in the app's assets. The URI path without
 * its leading slash names the asset. Reads go through AssetManager.openFd. A query returns one row
 * with the name, the size when known, and a MIME type that is image/jpeg for every file. The
 * insert, update and delete methods change nothing.
 */
package com.elvaria.Back.Tattoos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Set in onCreate, which the platform calls before any other provider method.
     */
    private AssetManager assetManager;

    private static String getOpenErrorMessage(Uri uri) {
        // Builds the message from a string resource with the URI as its format argument.
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is reported for every URI.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        this.assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Example: a path of "/images/a.jpg" becomes the asset name "images/a.jpg".
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
        try {
            // openFd works only for assets stored uncompressed. For any other asset the
            // IOException is rethrown as FileNotFoundException.
            return this.assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // openAssetFile and openTypedAssetFile are overridden without calling this method, so
        // asset reads do not go through it.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The MIME filter and options are ignored; the asset is opened exactly as in
        // openAssetFile.
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
        try {
            return this.assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long length;
        String assetName = uri.getPath().substring(1);
        if (assetName != null) {
            try {
                // The descriptor is opened only to read its length and is closed right away.
                AssetFileDescriptor fd = this.assetManager.openFd(assetName);
                if (fd != null) {
                    length = fd.getLength();
                    try {
                        fd.close();
                    } catch (IOException e) {
                        // the size is already known
                    }
                } else {
                    length = 0;
                }
            } catch (IOException e2) {
                // size unknown: report the row without a size column
                length = 0;
            }
        } else {
            length = 0;
        }
        // A length of 0, whether unknown or from an empty asset, drops the _size column instead of
        // reporting zero. The display name and _data both hold the URI's last path segment.
        String[] allColumns = length == 0 ? new String[]{"_display_name", "mime_type", "_data"} : new String[]{"_display_name", "_size", "mime_type", "_data"};
        MatrixCursor matrixCursor = new MatrixCursor(allColumns);
        // The values follow the column order chosen on the line above.
        Object[] columnData = length == 0 ? new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} : new Object[]{uri.getLastPathSegment(), Long.valueOf(length), "image/jpeg", uri.getLastPathSegment()};
        matrixCursor.addRow(columnData);
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
