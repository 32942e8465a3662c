package com.welnotix.common.concurrent;

import com.welnotix.common.result.ResultCode;

/**
 * The value a job completed with, or the error that ended the wait for it.
 */
public final class JobResult {
    public final ResultCode error;
    public final Object value;

    public JobResult(ResultCode error, Object value) {
        this.error = error;
        this.value = value;
    }
}
