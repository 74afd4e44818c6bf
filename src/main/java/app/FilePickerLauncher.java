/*
 * Opens a system picker for files to upload. It first stores the destination name and id on the
 * activity, with null turned into an empty string, and asks for notification permission. Mode 0
 * opens the folder-tree picker under request code 2. Any other mode opens the multi-select
 * document picker for any type under request code 1. Both branches set the same activity state
 * before the picker starts.
 */
package app;

import android.content.Intent;

import com.namanskshetty.cloudvault.MainActivity;

public final class FilePickerLauncher implements Runnable {
    public final int mode;
    public final JsBridge host;
    public final String pendingName;
    public final String pendingId;

    public FilePickerLauncher(final JsBridge host, final String pendingName, final String pendingId, final int mode) {
        this.mode = mode;
        this.host = host;
        this.pendingName = pendingName;
        this.pendingId = pendingId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final MainActivity activity = this.host.activity;
                activity.pickDir = this.pendingName == null ? "" : this.pendingName;
                activity.pickUid = this.pendingId == null ? "" : this.pendingId;
                activity.requestNotificationPermission();
                // The folder-tree picker is started with request code 2.
                activity.startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 2);
                return;
            }
            default: {
                MainActivity activity = this.host.activity;
                activity.pickDir = this.pendingName == null ? "" : this.pendingName;
                activity.pickUid = this.pendingId == null ? "" : this.pendingId;
                activity.requestNotificationPermission();
                // Any openable file of any type, with several allowed at once, under request code
                // 1.
                activity.startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                    1);
                return;
            }
        }
    }
}
