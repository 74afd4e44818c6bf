/*
 * Runs UI work on the activity by mode: mode 0 shows the payload string as a toast, and any other
 * mode hands the payload list of UploadItem to enqueueUris.
 */
package app;

import android.widget.Toast;

import com.namanskshetty.cloudvault.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class UiTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Serializable payload;

    public UiTask(final MainActivity activity, final Serializable payload, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        final Serializable payload = this.payload;
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(activity, (String) payload, 1).show();
                return;
            }
            default: {
                final ArrayList<UploadItem> items = (ArrayList<UploadItem>) payload;
                // Items are queued with the title "From phone", empty text and both flags true.
                this.activity.enqueueUris(items, "From phone", "", true, true);
                return;
            }
        }
    }
}
