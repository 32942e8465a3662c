/*
 * Receives the value that a piece of work completes with.
 */
package com.welnotix.common.concurrent;

public interface Callback<T> {
    void complete(T value);
}
