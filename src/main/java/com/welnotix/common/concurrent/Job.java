package com.welnotix.common.concurrent;

/**
 * Work that answers through its callback, at once or later.
 */
public interface Job<T> {
    void run(Object param, Callback<T> callback);
}
