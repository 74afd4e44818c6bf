/*
 * Serves the web page's file inputs and full-screen views. A file input opens the system content
 * picker under request code 3. Its callback is stored on the activity, and any earlier pending
 * callback is answered with null first. A full-screen view replaces the WebView inside the
 * activity's root layout until the page hides it. Only one such view is shown at a time.
 */
package app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.namanskshetty.cloudvault.MainActivity;

public final class CloudChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public CloudChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> callback, final FileChooserParams params) {
        MainActivity activity = this.activity;
        // Answering the earlier callback with null cancels that chooser, so the page is not left
        // waiting when a new one opens.
        if (activity.filePickerCallback != null) {
            activity.filePickerCallback.onReceiveValue(null);
        }
        activity.filePickerCallback = callback;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        // Multiple selection is offered only when the page's input allows it.
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            activity.startActivityForResult(pick, 3);
            return true;
        } catch (ActivityNotFoundException e) {
            // Returning false with the callback cleared tells the WebView that no chooser was
            // opened.
            activity.filePickerCallback = null;
            return false;
        }
    }

    @Override
    public final void onShowCustomView(final View view, final CustomViewCallback callback) {
        // Show the page's full-screen view in place of the WebView.
        MainActivity activity = this.activity;
        // A second full-screen request while one is showing is refused at once by calling its
        // hidden callback.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.root.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.webView.setVisibility(View.GONE);
    }

    @Override
    public final void onHideCustomView() {
        MainActivity activity = this.activity;
        if (activity.customView == null) {
            return;
        }
        activity.root.removeView(activity.customView);
        activity.customView = null;
        activity.webView.setVisibility(View.VISIBLE);
        // The callback of the view being closed is told it is hidden; the stored callback itself
        // is left in place.
        if (activity.customViewCallback != null) {
            activity.customViewCallback.onCustomViewHidden();
        }
    }
}
