/*
 * Serves local files through document URIs whose document ID is the absolute path. Child queries
 * list the folder, other queries describe one file, and size is null for folders and for links
 * with no target.
 */
package com.bellevel.reader;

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
import java.net.URLConnection;

/**
 * Stand-in for the system's document storage behind its pickers: a ContentProvider over local
 * files and folders. A document's ID is the file's absolute path, and its URIs are shaped as
 * DocumentsContract builds them, so the app's tree and child queries and its reads and writes
 * reach real files.
 */
public class LocalDocuments extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File target = new File(DocumentsContract.getDocumentId(uri));
        if (projection == null) {
            projection = new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] rows = uri.getPath().endsWith("/children") ? target.listFiles() : new File[] {target};
        if (rows == null) return null;
        for (File file : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case Document.COLUMN_DOCUMENT_ID: row[i] = file.getAbsolutePath(); break;
                    case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                    case Document.COLUMN_MIME_TYPE: row[i] = type(file); break;
                    // A dangling link stands for a document whose content is not on the device.
                    case Document.COLUMN_SIZE: row[i] = file.isDirectory() || !file.exists() ? null : file.length(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static String type(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String guessed = URLConnection.guessContentTypeFromName(file.getName());
        return guessed == null ? "application/octet-stream" : guessed;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(DocumentsContract.getDocumentId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return type(new File(DocumentsContract.getDocumentId(uri))); }
    /**
     * Insert, delete and update change nothing and return null or 0 here, whereas Android's
     * DocumentsProvider throws UnsupportedOperationException for them.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
