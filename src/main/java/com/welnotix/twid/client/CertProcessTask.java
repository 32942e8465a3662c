package com.welnotix.twid.client;

import com.welnotix.core.task.AsyncAction;
import com.welnotix.twid.client.ResultCallback;
import com.welnotix.core.task.ResultCode;
import com.welnotix.core.task.TaskResult;

/**
 * Runs the cert process listener on the worker and may shut down the client afterwards.
 */
final class CertProcessTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;

    CertProcessTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler) {
        twidCrypto.super(handler);
        this.client = client;
    }

    @Override
    public final void execute() throws InterruptedException {
        TaskResult result = client.twidCrypto.worker.submit(null, new AsyncAction() {
            @Override
            public final void perform(Object param, ResultCallback callback) {
                // A true return from the listener destroys the client before the result is
                // reported.
                if (client.certProcessListener.onDone(client, client.webView, true)) {
                    TwidBrowserClient.logger.info("terminate client after cert process done");
                    client.destroy();
                }
                // Always reports true, so success follows unless the worker reports an error.
                callback.onResult(true);
            }
        }, 0);
        ResultCode resultCode;
        // A worker error is passed on unchanged.
        if (result.error != null) {
            resultCode = result.error;
        } else {
            if ((Boolean) result.value) {
                deliverSuccess();
                return;
            }
            resultCode = ErrorCode2.ERROR;
        }
        deliver(resultCode);
    }
}
