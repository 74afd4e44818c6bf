/*
 * Uploads the shared UploadQueue in the foreground. "start" shows the progress notification and
 * starts the workers (QueuedTask mode 2) unless they already run; "cancel" stops them after their
 * current item and cancels the items still pending. The last worker to end calls finishUpload,
 * which posts a summary and stops the service.
 */
package com.namanskshetty.cloudvault;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import app.ForegroundNotifier;
import app.QueuedTask;
import app.RequestException;
import app.StorageException;
import app.UploadException;
import app.UploadItem;
import app.UploadQueue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadService extends Service {
    private static final int WORKERS = 2;

    public volatile boolean stopRequested;
    // "auth" when the server refused the sign-in, "cancel" when the user cancelled.
    public volatile String stopReason;
    public final AtomicInteger activeWorkers = new AtomicInteger();
    private NotificationManager notifications;

    @Override
    public void onCreate() {
        super.onCreate();
        notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(
            new NotificationChannel("uploads", "Uploads", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "cancel".equals(intent.getAction())) {
            stopRequested = true;
            stopReason = "cancel";
            UploadQueue queue = UploadQueue.getInstance(this);
            synchronized (queue) {
                // Cancelled items no longer count as active, so the next batch replaces them.
                for (UploadItem item : queue.items) {
                    if ("pending".equals(item.state)) {
                        item.state = "cancelled";
                    }
                }
                queue.saveQueue(false);
            }
            tellPage();
            if (activeWorkers.get() == 0) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        Notification notification = progress(0, 0);
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundNotifier.startForegroundNotification(this, notification);
        } else {
            startForeground(1, notification);
        }
        // Running workers pick up the new items themselves.
        if (activeWorkers.get() == 0) {
            stopRequested = false;
            stopReason = null;
            for (int i = 0; i < WORKERS; i++) {
                activeWorkers.incrementAndGet();
                new Thread(new QueuedTask(this, 2), "upload-" + i).start();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends the item's bytes, from its cached copy or its Uri, with the WebView's session cookie.
     * Returns "done"; throws UploadException for a refused sign-in, StorageException when the
     * server cannot store the file and RequestException for any other refusal.
     */
    public String uploadFile(final UploadItem item) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://cloud.example/api/upload?path="
            + URLEncoder.encode(item.destination, "UTF-8") + "&id=" + URLEncoder.encode(item.destinationId, "UTF-8")
            + "&name=" + URLEncoder.encode(item.fileName, "UTF-8")).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        String cookie = CookieManager.getInstance().getCookie("https://cloud.example");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = item.tempFile != null
                ? new FileInputStream(item.tempFile)
                : getContentResolver().openInputStream(Uri.parse(item.uri));
             OutputStream out = connection.getOutputStream()) {
            copy(in, out);
        }
        int code = connection.getResponseCode();
        if (code / 100 == 2) {
            return "done";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream error = connection.getErrorStream()) {
            if (error != null) {
                copy(error, body);
            }
        }
        String message = body.toString("UTF-8").trim();
        if (code == 401) {
            throw new UploadException(message);
        }
        if (code == 503) {
            throw new StorageException(message);
        }
        throw new RequestException(message);
    }

    /** Copies the stream to the end and returns the count of bytes. */
    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    public void updateProgress(final boolean notifyPage) {
        UploadQueue queue = UploadQueue.getInstance(this);
        int total;
        int finished;
        synchronized (queue) {
            total = queue.items.size();
            finished = total - queue.countActive();
        }
        notifications.notify(1, progress(finished, total));
        if (notifyPage) {
            tellPage();
        }
    }

    public void finishUpload() {
        UploadQueue queue = UploadQueue.getInstance(this);
        int done = 0;
        int failed = 0;
        synchronized (queue) {
            for (UploadItem item : queue.items) {
                if ("done".equals(item.state)) {
                    done++;
                } else if ("failed".equals(item.state)) {
                    failed++;
                }
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        notifications.notify(2, new Notification.Builder(this, "uploads")
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("auth".equals(stopReason) ? "Sign in again to upload the rest" : "Uploads finished")
            .setContentText(done + " uploaded, " + failed + " failed")
            .setAutoCancel(true)
            .build());
        tellPage();
        stopSelf();
    }

    private Notification progress(final int finished, final int total) {
        return new Notification.Builder(this, "uploads")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading files")
            .setContentText(finished + " of " + total)
            .setProgress(total, finished, total == 0)
            .setOngoing(true)
            .build();
    }

    /** Runs the page's CVNativeChanged hook in the running activity, if there is one. */
    private void tellPage() {
        MainActivity activity = MainActivity.running;
        if (activity != null) {
            new QueuedTask(activity, 0).run();
        }
    }
}
