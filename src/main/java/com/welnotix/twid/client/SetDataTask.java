package com.welnotix.twid.client;

import com.welnotix.twid.DataHolder;

/**
 * Stores the page's string in the DataHolder singleton and answers OK; the client field is kept
 * but execute never reads it.
 */
final class SetDataTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String sharedData;
    
    SetDataTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final String sharedData) {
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
