package com.welnotix.twid.client;

final class TwidBrowserClient$43 extends TwidCrypto.StringTask
{
    final TwidBrowserClient client;

    TwidBrowserClient$43(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler) {
        twidCrypto.super(resultHandler);
        this.client = client;
    }
    
    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("ResetKey");
        this.client.pendingData = null;
        this.client.twidCrypto.selectedCert = null;
        this.deliverOk();
    }
}
