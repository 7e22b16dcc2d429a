/*
 * Unchecked exception for client errors, keeping any cause in its own field.
 */
package biz.brarorex.extdevice.client;

/**
 * An runtime exception thrown by the client eco-system
 *
 */
public class ClientException extends RuntimeException {
    private Throwable _cause;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message);
        _cause = cause;
    }

    /**
     * Returns null after the message-only constructor, because the cause is never passed to the
     * superclass.
     */
    public final Throwable getCause() {
        return _cause;
    }
}
