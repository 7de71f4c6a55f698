/*
 * Stand-in for the system's document-tree picker and its storage provider: it serves a folder of
 * this machine through DocumentsContract tree URIs (children, the document itself, display name,
 * MIME type, size, opening a file), so a run hands treeUri(folder) back to LauncherActivity
 * through onActivityResult as the picker would. Document ids are absolute paths.
 */
package com.bralato.game.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import org.robolectric.Robolectric;

public class TreeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.bralato.game.stubs.tree";

    /** Registers the provider with the running Robolectric app. */
    public static void install() {
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
    }

    /** The tree URI the picker would return for this folder. */
    public static Uri treeUri(File dir) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File doc = new File(DocumentsContract.getDocumentId(uri));
        String[] cols = projection != null ? projection : new String[] {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE };
        MatrixCursor c = new MatrixCursor(cols);
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] rows = children ? doc.listFiles() : (doc.exists() ? new File[] { doc } : null);
        if (rows == null) return c;
        for (File f : rows) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                switch (cols[i]) {
                    case Document.COLUMN_DOCUMENT_ID: row[i] = f.getAbsolutePath(); break;
                    case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                    case Document.COLUMN_MIME_TYPE:
                        row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
                        break;
                    case Document.COLUMN_SIZE: row[i] = f.isDirectory() ? null : f.length(); break;
                    default: row[i] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return new File(DocumentsContract.getDocumentId(uri)).isDirectory()
            ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
