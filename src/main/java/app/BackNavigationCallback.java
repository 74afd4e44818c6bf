/*
 * Handles the result of a page script asked to deal with Back. Unless the script returned the JSON
 * string true, the WebView goes back one history entry, or the activity finishes when there is no
 * history.
 */
package app;

import android.webkit.ValueCallback;

import com.namanskshetty.cloudvault.MainActivity;

public final class BackNavigationCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackNavigationCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(final String handled) {
        MainActivity activity = this.activity;
        if (!"true".equals(handled)) {
            if (activity.webView.canGoBack()) {
                activity.webView.goBack();
            } else {
                activity.finish();
            }
        }
    }
}
