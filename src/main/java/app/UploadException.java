/*
 * The server refused the sign-in: every upload stops and the item stays pending.
 */
package app;

public final class UploadException extends Exception {
    public UploadException(final String message) {
        super(message);
    }
}
