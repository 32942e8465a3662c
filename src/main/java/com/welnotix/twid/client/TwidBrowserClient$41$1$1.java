package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;

final class TwidBrowserClient$41$1$1 extends TwidBrowserClient.PasswordDialog {
    final TwidBrowserClient$41$1 parent;
    final Callback callback;

    TwidBrowserClient$41$1$1(final TwidBrowserClient$41$1 parent, final Callback callback) {
        parent.parent.client.super(true);
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    final void onCancel() {
        this.callback.complete(null);
    }

    @Override
    final void onConfirm() {
        if (this.password != null) {
            this.callback.complete(this.password);
            return;
        }
        this.parent.promptSetPassword(this.callback);
    }
}
