/*
 * Builds a fake phone storage for Robolectric tests and lets tests wait on the app's background
 * work. file() writes text under the shared phone folder and returns a document Uri whose id is
 * the file's path relative to that folder. Docs answers queries and file opens for such Uris by
 * turning the id back into a file under phone. For Uris from file() to reach Docs, Docs must be
 * registered under the "docs" authority. phone must be set before file() or Docs is used.
 */
package com.namanskshetty.cloudvault;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The phone's files for the app to pick, read and walk, and waiting on the app's threads. */
final class TestSupport {
    /**
     * Root folder that every path here resolves against; it stays null until a test assigns it.
     */
    static Path phone;

    /**
     * For example, file("a/b.txt", "x") writes phone/a/b.txt and returns a document Uri whose id
     * "a/b.txt" is encoded as one path segment.
     */
    static Uri file(final String path, final String text) throws Exception {
        Path file = phone.resolve(path);
        // Creates any missing parent folders so that nested paths can be written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return DocumentsContract.buildDocumentUri("docs", path);
    }

    /** A picker's result holding these Uris. */
    static Intent picked(final Uri... uris) {
        // Needs at least one Uri; with none, uris[0] throws.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling first runs any callbacks that other threads have posted to the main looper
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // An AssertionError makes the calling test fail.
        throw new AssertionError("timed out");
    }

    /** A documents provider over the phone folder, with document ids as paths in it. */
    public static final class Docs extends ContentProvider {
        private static File fileOf(final Uri uri) {
            List<String> segments = uri.getPathSegments();
            int last = segments.size() - 1;
            // A child-documents Uri ends in "children" with the parent id just before it. A
            // document Uri ends in the id itself, which decodes back to a path such as "a/b.txt".
            return phone.resolve(segments.get("children".equals(segments.get(last)) ? last - 1 : last)).toFile();
        }

        @Override
        public Cursor query(final Uri uri, final String[] columns, final String where, final String[] args, final String order) {
            File file = fileOf(uri);
            // A child-documents Uri lists the folder's entries. Any other Uri gives one row if the
            // file exists and no rows otherwise.
            File[] rows = "children".equals(uri.getLastPathSegment()) ? file.listFiles()
                : file.exists() ? new File[] { file } : new File[0];
            // The cursor has only the caller's projection columns, so values for columns outside
            // it are dropped.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File row : rows) {
                // The id is relativized the same way file() builds it, so phone/a/b.txt gives
                // "a/b.txt".
                MatrixCursor.RowBuilder values = cursor.newRow()
                    .add("document_id", phone.relativize(row.toPath()).toString())
                    .add("_display_name", row.getName())
                    .add("mime_type", row.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "text/plain");
                // Folders report a null size and files report their length in bytes.
                values.add("_size", row.isDirectory() ? null : row.length());
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
            // The requested mode is ignored, and every file opens read-only.
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true keeps the provider usable. Writes, deletes and type lookups do nothing
         * here and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(final Uri uri) { return null; }
        @Override public Uri insert(final Uri uri, final ContentValues values) { return null; }
        @Override public int delete(final Uri uri, final String where, final String[] args) { return 0; }
        @Override public int update(final Uri uri, final ContentValues values, final String where, final String[] args) { return 0; }
    }
}
