/*
 * Takes the items a scan has collected and turns them into a running upload. It merges them into
 * the shared UploadQueue, starts UploadService in the foreground and tells the user how many files
 * are going. It also pings the page hook so the page knows the queue changed. An empty list only
 * shows a message.
 */
package app;

import android.content.Intent;

import com.namanskshetty.cloudvault.MainActivity;
import com.namanskshetty.cloudvault.UploadService;

import java.util.ArrayList;

public final class UploadStarter implements Runnable {
    public final MainActivity activity;
    public final ArrayList<UploadItem> files;
    public final int emptyCount;
    public final int unreadableCount;

    public UploadStarter(final MainActivity activity, final ArrayList<UploadItem> files, final int emptyCount, final int unreadableCount) {
        this.activity = activity;
        this.files = files;
        this.emptyCount = emptyCount;
        this.unreadableCount = unreadableCount;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Returns before touching the queue or the service. The message names empty files only
        // when some were skipped.
        if (this.files.isEmpty()) {
            activity.showMessage(this.emptyCount > 0 ? "Nothing to upload: those files are empty." : "Nothing to upload.");
            return;
        }
        UploadQueue queue = UploadQueue.getInstance(activity);
        synchronized (queue) {
            // When nothing is active any more, the finished batch is cleared
            // before the new one is added.
            if (queue.countActive() == 0) {
                for (UploadItem old : queue.items) {
                    UploadQueue.deleteTempFile(old);
                }
                queue.items.clear();
            }
            queue.items.addAll(this.files);
            // nextIndex goes back to 0 once the new items are added, and the queue is then saved.
            queue.nextIndex = 0;
            queue.saveQueue(true);
        }
        activity.startForegroundService(new Intent(activity, UploadService.class).setAction("start"));
        // For example, 3 ready, 2 unreadable and 1 empty give "Uploading 3 files in the background
        // (2 couldn't be read) (1 empty skipped)".
        StringBuilder message = new StringBuilder("Uploading ")
            .append(this.files.size())
            .append(this.files.size() == 1 ? " file" : " files")
            .append(" in the background");
        if (this.unreadableCount > 0) {
            message.append(" (").append(this.unreadableCount).append(" couldn't be read)");
        }
        if (this.emptyCount > 0) {
            message.append(" (").append(this.emptyCount).append(" empty skipped)");
        }
        activity.showMessage(message.toString());
        activity.webView.evaluateJavascript("window.CVNativeChanged&&CVNativeChanged()", null);
    }
}
