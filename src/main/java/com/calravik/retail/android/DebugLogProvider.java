/*
 * Serves gzip log files through a read-only content provider. Every operation first passes the URI
 * through resolve, which accepts only paths of exactly two segments whose first is "gzip", and
 * asks LogFileStore for the file named by the second. openFile, getType and query all treat a null
 * from resolve as "no such file". insert, delete and update always throw.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.calravik.retail.android.internal.data.LogFileStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the gzip log files that "send log" shares, read only, as
 * content://&lt;package&gt;.plot.debuglogprovider/gzip/&lt;name&gt;.
 */
public final class DebugLogProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start. No state is built here, because each resolve
        // call makes its own LogFileStore.
        return true;
    }

    private File resolve(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // For example, /gzip/log.gz gives the segments [gzip, log.gz] and passes. /gzip and
        // /gzip/a/b fail the size check and yield null.
        if (segments.size() != 2 || !"gzip".equals(segments.get(0))) {
            return null;
        }
        return new LogFileStore(getContext()).getGzipFile(segments.get(1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = resolve(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is opened read only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return resolve(uri) == null ? null : "application/x-gzip";
    }

    /** The file's display name and size, which receiving apps ask for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final File file = resolve(uri);
        // An unknown URI still gets a cursor with both columns but no rows, rather than null.
        final MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file != null) {
            cursor.addRow(new Object[] {file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
