/*
 * Promotes the upload service to a foreground service, posting the given notification under id 1
 * with the data-sync service type.
 */
package app;

import android.app.Notification;

import com.namanskshetty.cloudvault.UploadService;

public abstract class ForegroundNotifier {

    public static void startForegroundNotification(final UploadService service, final Notification notification) {
        service.startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
