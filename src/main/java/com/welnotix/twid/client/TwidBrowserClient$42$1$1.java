package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;

final class TwidBrowserClient$42$1$1 extends TwidBrowserClient.PasswordDialog {
    final TwidBrowserClient$42$1 parent;
    final Callback callback;

    TwidBrowserClient$42$1$1(final TwidBrowserClient$42$1 parent, final Callback callback) {
        parent.parent.client.super(false);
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
        this.parent.promptVerifyPassword(this.callback);
    }
}
