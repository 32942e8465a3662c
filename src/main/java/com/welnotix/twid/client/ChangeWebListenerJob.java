/*
 * Job that forwards a ChangeWebTask's web id and URL to the client's change-web listener and
 * completes the callback with the listener's answer. The flag is 0 when a valid auto-apply web has
 * the same id, and 1 otherwise.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.concurrent.Job;

final class ChangeWebListenerJob implements Job
{
    final ChangeWebTask parent;
    
    ChangeWebListenerJob(final ChangeWebTask parent) {
        this.parent = parent;
    }
    
    @Override
    public final void run(final Object o, final Callback callback) {
        if (AutoApplyCertClientWeb.getInstance().isValid() && this.parent.id == AutoApplyCertClientWeb.getInstance().webId) {
            callback.complete(this.parent.client.changeWebListener.onChangeWeb(this.parent.client, this.parent.client.webInfo, this.parent.id, this.parent.url, 0));
            return;
        }
        callback.complete(this.parent.client.changeWebListener.onChangeWeb(this.parent.client, this.parent.client.webInfo, this.parent.id, this.parent.url, 1));
    }
}
