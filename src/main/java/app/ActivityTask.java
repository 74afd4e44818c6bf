/*
 * Runs one of three jobs on the activity, chosen by mode. Mode 0 hands a ready list of items to
 * enqueueUris. Mode 1 walks a user-picked document tree breadth-first, turning every non-empty
 * file into an UploadItem. It then posts an UploadStarter with the count of empty files. Any other
 * mode shows the update dialog. The versionName and notes fields are reused per mode: the
 * destination path and its id in modes 0 and 1, and the real version name and release notes in
 * the dialog.
 */
package app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.namanskshetty.cloudvault.MainActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;

public final class ActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;
    public final String versionName;
    public final String notes;

    /**
     * General constructor; payload must match the mode. That means an ArrayList of UploadItem for
     * 0, a tree Uri for 1 and a String url otherwise.
     */
    public ActivityTask(final MainActivity activity, final Object payload, final String versionName, final String notes, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.versionName = versionName;
        this.notes = notes;
    }

    /**
     * Update-dialog constructor; mode is fixed at 2, which falls to the default branch.
     */
    public ActivityTask(final MainActivity activity, final String versionName, final String notes, final String url) {
        this.mode = 2;
        this.activity = activity;
        this.versionName = versionName;
        this.notes = notes;
        this.payload = url;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.activity.enqueueUris((ArrayList<UploadItem>) this.payload, this.versionName, this.notes, false, false);
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                Uri tree = (Uri) this.payload;
                final ContentResolver resolver = activity.getContentResolver();
                // The id of the picked folder itself. It starts the walk, and with it the folder's
                // own name is looked up.
                String treeDocumentId = DocumentsContract.getTreeDocumentId(tree);
                // Display name of the picked folder; "Folder" if the provider gives none.
                String rootName = "Folder";
                try (Cursor c = resolver.query(
                        DocumentsContract.buildDocumentUriUsingTree(tree, treeDocumentId),
                        new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                        null, null, null)) {
                    if (c != null && c.moveToFirst() && !c.isNull(0)) {
                        rootName = c.getString(0);
                    }
                } catch (Exception ignored) {
                }
                // Items gather here across the whole walk and are handed over in one batch at the
                // end.
                ArrayList<UploadItem> items = new ArrayList<>();
                int emptySkipped = 0;
                ArrayDeque<String[]> queue = new ArrayDeque<>();
                // Each queue entry pairs a document id with the destination path for its contents.
                // The path is built by joinPath from the parent's path and the folder's display
                // name, starting from versionName plus the root folder name.
                queue.add(new String[] { treeDocumentId, MainActivity.joinPath(this.versionName, rootName) });
                String[] columns = new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE
                };
                // Breadth-first: subfolders go to the back of the queue, so shallower folders are
                // listed before deeper ones.
                while (!queue.isEmpty()) {
                    String[] dir = queue.poll();
                    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir[0]);
                    try (Cursor c = resolver.query(childrenUri, columns, null, null, null)) {
                        // A provider that returns no cursor for a folder just leaves that folder
                        // out.
                        if (c == null) continue;
                        while (c.moveToNext()) {
                            String docId = c.getString(0);
                            String name = c.getString(1);
                            boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR
                                    .equals(c.getString(2));
                            if (isDir) {
                                queue.add(new String[] { docId, MainActivity.joinPath(dir[1], name) });
                            } else {
                                // A missing size becomes -1, so files of unknown size are still
                                // queued; only an exact 0 is skipped.
                                long size = c.isNull(3) ? -1 : c.getLong(3);
                                // Skip 0-byte files; they are only counted.
                                if (size == 0) {
                                    emptySkipped++;
                                    continue;
                                }
                                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
                                // Each file gets its document Uri under the tree grant, the path
                                // of the folder that holds it, and the destination id.
                                UploadItem item = MainActivity.newItem(docUri, dir[1], this.notes, true);
                                item.fileName = name;
                                item.sizeBytes = size;
                                items.add(item);
                            }
                        }
                    } catch (Exception e) {
                        // A subfolder we can't list is skipped rather than failing the batch.
                    }
                }
                // The unreadable count is 0 because this walk skips unlistable folders instead of
                // counting them.
                activity.mainHandler.post(new UploadStarter(activity, items, emptySkipped, 0));
                return;
            }
            default: {
                // No dialog is built for an activity that is already finishing.
                if (!this.activity.isFinishing()) {
                    // The title gains the version in parentheses only when versionName is
                    // non-empty. For example, "1.3" gives "Update available (1.3)". Notes, when
                    // present, come before the fixed install hint.
                    new AlertDialog.Builder(this.activity).setTitle("Update available" + (this.versionName.isEmpty() ? "" : " (" + this.versionName + ")")).setMessage((this.notes.isEmpty() ? "" : this.notes + "\n\n") + "Download it, then open the file to install. Your uploads and sign-in are kept.").setPositiveButton("Download", new UpdateDownloadListener(this.activity, (String)this.payload)).setNegativeButton("Later", null).show();
                }
                return;
            }
        }
    }
}
