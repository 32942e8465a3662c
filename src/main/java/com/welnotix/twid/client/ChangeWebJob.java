/*
 * Job that passes the client, its web info, the given web id and URL, and a flag that is always 0
 * to the change-web listener. It completes its callback with whatever the listener returns.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.concurrent.Job;

final class ChangeWebJob implements Job
{
    final TwidBrowserClient client;
    final int flag;
    final long id;
    final String url;
    
    ChangeWebJob(final TwidBrowserClient client, final long id, final String url) {
        this.client = client;
        this.id = id;
        this.url = url;
        this.flag = 0;
    }
    
    @Override
    public final void run(final Object o, final Callback callback) {
        callback.complete(this.client.changeWebListener.onChangeWeb(this.client, this.client.webInfo, this.id, this.url, this.flag));
    }
}
