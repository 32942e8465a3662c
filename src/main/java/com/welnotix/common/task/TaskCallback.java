package com.welnotix.common.task;

public interface TaskCallback<S> {
    /**
     * error is the throwable that stopped a step, or null when a step returned ERROR.
     */
    void onFinished(boolean success, S state, Throwable error);
}
