/*
 * The server refused the upload for any other reason; the message is the server's.
 */
package app;

public final class RequestException extends Exception {
    public RequestException(final String message) {
        super(message);
    }
}
