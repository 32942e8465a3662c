/*
 * Task that delivers the shared text another page stored and then clears it. The data is therefore
 * handed out once, and a second GetData gets null data.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.DataHolder;

final class GetDataTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;

    GetDataTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler) {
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
