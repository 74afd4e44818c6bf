package com.namanskshetty.cloudvault;

import static com.namanskshetty.cloudvault.TestSupport.await;
import static com.namanskshetty.cloudvault.TestSupport.file;
import static com.namanskshetty.cloudvault.TestSupport.picked;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.CloudChromeClient;
import app.CloudWebViewClient;
import app.DownloadStarter;
import app.JsBridge;
import app.UploadItem;
import app.UploadQueue;
import cloud.CloudServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Each of the app's jobs, through MainActivity as Robolectric starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudVaultTest {
    private static Path data;
    private MainActivity activity;
    private ShadowActivity screen;
    private ShadowWebView web;
    private JsBridge page;

    @Before
    public void setUp() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("cloud");
            CloudServer.start(data, "target/cloud.p12");
        }
        restartApp();
        TestSupport.phone = Files.createTempDirectory("phone");
        Robolectric.buildContentProvider(TestSupport.Docs.class).create("docs");
        // Signs in at the stand-in and keeps the cookie where the WebView would.
        CookieManager.getInstance().setCookie("https://cloud.example",
            new URL("https://cloud.example/login").openConnection().getHeaderField("Set-Cookie"));
        CookieManager.getInstance().setAcceptCookie(false);
        startApp();
    }

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = shadowOf(activity);
        web = shadowOf(activity.webView);
        page = (JsBridge) web.getJavascriptInterface("CVNative");
    }

    /** A new process starts without the queue in memory. */
    private static void restartApp() throws Exception {
        Field instance = UploadQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void awaitToast(final String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) ->
                method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    private static WebChromeClient.FileChooserParams chooser(final int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** The page's file or folder pick, answered with this result. */
    private ShadowActivity.IntentForResult pick(final boolean folder, final Intent result) {
        if (folder) {
            page.pickFolder("Docs", "d1");
        } else {
            page.pickFiles("Docs", "d1");
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        screen.receiveResult(pick.intent, -1, result);
        return pick;
    }

    /** Queues the files into the destination as the file pick does. */
    private void enqueue(final String destination, final Uri... uris) {
        ArrayList<UploadItem> items = new ArrayList<>();
        for (Uri uri : uris) {
            items.add(MainActivity.newItem(uri, destination, "d1", false));
        }
        activity.enqueueUris(items, destination, "d1", false, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the service from the next intent that the app started and runs it until it stops itself. */
    private static UploadService runService() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private UploadItem item(final int index) {
        return UploadQueue.getInstance(activity).items.get(index);
    }

    private static String stored(final String path) throws Exception {
        return Files.readString(data.resolve("uploads").resolve(path));
    }

    private Notification summary() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2);
    }

    @Test
    public void startOpensFilesPageInWebViewFillingWindow() {
        System.out.println("MainActivity opened " + web.getLastLoadedUrl());
        assertEquals("https://cloud.example/files", web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(web.getWebViewClient() instanceof CloudWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof CloudChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadStarter);
        assertSame(activity.root, activity.webView.getParent());
        assertSame(activity.root, screen.getContentView());
        activity.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(4, activity.root.getPaddingBottom());
    }

    @Test
    public void ownHttpsLinksStayAndOthersOpenOutside() {
        WebViewClient client = web.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://cloud.example/files/a", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://cloud.example/x", true)));
        assertEquals("http://cloud.example/x", screen.getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", true)));
        assertEquals("No app can open that link.", toast());
    }

    @Test
    public void failedMainFrameShowsOfflinePage() {
        WebViewClient client = web.getWebViewClient();
        client.onReceivedError(activity.webView, request("https://cloud.example/app.js", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());
        client.onReceivedError(activity.webView, request("https://cloud.example/files", true), null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<a href='https://cloud.example/files'"));
    }

    @Test
    public void cookiesAreAccepted() {
        assertTrue(CookieManager.getInstance().acceptCookie());
        web.getWebViewClient().onPageFinished(activity.webView, "https://cloud.example/files");
    }

    @Test
    public void pageFileInputGetsPickedUrisOrNull() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = web.getWebChromeClient();
        chrome.onShowFileChooser(activity.webView, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        Uri a = Uri.parse("content://docs/document/a");
        screen.receiveResult(pick.intent, -1, picked(a, a));
        assertArrayEquals(new Uri[] { a, a }, answers.get(0));
        chrome.onShowFileChooser(activity.webView, callback, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, 0, null);
        assertEquals(Arrays.asList(answers.get(0), null), answers);
    }

    @Test
    public void fullScreenViewReplacesWebViewUntilHidden() {
        View video = new View(activity);
        web.getWebChromeClient().onShowCustomView(video, () -> video.setTag("hidden"));
        assertSame(activity.root, video.getParent());
        assertEquals(View.GONE, activity.webView.getVisibility());
        web.getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals("hidden", video.getTag());
    }

    @Test
    public void pageDownloadBecomesDownloadManagerJob() {
        web.getDownloadListener().onDownloadStart("https://cloud.example/api/download/7", "TestAgent",
            "attachment; filename=\"report.pdf\"", "application/pdf", 12);
        DownloadManager.Request job = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertTrue(shadowOf(job).getRequestHeaders().contains(
            Pair.create("Cookie", CookieManager.getInstance().getCookie("https://cloud.example"))));
        assertTrue(shadowOf(job).getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertTrue(shadowOf(job).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("Downloading report.pdf", toast());
    }

    @Test
    public void backAsksPageThenGoesBackOrCloses() {
        activity.onBackPressed();
        assertEquals("window.CVNativeBack&&CVNativeBack()", web.getLastEvaluatedJavascript());
        ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        web.setCanGoBack(true);
        answer.onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());
        answer.onReceiveValue("null");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        answer.onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedFilesUploadIntoDestination() throws Exception {
        assertEquals(1, pick(false, picked(file("a.txt", "hello"), file("empty.txt", ""))).requestCode);
        awaitToast("Uploading 1 file in the background (1 empty skipped)");
        runService();
        assertEquals("hello", stored("Docs/a.txt"));
    }

    @Test
    public void nothingLeftToUploadShowsMessage() throws Exception {
        pick(false, picked(file("empty.txt", "")));
        awaitToast("Nothing to upload: those files are empty.");
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gone/x")));
        awaitToast("Nothing to upload.");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pickedFolderUploadsUnderItsSubfolders() throws Exception {
        file("Trip/a.txt", "A");
        file("Trip/Day 2/b.txt", "BB");
        file("Trip/Day 2/empty.txt", "");
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "Trip"));
        assertEquals(2, pick(true, tree).requestCode);
        awaitToast("Uploading 2 files in the background (1 empty skipped)");
        runService();
        assertEquals("A", stored("Docs/Trip/a.txt"));
        assertEquals("BB", stored("Docs/Trip/Day 2/b.txt"));
    }

    @Test
    public void sharedFilesUploadIntoFromPhone() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
            Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("s1.txt", "one"), file("s2.txt", "two"))))).setup();
        awaitToast("Uploading 2 files in the background");
        // The copies are uploaded after the sharing app's grant, and here its file, is gone.
        Files.delete(TestSupport.phone.resolve("s1.txt"));
        runService();
        assertEquals("one", stored("From phone/s1.txt"));
        assertEquals("two", stored("From phone/s2.txt"));
    }

    @Test
    public void serviceRecordsEachOutcomeAndEndsWithSummary() throws Exception {
        enqueue("Docs", file("a.txt", "hello"), Uri.parse("content://gone/lost.txt"));
        enqueue("../outside", file("b.txt", "refused"));
        UploadService service = runService();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("done", item(0).state);
        assertTrue(item(1).message.startsWith("Network problem: "));
        assertEquals("Invalid destination.", item(2).message);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("1 uploaded, 2 failed", summary().extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.CVNativeChanged&&CVNativeChanged()", web.getLastEvaluatedJavascript());
    }

    @Test
    public void refusedSignInStopsAllAndKeepsItemPending() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        enqueue("Docs", file("a.txt", "hello"), file("b.txt", "hello"));
        runService();
        assertEquals(2, UploadQueue.getInstance(activity).countActive());
        assertEquals("Sign in again to upload the rest", summary().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pageReadsQueueAndRetriesFailed() throws Exception {
        enqueue("Docs", DocumentsContract.buildDocumentUri("docs", "later.txt"));
        runService();
        JSONObject shown = new JSONArray(page.getQueue()).getJSONObject(0);
        assertEquals("later.txt", shown.getString("fileName"));
        assertEquals("failed", shown.getString("state"));
        file("later.txt", "now here");
        page.retryFailed();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        assertEquals("now here", stored("Docs/later.txt"));
    }

    @Test
    public void cancelCancelsPendingSoNextBatchReplacesThem() throws Exception {
        enqueue("Docs", file("a.txt", "A"));
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        page.cancelUploads();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        assertEquals("cancelled", item(0).state);
        enqueue("Docs", file("c.txt", "C"));
        assertEquals("c.txt", item(0).fileName);
    }

    @Test
    public void savedQueueReloadsAfterRestartAndResumes() throws Exception {
        enqueue("Docs", file("a.txt", "hello"));
        UploadQueue.getInstance(activity).takeNextPending();
        restartApp();
        assertEquals("pending", item(0).state);
        runService();
        assertEquals("hello", stored("Docs/a.txt"));
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        Path version = data.resolve("static/app-version.json");
        Files.createDirectories(version.getParent());
        Files.writeString(version, "{\"versionCode\":3,\"versionName\":\"1.3\",\"url\":\"/static/v3.apk\"}");
        try {
            startApp();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            Files.delete(version);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available (1.3)", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://cloud.example/static/v3.apk", screen.getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("No browser found to download the update.", toast());
    }

    @Test
    public void notificationPermissionIsAskedBeforeUploads() {
        page.pickFiles("Docs", "d1");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
            screen.getLastRequestedPermission().requestedPermissions);
    }
}
