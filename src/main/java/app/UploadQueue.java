/*
 * The one upload queue of the process, shared by the activity, the service's workers and the page.
 * It is saved in the app's preferences after every change and loaded again by the first
 * getInstance, so a restart of the app keeps it; an item left uploading is pending again.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadQueue {
    private static UploadQueue instance;

    public final ArrayList<UploadItem> items = new ArrayList<>();
    // Items before this index are not pending, so takeNextPending starts looking here.
    public int nextIndex;
    private final SharedPreferences prefs;

    private UploadQueue(final Context context) {
        this.prefs = context.getSharedPreferences("uploadQueue", Context.MODE_PRIVATE);
        try {
            JSONArray saved = new JSONArray(this.prefs.getString("items", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject o = saved.getJSONObject(i);
                UploadItem item = new UploadItem();
                item.uri = o.getString("uri");
                item.permissionPersisted = o.optBoolean("permissionPersisted");
                item.destination = o.optString("destination");
                item.destinationId = o.optString("destinationId");
                item.fileName = o.optString("fileName", null);
                item.sizeBytes = o.optLong("sizeBytes", -1);
                item.state = "uploading".equals(o.getString("state")) ? "pending" : o.getString("state");
                item.message = o.optString("message", null);
                item.tempFile = o.optString("tempFile", null);
                this.items.add(item);
            }
        } catch (JSONException e) {
            // A damaged saved queue is dropped.
        }
    }

    public static synchronized UploadQueue getInstance(final Context context) {
        if (instance == null) {
            instance = new UploadQueue(context.getApplicationContext());
        }
        return instance;
    }

    /** Marks the next pending item uploading and hands it out; null when none is left. */
    public synchronized UploadItem takeNextPending() {
        for (; this.nextIndex < this.items.size(); this.nextIndex++) {
            UploadItem item = this.items.get(this.nextIndex);
            if ("pending".equals(item.state)) {
                item.state = "uploading";
                this.nextIndex++;
                saveQueue(false);
                return item;
            }
        }
        return null;
    }

    public synchronized void updateState(final UploadItem item, final String state, final String message) {
        item.state = state;
        item.message = message;
        saveQueue(false);
    }

    public synchronized void requeueFailed() {
        for (UploadItem item : this.items) {
            if ("failed".equals(item.state)) {
                item.state = "pending";
                item.message = null;
            }
        }
        this.nextIndex = 0;
        saveQueue(false);
    }

    /** Pending and uploading items. */
    public synchronized int countActive() {
        int active = 0;
        for (UploadItem item : this.items) {
            if ("pending".equals(item.state) || "uploading".equals(item.state)) {
                active++;
            }
        }
        return active;
    }

    /** The items as the queue saves them, and as the page reads them. */
    public synchronized String toJson() {
        JSONArray list = new JSONArray();
        try {
            for (UploadItem item : this.items) {
                list.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("permissionPersisted", item.permissionPersisted)
                    .put("destination", item.destination)
                    .put("destinationId", item.destinationId)
                    .put("fileName", item.fileName)
                    .put("sizeBytes", item.sizeBytes)
                    .put("state", item.state)
                    .put("message", item.message)
                    .put("tempFile", item.tempFile));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list.toString();
    }

    /**
     * Saves the queue. A new batch is written at once (commitNow), so it survives the app being
     * closed right after; the workers' changes are written in the background.
     */
    public synchronized void saveQueue(final boolean commitNow) {
        SharedPreferences.Editor editor = this.prefs.edit().putString("items", toJson());
        if (commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Removes the item's copy in the app's cache, if it has one. */
    public static void deleteTempFile(final UploadItem item) {
        if (item.tempFile != null) {
            new File(item.tempFile).delete();
        }
    }
}
