package com.welnotix.twid.client;

import com.welnotix.twid.DataHolder;

final class TwidBrowserClient$38 extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String sharedData;
    
    TwidBrowserClient$38(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final String sharedData) {
        twidCrypto.super(resultHandler);
        this.client = client;
        this.sharedData = sharedData;
    }
    
    @Override
    public final void execute() {
        DataHolder.getInstance().setSharedData(this.sharedData);
        this.deliverOk();
    }
}
