package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.twid.client.ResultCallback;
import com.welnotix.twid.model.CertDetail;

/**
 * Password prompt result: null on cancel, the password on confirm, or a new verification prompt
 * when no password was entered.
 */
final class PasswordPromptImpl extends TwidBrowserClient.PasswordPrompt {
    final TwidBrowserClient client;
    final ResultCallback callback;
    final Context context;
    final CertDetail detail;

    PasswordPromptImpl(TwidBrowserClient client, ResultCallback callback, Context context, CertDetail detail) {
        client.super();
        this.client = client;
        this.callback = callback;
        this.context = context;
        this.detail = detail;
    }

    @Override
    final void onCancel() {
        callback.onResult(null);
    }

    @Override
    final void onConfirm() {
        if (password != null) {
            callback.onResult(password);
        } else {
            // The same callback is passed on, so it receives a single final result from the new
            // prompt.
            client.promptPwdVerify(context, detail, callback);
        }
    }
}
