/*
 * Hands out content URIs for new photos under a fixed authority and maps them back to JPEG files
 * in a "photos" folder of the app cache, so another app can write a picture through openFile and
 * this app can later read its size. Every entry point goes through safeFile, which checks the
 * authority and the photo-<digits>.jpg name before building a File, so the file always sits
 * directly in that folder. newPhoto prunes files older than a day before making a name from the
 * current time in milliseconds. query answers the display name and size of one file, while insert,
 * delete and update change nothing.
 */
package za.co.fendelia.driver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves trip photos kept in the cache directory. The camera app writes straight into this
 * provider; only names of the form photo-&lt;digits&gt;.jpg are accepted.
 */
public class PhotoProvider extends ContentProvider {
    static final String AUTHORITY = "za.co.fendelia.driver.photos";
    /**
     * 24·60·60·1000 = 86,400,000 ms, so cleanup removes any file last modified more than a day
     * ago.
     */
    private static final long KEEP_MS = 24L * 60 * 60 * 1000;

    /**
     * Every call rebuilds the path and runs mkdirs, so callers never have to create the folder
     * first; the mkdirs result is ignored.
     */
    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "photos");
        d.mkdirs();
        return d;
    }

    /**
     * The name comes from the clock, e.g. 1234 ms gives photo-1234.jpg, which matches safeFile's
     * pattern; no file exists until a writer opens this URI through openFile.
     */
    static Uri newPhoto(Context c) {
        cleanup(c);
        return Uri.parse("content://" + AUTHORITY + "/photo-" + System.currentTimeMillis() + ".jpg");
    }

    static long size(Context c, Uri uri) {
        File f = safeFile(c, uri);
        // Also 0 when the name is valid but nothing has been written yet, because File.length
        // returns 0 for a missing file.
        return f == null ? 0 : f.length();
    }

    static void cleanup(Context c) {
        File[] files = dir(c).listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File f : files) {
            // A failed delete is ignored, so that file is simply tried again on the next cleanup.
            if (now - f.lastModified() > KEEP_MS) f.delete();
        }
    }

    private static File safeFile(Context c, Uri uri) {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) return null;
        String name = uri.getLastPathSegment();
        // matches needs the whole name to fit: "photo-42.jpg" passes, while "photo-.jpg" or any
        // name with a slash fails.
        if (name == null || !name.matches("photo-\\d+\\.jpg")) return null;
        return new File(dir(c), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = safeFile(getContext(), uri);
        if (f == null) throw new FileNotFoundException("not a Fendelia photo");
        // MODE_CREATE is added to whatever mode the caller asked for, so a writer can open a name
        // that does not exist on disk yet.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode)
                | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = safeFile(getContext(), uri);
        if (f == null) return null;
        // With no projection both known columns are returned; any other requested column stays
        // null in the single row.
        if (projection == null) projection = new String[] { "_display_name", "_size" };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if ("_display_name".equals(projection[i])) row[i] = f.getName();
            else if ("_size".equals(projection[i])) row[i] = f.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
