/*
 * One file to upload: where it is read from, where it goes on the server, and how far it got.
 */
package app;

public final class UploadItem {
    // The file's Uri as a string; a picked file keeps its persisted read grant until it is done.
    public String uri;
    public boolean permissionPersisted;
    // The server folder path and its id that the file is uploaded into.
    public String destination;
    public String destinationId;
    public String fileName;
    // -1 when the provider gives no size.
    public long sizeBytes = -1;
    // "pending", "uploading", "done", "failed" or "cancelled".
    public String state = "pending";
    // The failure message, null otherwise.
    public String message;
    // Path of the copy in the app's cache, for a shared file whose read grant ends with the activity.
    public String tempFile;
}
