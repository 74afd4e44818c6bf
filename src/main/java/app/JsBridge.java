/*
 * The page's interface to the app, added to the WebView as CVNative. Each call that changes
 * something posts its job on the activity's mainHandler, since the page calls in on a WebView
 * thread.
 */
package app;

import android.webkit.JavascriptInterface;

import com.namanskshetty.cloudvault.MainActivity;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(final MainActivity activity) {
        this.activity = activity;
    }

    /** Picks files to upload into the destination folder with this name and id. */
    @JavascriptInterface
    public void pickFiles(final String destination, final String destinationId) {
        this.activity.mainHandler.post(new FilePickerLauncher(this, destination, destinationId, 1));
    }

    /** Picks a folder to upload, with its subfolders, into the destination folder. */
    @JavascriptInterface
    public void pickFolder(final String destination, final String destinationId) {
        this.activity.mainHandler.post(new FilePickerLauncher(this, destination, destinationId, 0));
    }

    @JavascriptInterface
    public void startUploads() {
        this.activity.mainHandler.post(new ServiceCommand(this, 0));
    }

    @JavascriptInterface
    public void retryFailed() {
        this.activity.mainHandler.post(new ServiceCommand(this, 1));
    }

    @JavascriptInterface
    public void cancelUploads() {
        this.activity.mainHandler.post(new ServiceCommand(this, 2));
    }

    /** The queue's items with their names, destinations, sizes, states and messages, as JSON. */
    @JavascriptInterface
    public String getQueue() {
        return UploadQueue.getInstance(this.activity).toJson();
    }
}
