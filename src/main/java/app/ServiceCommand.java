/*
 * Runs a service command for the JsBridge host, chosen by mode. Mode 0 starts uploading. Mode 1
 * puts failed items back in the queue and then starts. Any other mode sends a cancel command
 * through plain startService.
 */
package app;

import android.content.Context;
import android.content.Intent;

import com.namanskshetty.cloudvault.UploadService;

public final class ServiceCommand implements Runnable {
    public final int mode;
    public final JsBridge host;

    public ServiceCommand(final JsBridge host, final int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context context = this.host.activity;
                context.startForegroundService(new Intent(context, UploadService.class).setAction("start"));
                return;
            }
            case 1: {
                Context context = this.host.activity;
                // The failed items are requeued before the start command is sent.
                UploadQueue.getInstance(context).requeueFailed();
                context.startForegroundService(new Intent(context, UploadService.class).setAction("start"));
                return;
            }
            default: {
                Context context = this.host.activity;
                context.startService(new Intent(context, UploadService.class).setAction("cancel"));
                return;
            }
        }
    }
}
