package com.welnotix.common.crypto;

/**
 * A cryptographic operation failed; code carries the library's return code, 0 when there is none.
 */
public class CryptoException extends Exception {
    public final int code;

    public CryptoException(String message) {
        this(message, 0);
    }

    public CryptoException(String message, int code) {
        super(message + (code != 0 ? " (" + code + ")" : ""));
        this.code = code;
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }
}
