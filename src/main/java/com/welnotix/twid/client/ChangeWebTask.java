/*
 * Task that hands a ChangeWebListenerJob to the crypto worker and reports success only when the
 * listener answers true. A missing listener, a false answer or an error carried in the JobResult
 * all end in an error result.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.JobResult;
import com.welnotix.common.result.ResultCode;

final class ChangeWebTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final long id;
    final String url;
    
    ChangeWebTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final long id, final String url) {
        twidCrypto.super(resultHandler);
        this.client = client;
        this.id = id;
        this.url = url;
    }
    
    @Override
    public final void execute() throws InterruptedException {
        TwidBrowserClient.LOG.info("ChangeWeb, has listener: {}", this.client.changeWebListener != null);
        ResultCode code;
        if (this.client.changeWebListener != null) {
            final JobResult outcome = this.client.twidCrypto.worker.runAndWait(null, new ChangeWebListenerJob(this), 0);
            if (outcome.error != null) {
                code = outcome.error;
            }
            else if ((Boolean) outcome.value) {
                this.deliverOk();
                return;
            }
            else {
                code = ErrorCode2.ERROR;
            }
        }
        else {
            code = ErrorCode2.ERROR;
        }
        this.deliver(code);
    }
}
