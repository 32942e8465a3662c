package com.welnotix.twid.client;

import com.welnotix.twid.DataHolder;

final class TwidBrowserClient$39 extends TwidCrypto.StringTask {
    final TwidBrowserClient client;

    TwidBrowserClient$39(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler) {
        twidCrypto.super(resultHandler);
        this.client = client;
    }
    
    @Override
    public final void execute() {
        final String sharedData = DataHolder.getInstance().getSharedData();
        this.deliver(JsonRequestBuilder.newDataBuilder().setData(sharedData));
        DataHolder.getInstance().setSharedData(null);
    }
}
