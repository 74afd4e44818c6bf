/*
 * The server could not store the file; the item goes back to pending and is tried again.
 */
package app;

public final class StorageException extends Exception {
    public StorageException(final String message) {
        super(message);
    }
}
