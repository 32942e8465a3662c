package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.twid.model.AppInfo;

final class TwidBrowserClient$44$1$1 implements TimeSyncListener {
    final TwidBrowserClient$44$1 parent;
    final Callback callback;

    TwidBrowserClient$44$1$1(final TwidBrowserClient$44$1 parent, final Callback callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public final void onTimeSyncCompleted() {
        TwidBrowserClient.LOG.info("SelectSignerEx: onTimeSyncCompleted");
        TwidBrowserClient.LOG.info("SelectSignerEx: verifyToken");
        final CertStatus certStore = this.parent.parent.client.certStore;
        final AppInfo webInfo = this.parent.parent.client.webInfo;
        this.parent.parent.client.webView.getUrl();
        this.callback.complete(certStore.isReady() ? ErrorCode2.OK : ErrorCode2.INVALID_TRUST_TOKEN);
    }
}
