package com.welnotix.twid.client;

import android.text.TextUtils;

import java.util.Map;

/**
 * Changes the PIN of the user's certificate for the web. This only happens when the web's company
 * number matches the one bound to the client's web info.
 */
final class ChangePinTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String webComInput;
    final String userIdInput;
    final String oldPwdInput;
    final String newPwdInput;
    final String challengeInput;
    final TwidCrypto.ResultHandler resultCallback;

    ChangePinTask(TwidBrowserClient browserClient, TwidCrypto cryptoService, TwidCrypto.ResultHandler forwardTo, String webComInput, String userIdInput, String oldPwdInput, String newPwdInput, String challengeInput, TwidCrypto.ResultHandler resultCallback) {
        cryptoService.super(forwardTo);
        this.client = browserClient;
        this.webComInput = webComInput;
        this.userIdInput = userIdInput;
        this.oldPwdInput = oldPwdInput;
        this.newPwdInput = newPwdInput;
        this.challengeInput = challengeInput;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void execute() {
        // Logs the raw company number input, before cleanString has run.
        TwidBrowserClient.LOG.info("ChangePIN: {}", this.webComInput);
        String webCom = TwidBrowserClient.cleanString(this.webComInput);
        String userId = TwidBrowserClient.cleanString(this.userIdInput);
        String oldPwd = TwidBrowserClient.cleanString(this.oldPwdInput);
        String newPwd = TwidBrowserClient.cleanString(this.newPwdInput);
        String challenge = TwidBrowserClient.cleanString(this.challengeInput);
        // Only the company number, the user id and oldPwd must be non-empty. newPwd and challenge
        // may be empty.
        if (TextUtils.isEmpty(webCom) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(oldPwd)) {
            deliver(ErrorCode2.INVALID_PARAM);
        } else if (!this.client.webInfo.comNo.equals(webCom)) {
            deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
        } else {
            this.client.twidCrypto.changePin(userId, oldPwd, newPwd, challenge, this.client.new ResultCallback(this.resultCallback) {
                @Override
                public final void onResult(String resultCode, String message, Map<String, String> data) {
                    // The client is told the certificate process is done only on OK, and before
                    // the result is forwarded to the caller.
                    if (ErrorCode2.OK.equals(ErrorCode2.fromCode(resultCode))) {
                        ChangePinTask.this.client.notifyCertProcessDone();
                    }
                    super.onResult(resultCode, message, data);
                }
            });
        }
    }
}
