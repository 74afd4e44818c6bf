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
        switch (this.mode) {
            case 0: {
                Toast.makeText(this.activity, (String) this.payload, Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                // Items are queued into "From phone" with an empty destination id and both flags true.
                this.activity.enqueueUris((ArrayList<UploadItem>) this.payload, "From phone", "", true, true);
                return;
            }
        }
    }
}
