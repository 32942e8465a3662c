/*
 * Job that asks the client session to sync time and passes the callback to a VerifyTokenListener,
 * which completes it after the sync; the input object is ignored.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.concurrent.Job;

final class VerifyTokenJob implements Job
{
    final SelectSignerExTask parent;
    final String token;
    
    VerifyTokenJob(final SelectSignerExTask parent, final String token) {
        this.parent = parent;
        this.token = token;
    }
    
    @Override
    public final void run(final Object o, final Callback callback) {
        this.parent.client.clientSession.syncTime(new VerifyTokenListener(this, callback));
    }
}
