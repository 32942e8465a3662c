package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.concurrent.Job;

final class TwidBrowserClient$44$1 implements Job
{
    final TwidBrowserClient$44 parent;
    final String token;
    
    TwidBrowserClient$44$1(final TwidBrowserClient$44 parent, final String token) {
        this.parent = parent;
        this.token = token;
    }
    
    @Override
    public final void run(final Object o, final Callback callback) {
        this.parent.client.cryptoClient.syncTime(new TwidBrowserClient$44$1$1(this, callback));
    }
}
