/*
 * Holds three small jobs, chosen by mode. Mode 0 reposts itself as mode 1 on the activity's
 * mainHandler. Mode 1 calls the page's CVNativeChanged hook if the page defines one. Any other
 * mode is an upload worker running against UploadService and the shared UploadQueue. The worker
 * takes pending items until none are left or a stop is requested, uploads each one and records the
 * outcome. It keeps a shared activeWorkers count, and the worker that brings the count to zero
 * calls finishUpload.
 */
package app;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.namanskshetty.cloudvault.MainActivity;
import com.namanskshetty.cloudvault.UploadService;

public final class QueuedTask implements Runnable {
    public final int mode;
    public final ContextWrapper target;

    public QueuedTask(final ContextWrapper target, final int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                // Only moves the page notification onto mainHandler; mode 1 does the actual call.
                activity.mainHandler.post(new QueuedTask(activity, 1));
                return;
            }
            case 1: {
                ((MainActivity)this.target).webView.evaluateJavascript("window.CVNativeChanged&&CVNativeChanged()", null);
                return;
            }
            default: {
                UploadService uploadService = (UploadService)this.target;
                UploadQueue queue = UploadQueue.getInstance(uploadService);
                try {
                    // stopRequested is checked before each item, so a stop takes effect after the
                    // current upload, not in the middle of one.
                    while (!uploadService.stopRequested) {
                        UploadItem item = queue.takeNextPending();
                        if (item == null) break;
                        try {
                            String state = uploadService.uploadFile(item);
                            // The string returned by uploadFile is stored as the item's new state,
                            // with no message.
                            queue.updateState(item, state, null);
                            // Release the persisted read grant once the item has been processed.
                            if (item.permissionPersisted) {
                                try {
                                    uploadService.getContentResolver().releasePersistableUriPermission(
                                            Uri.parse(item.uri),
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } catch (Exception ignore) {
                                    // Already released, or the provider disappeared.
                                }
                            }
                        } catch (UploadException ex) {
                            // Auth failure: stop everything and keep the item pending for after re-login.
                            synchronized (queue) {
                                // The item goes back to pending while the queue's monitor is held.
                                // Its nextIndex is reset and the queue saved in the same block.
                                // Then every worker is told to stop, with reason auth.
                                item.state = "pending";
                                queue.nextIndex = 0;
                                queue.saveQueue(false);
                            }
                            uploadService.stopRequested = true;
                            uploadService.stopReason = "auth";
                        } catch (StorageException ex) {
                            // Put the item back as pending.
                            synchronized (queue) {
                                // Unlike the auth case, this sets no stop flag, so this worker
                                // moves on to the next pending item.
                                item.state = "pending";
                                queue.nextIndex = 0;
                                queue.saveQueue(false);
                            }
                        } catch (RequestException ex) {
                            queue.updateState(item, "failed", ex.getMessage());
                        } catch (Exception ex) {
                            queue.updateState(item, "failed", "Network problem: " + ex.getMessage());
                        }
                        // Progress is refreshed after every item, whatever its outcome.
                        uploadService.updateProgress(true);
                    }
                } finally {
                    // The last worker to finish winds the service down.
                    if (uploadService.activeWorkers.decrementAndGet() == 0) {
                        uploadService.finishUpload();
                    }
                }
                return;
            }
        }
    }
}
