/*
 * Fakes the system media provider for tests. insert appends each _data path to an in-memory list
 * and returns the uri with the path's one-based position as its id. query looks a path up and
 * answers with that same id.
 */
package com.elvaria.Back.Tattoos;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only media store that answers as it does for an app with legacy storage (target SDK 28):
 * one row per _data path. Robolectric's own media provider answers as scoped storage does and
 * refuses _data.
 */
public class LegacyMediaStore extends ContentProvider {
    /**
     * Row n is paths.get(n - 1). Duplicate paths are kept, but query always reports the first
     * match's id.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers the screens' one query: the _id of the row whose _data is selectionArgs[0]. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores uri, projection, selection and sortOrder, so callers must pass at least one
        // selection argument. Example: after inserting a and then b, querying b gives one row with
        // _id 2, while an unknown path gives an empty cursor, not null.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        if (paths.contains(selectionArgs[0])) {
            cursor.addRow(new Object[]{paths.indexOf(selectionArgs[0]) + 1});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        // The new list size is the one-based index of the path just added, so the third insert
        // returns the uri with 3 appended.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public String getType(Uri uri) {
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
