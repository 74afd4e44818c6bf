/*
 * Keeps the WebView on the app's own https host and opens every other link in an outside app. It
 * flushes cookies after each page so the sign-in survives a restart. A failed main-frame load is
 * replaced by a small offline page with a retry link.
 */
package app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.namanskshetty.cloudvault.MainActivity;

public final class CloudWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public CloudWebViewClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        // Flush in-memory session cookies to disk so the sign-in survives app restarts.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // Failed images, scripts and other subresources leave the page as it is.
        if (!request.isForMainFrame()) {
            return;
        }
        String page = "<html><body style='font-family:sans-serif;text-align:center;padding:30vh 24px;color:#667'>"
            + "<h2>Can't reach CloudVault</h2><p>Check your connection.</p>"
            + "<p><a href='https://cloud.example/files' style='color:#6366f1'>Try again</a></p>"
            + "</body></html>";
        // The failed URL is given as the history URL, so the error page takes that entry's place
        // in history.
        view.loadDataWithBaseURL("https://cloud.example", page, "text/html", "utf-8", request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Internal means https and an exact host match. A plain http link or a subdomain of the
        // host is therefore opened outside.
        boolean internal = "https".equals(uri.getScheme()) && activity.host.equals(uri.getHost());
        if (internal) {
            return false;
        }
        // Hand off anything outside the app's own host to another app.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            activity.showMessage("No app can open that link.");
        }
        // Returning true stops the WebView from loading the link itself, even when no app could
        // open it.
        return true;
    }
}
