/*
 * Checks once for a newer app build. It fetches a small JSON file from the server and reads at
 * most about 64 KiB of it. It records the check time in preferences, and if the advertised
 * versionCode is above the built-in 2, posts an ActivityTask that shows the update dialog. Any
 * failure, from no network to a non-200 reply or bad JSON, ends the run quietly with no prompt and
 * no saved timestamp.
 */
package app;

import android.content.SharedPreferences;

import com.namanskshetty.cloudvault.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class UpdateChecker implements Runnable {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final long checkedAt;

    public UpdateChecker(final MainActivity activity, final SharedPreferences prefs, final long checkedAt) {
        this.activity = activity;
        this.prefs = prefs;
        this.checkedAt = checkedAt;
    }

    @Override
    public final void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://cloud.example/static/app-version.json").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() == 200) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream inputStream = connection.getInputStream()) {
                    byte[] data = new byte[4096];
                    int bytesRead;
                    // The loop ends when read returns 0 or -1, or once the buffer holds 65536
                    // bytes. The size check runs before each write, so the body can exceed the cap
                    // by up to one 4096-byte chunk.
                    while ((bytesRead = inputStream.read(data)) > 0 && buffer.size() < 65536) {
                        buffer.write(data, 0, bytesRead);
                    }
                }
                JSONObject json = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
                // This is only reached after the body parsed as JSON. A failed check therefore
                // leaves the previous updateChecked value in place.
                this.prefs.edit().putLong("updateChecked", this.checkedAt).apply();
                final int BUILD_VERSION = 2;
                // optInt gives 0 when versionCode is missing or not a number, so such a reply
                // never prompts. A versionCode of 3 is above 2 and prompts.
                if (json.optInt("versionCode") > BUILD_VERSION) {
                    String versionName = json.optString("versionName", "");
                    String url = "https://cloud.example" + json.optString("url", "/static/cloudvault.apk");
                    String notes = json.optString("notes", "");
                    // Uses the url constructor, which sets mode 2. On the activity's mainHandler
                    // that mode builds the update dialog.
                    this.activity.mainHandler.post(new ActivityTask(this.activity, versionName, notes, url));
                }
            }
        } catch (Exception e) {
            // No network or a bad response: the update check fails silently.
        }
    }
}
