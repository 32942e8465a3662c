package com.welnotix.common.result;

/**
 * A result with its code as text and a message for the user.
 */
public interface ResultCode {
    String getCode();

    String getMessage();
}
