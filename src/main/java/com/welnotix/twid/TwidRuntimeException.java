/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package com.welnotix.twid;

public class TwidRuntimeException extends RuntimeException {
    public TwidRuntimeException(String message) {
        super(message);
    }

    public TwidRuntimeException(Throwable cause) {
        super(cause);
    }
}
