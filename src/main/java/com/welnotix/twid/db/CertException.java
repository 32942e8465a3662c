/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.welnotix.twid.db;

/**
 * A certificate store operation failed.
 */
public class CertException extends Exception {
    public CertException(String message) {
        super(message);
    }

    public CertException(String message, Throwable cause) {
        super(message, cause);
    }
}
