/*
 * Turns a WebView download request into a system DownloadManager job saved in the public Downloads
 * folder. Before API 29 it first needs write access to external storage. Without that access it
 * asks for it under request code 2 and drops this download, so the user must start it again. The
 * request copies the WebView's cookie for the URL and its user agent, so the server sees the same
 * session as the page.
 */
package app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.namanskshetty.cloudvault.MainActivity;

public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;

    public DownloadStarter(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        // Files are fetched with the signed-in page, so the session
        // cookie from CookieManager rides along as a header.
        MainActivity activity = this.activity;
        if (Build.VERSION.SDK_INT < 29 && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            activity.showMessage("Allow storage access, then tap Download again.");
            return;
        }
        // The name comes from the URL, Content-Disposition and MIME type. It serves as the
        // notification title, the saved file name and the toast text.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setTitle(fileName);
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Download progress is shown, and the notification stays after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        activity.showMessage("Downloading " + fileName);
    }
}
