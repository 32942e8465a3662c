/*
 * Time-sync listener for the signer selection flow that completes the job's callback with a single
 * ErrorCode2 once the sync is done.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;

final class VerifyTokenListener implements TimeSyncListener {
    final VerifyTokenJob parent;
    final Callback callback;

    VerifyTokenListener(final VerifyTokenJob parent, final Callback callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public final void onTimeSyncCompleted() {
        TwidBrowserClient.LOG.info("SelectSignerEx: onTimeSyncCompleted");
        TwidBrowserClient.LOG.info("SelectSignerEx: verifyToken");
        final CertStatus certStore = this.parent.parent.client.certStatus;
        this.parent.parent.client.webView.getUrl();
        // OK when the client's certificate status reports ready, INVALID_TRUST_TOKEN otherwise.
        this.callback.complete(certStore.isReady() ? ErrorCode2.OK : ErrorCode2.INVALID_TRUST_TOKEN);
    }
}
