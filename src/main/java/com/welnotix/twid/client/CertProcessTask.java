/*
 * Runs the client's cert-process listener on the crypto worker and turns the outcome into this
 * task's result. If the listener returns true, the client is destroyed before the job completes
 * with true. A worker error is delivered unchanged, and a false value becomes the generic ERROR
 * code.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Job;
import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.result.ResultCode;
import com.welnotix.common.concurrent.JobResult;

final class CertProcessTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;

    CertProcessTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler) {
        twidCrypto.super(handler);
        this.client = client;
    }

    @Override
    public final void execute() throws InterruptedException {
        // The job runs on the crypto worker while execute waits for its result, which is why
        // execute can throw InterruptedException.
        JobResult result = client.twidCrypto.worker.runAndWait(null, new Job() {
            @Override
            public final void run(Object param, Callback callback) {
                if (client.certProcessListener.onDone(client, client.webView, true)) {
                    TwidBrowserClient.LOG.info("terminate client after cert process done");
                    client.destroy();
                }
                callback.complete(true);
            }
        }, 0);
        ResultCode resultCode;
        if (result.error != null) {
            resultCode = result.error;
        } else {
            if ((Boolean) result.value) {
                deliverOk();
                return;
            }
            resultCode = ErrorCode2.ERROR;
        }
        deliver(resultCode);
    }
}
