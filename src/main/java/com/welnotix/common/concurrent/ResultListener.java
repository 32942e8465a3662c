/*
 * Receives an outcome as a code string, a message and typed data.
 */
package com.welnotix.common.concurrent;

public interface ResultListener<T> {
    void onResult(String resultCode, String message, T data);
}
