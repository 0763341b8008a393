/*
 * Stand-in for androidx.core's FileProvider, which is not served here. It shares files under the
 * app's external files directory (Context.getExternalFilesDir(null)) as
 * content://<authority>/external_files/<path inside it>. getUriForFile makes such a URI, and the
 * provider declared in the manifest under that authority opens it read-only, and answers the
 * display name, size and MIME type, for the app that the URI is granted to (the package
 * installer). It needs no file-paths meta-data and cannot insert, update or delete.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class FileProvider extends ContentProvider {
    private static final String ROOT_NAME = "external_files";

    /**
     * Throws IllegalArgumentException when the file is not inside the shared directory.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String root = canonical(context.getExternalFilesDir(null));
        String path = canonical(file);
        if (root == null || path == null || !path.startsWith(root + "/")) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(ROOT_NAME) + '/' + Uri.encode(path.substring(root.length() + 1), "/"))
                .build();
    }

    private static String canonical(File file) {
        try {
            return file == null ? null : file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file a URI of this provider names; throws for another root or a path that leaves it.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String encoded = uri.getEncodedPath();
        int slash = encoded == null ? -1 : encoded.indexOf('/', 1);
        if (slash < 0 || !ROOT_NAME.equals(Uri.decode(encoded.substring(1, slash)))) {
            throw new FileNotFoundException("Unknown root in " + uri);
        }
        String root = canonical(getContext().getExternalFilesDir(null));
        String path = canonical(new File(root, Uri.decode(encoded.substring(slash + 1))));
        if (root == null || path == null || !path.startsWith(root + "/")) {
            throw new FileNotFoundException("Outside the shared root: " + uri);
        }
        return new File(path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers only display name and size, the columns OpenableColumns defines.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection == null
                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        String[] kept = new String[columns.length];
        Object[] values = new Object[columns.length];
        int count = 0;
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                kept[count] = column;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                kept[count] = column;
                values[count++] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(kept, count), 1);
        cursor.addRow(Arrays.copyOf(values, count));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only provider, mode " + mode);
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
