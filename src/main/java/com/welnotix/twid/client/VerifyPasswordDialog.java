/*
 * Asks for the certificate password as a PasswordDialog of the client, and hands the outcome to
 * the callback. Cancelling completes the callback with null, and confirming completes it with a
 * non-null password.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;

final class VerifyPasswordDialog extends TwidBrowserClient.PasswordDialog {
    final VerifyPasswordJob parent;
    final Callback callback;

    VerifyPasswordDialog(final VerifyPasswordJob parent, final Callback callback) {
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
        // A null password shows a new dialog through the job with the same callback, so the
        // callback completes only on cancel or on a non-null password.
        if (this.password != null) {
            this.callback.complete(this.password);
            return;
        }
        this.parent.promptVerifyPassword(this.callback);
    }
}
