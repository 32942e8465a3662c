package com.welnotix.twid.client;

import com.welnotix.lib.task.Callback;

final class TwidBrowserClient$41$1$1 extends TwidBrowserClient.PasswordDialogCallback {
    final TwidBrowserClient$41$1 parent;
    final Callback callback;

    TwidBrowserClient$41$1$1(final TwidBrowserClient$41$1 parent, final Callback callback) {
        parent.parent.client.super();
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    final void onCancel() {
        this.callback.onResult(null);
    }

    @Override
    final void onConfirm() {
        if (this.password != null) {
            this.callback.onResult(this.password);
            return;
        }
        this.parent.promptSetPassword(this.callback);
    }
}
