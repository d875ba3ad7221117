/*
 * Maps between app files and content Uris and serves those files to other apps. getUriForFile and
 * getFileForUri both rebuild the name-to-folder table from the paths xml on every call. The first
 * picks the root that contains a file and encodes the root's name and the relative path; the
 * second decodes them back and resolves a canonical file that must stay inside that root.
 * openFile, getType and query all start from that resolution, while insert, delete and update
 * change nothing.
 */
package com.ixtalor.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares app files with other apps as content://authority/name/path Uris. The shareable folders
 * are the named roots in xml/xt_file_provider_paths.
 */
public class FileProvider extends ContentProvider {
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Root name to canonical folder, as the paths xml declares them.
     */
    private static Map<String, File> getRoots(Context context) {
        Map<String, File> roots = new HashMap<>();
        int xmlId = context.getResources().getIdentifier("xt_file_provider_paths", "xml", context.getPackageName());
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                File base;
                // Only these two tags make roots and other tags are skipped; a later root with the
                // same name replaces an earlier one.
                switch (parser.getName()) {
                    // The storage root, found the way the public folders (Pictures, ...) are found.
                    case "external-path": base = Environment.getExternalStoragePublicDirectory(""); break;
                    case "external-files-path": base = context.getExternalFilesDir(null); break;
                    default: continue;
                }
                String path = parser.getAttributeValue(null, "path");
                // Canonical folders let the prefix checks below compare resolved paths; a missing
                // path attribute makes the root the base folder itself.
                roots.put(parser.getAttributeValue(null, "name"), new File(base, path != null ? path : "").getCanonicalFile());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse xt_file_provider_paths", e);
        } finally {
            parser.close();
        }
        return roots;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // The deepest root that holds the file names it.
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : getRoots(context).entrySet()) {
            String rootPath = root.getValue().getPath();
            // The separator keeps root /a/files from claiming /a/files2/x. Example: roots
            // ext=/storage/emulated/0 and pics=/storage/emulated/0/Pictures both hold
            // /storage/emulated/0/Pictures/a.png; pics is longer, so it wins.
            if ((path.equals(rootPath) || path.startsWith(rootPath + File.separator))
                    && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        // Drops the root and its separator; a file equal to its root yields an empty relative
        // path, which is why the index is capped with min.
        String relative = path.substring(Math.min(path.length(), best.getValue().getPath().length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/")).build();
    }

    private File getFileForUri(Uri uri) {
        // Drops the leading slash; the first segment is the root name and the rest, decoded, is
        // the relative path, so a Uri with only the root name maps to the root folder.
        String path = uri.getEncodedPath().substring(1);
        int split = path.indexOf('/');
        File root = getRoots(getContext()).get(Uri.decode(split < 0 ? path : path.substring(0, split)));
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File file;
        try {
            file = new File(root, split < 0 ? "" : Uri.decode(path.substring(split + 1))).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        // Canonicalizing resolves .. and symbolic links, so a path such as pics/../x that ends
        // outside the root is refused here.
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) throw new SecurityException("Resolved path jumped beyond configured root");
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string ("r", "w", "rw", ...) into open flags; a file
        // that cannot be opened raises FileNotFoundException.
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = getFileForUri(uri).getName();
        // Takes the text after the last dot, lower-cased, so a.JPG looks up jpg; a name without a
        // dot looks up the whole name, and an unknown type falls back to octet-stream.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * The display name and size of the file, as OpenableColumns describes them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        // Requested columns other than the two openable ones stay null in the single row; a
        // missing file reports size 0.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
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
