/*
 * Handles the update dialog's Download button. It opens the update URL with ACTION_VIEW so another
 * app fetches the file, and shows a message when no app can take the link.
 */
package app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.namanskshetty.cloudvault.MainActivity;

public final class UpdateDownloadListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public UpdateDownloadListener(final MainActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        try {
            this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
        } catch (ActivityNotFoundException e) {
            this.activity.showMessage("No browser found to download the update.");
        }
    }
}
