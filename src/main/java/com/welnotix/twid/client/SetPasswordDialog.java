/*
 * Password dialog for SetPasswordJob. Cancelling completes the callback with null. Confirming
 * completes it with the typed password, or, when password is null, shows the dialog again with the
 * same callback.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;

final class SetPasswordDialog extends TwidBrowserClient.PasswordDialog {
    final SetPasswordJob parent;
    final Callback callback;

    SetPasswordDialog(final SetPasswordJob parent, final Callback callback) {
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
