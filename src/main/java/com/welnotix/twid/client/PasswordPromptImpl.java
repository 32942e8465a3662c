/*
 * Sends the outcome of a password dialog to a callback. Cancelling completes the callback with
 * null, and confirming with a password completes it with that password.
 */
package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.twid.model.CertDetail;

final class PasswordPromptImpl extends TwidBrowserClient.PasswordDialog {
    final TwidBrowserClient client;
    final Callback callback;
    final Context context;
    final CertDetail detail;

    PasswordPromptImpl(TwidBrowserClient client, Callback callback, Context context, CertDetail detail) {
        client.super(false);
        this.client = client;
        this.callback = callback;
        this.context = context;
        this.detail = detail;
    }

    @Override
    final void onCancel() {
        callback.complete(null);
    }

    @Override
    final void onConfirm() {
        // A confirm without a password does not complete the callback here. The same callback and
        // certificate detail are passed to promptPwdVerify instead.
        if (password != null) {
            callback.complete(password);
        } else {
            client.promptPwdVerify(context, detail, callback);
        }
    }
}
