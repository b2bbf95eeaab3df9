/*
 * Checked exception given to API error callbacks, carrying a message and optional cause.
 */
package app.exception;

public class ApiException extends Exception {
    public ApiException(int code, String message) {
        super(message);
    }

    public ApiException(int code, String message, Throwable ex) {
        super(message, ex);
    }
}
